/*
 * Image button that paints a small flag bitmap over its normal image at offset (5, 2). setFlag
 * swaps or clears that bitmap and invalidates the view, so the next onDraw shows the change.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ActionButton extends ImageButton {
	private Bitmap flag = null;
	private Canvas c = null;
	
	@SuppressWarnings("deprecation")
	public ActionButton(final Context context, 
			final AttributeSet attrs){
		super(context, attrs);
		// Starts with the unknown flag, so a flag is drawn before any setFlag call.
		this.flag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_unknown);
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		this.c = canvas;
		if (this.flag != null){
			this.c.drawBitmap(this.flag, 5, 2, null);
		}
	}
	
	public void setFlag(final int resId){
		// Passing -1 clears the flag, and onDraw then draws only the button.
		if (resId == -1){
			this.flag = null;
		}
		else{
			this.flag = BitmapFactory.decodeResource(getResources(), resId);
		}
		invalidate();
	}
}
