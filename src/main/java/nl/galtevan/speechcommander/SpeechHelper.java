/*
 * Holds the text of the voice dialogue. Static tables map each request code to its spoken
 * question, its recognizer dialog title, its screen button and the phrases that select it, and map
 * phone types to spoken words; all of these are read from Android resources. The static lookups
 * need initialize to have stored a Resources object first: getString alone falls back to "" when
 * it is absent, and the array lookups have no such guard. An instance describes one prompt: its
 * request code, its format parameters and its spoken options, plus the recognizer settings that
 * SpeechRecognition.setSettings copies out.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class SpeechHelper {
	/**
	 * Codes 1 to 8 each have a button, a dialog title and a question; codes 100 to 105 have only a
	 * question.
	 */
	public final static int REQUEST_DEFAULT = 1;
	
	public final static int REQUEST_CALL = 2;
	public final static int REQUEST_CALL_CONFIRM = 101;
	public final static int REQUEST_CALL_PHONETYPE = 100;
	public final static int REQUEST_TEXT = 3;
	public final static int REQUEST_SEARCH = 4;
	public final static int REQUEST_NAVIGATE = 5;
	public final static int REQUEST_OPEN = 6;
	public final static int REQUEST_YOUTUBE = 7;
	public final static int REQUEST_MEDIA = 8;
	public final static int REQUEST_TEXT_ASK_METHOD = 102;
	public final static int REQUEST_TEXT_APPEND_BODY = 103;
	public final static int REQUEST_TEXT_SEND_CONFIRM = 104;
	public final static int REQUEST_YOUTUBE_VIDEO_CONFIRM = 105;

	public final static int RESULTS_SINGLE = 1;
	public final static int RESULTS_DEFAULT = 2;

	/**
	 * Response and word constants are string resource ids, and command constants are string-array
	 * ids whose entries are the words that count as that command.
	 */
	public final static int RESPONSE_IDLE = R.string.response_idle;
	public final static int RESPONSE_CANCELLED = R.string.response_cancelled;
	public final static int RESPONSE_LOADING = R.string.response_loading;
	public final static int RESPONSE_TEXT_SENT = R.string.response_text_sent;
	public final static int RESPONSE_ERROR_NO_ACTION = R.string.response_error_no_action;
	public final static int RESPONSE_ERROR_NO_SELECTABLE_LANGUAGES = R.string.response_error_no_selectable_language;
	public final static int RESPONSE_ERROR_NO_NAVIGATION_APP = R.string.response_error_no_navigation_app;
	public final static int RESPONSE_ERROR_NAVIGATION_LOCATION_NOT_FOUND = R.string.response_error_navigation_location_not_found;
	public final static int RESPONSE_ERROR_NO_MOBILE_FOUND = R.string.response_error_no_mobile_found;

	public final static int WORD_OR = R.string.word_or;
	public final static int WORD_CANCEL = R.string.word_cancel;
	public final static int WORD_HOME = R.string.word_home;
	public final static int WORD_MOBILE = R.string.word_mobile;
	public final static int WORD_WORK = R.string.word_work;
    
	public final static int COMMAND_YES = R.array.command_yes;
	public final static int COMMAND_NO = R.array.command_no;
	public final static int COMMAND_CANCEL = R.array.command_cancel;
	public final static int COMMAND_QUIT = R.array.command_quit;
    public final static int COMMAND_RETRY = R.array.command_retry;
	public final static int COMMAND_OPEN = R.array.command_open;
	public final static int COMMAND_WRITE  = R.array.command_write;
	public final static int COMMAND_SEND = R.array.command_send;
	public final static int COMMAND_SEARCH = R.array.command_search;

	/**
	 * Spoken choices that toString appends after the question, in the order they were added.
	 */
	private ArrayList<String> speechOptions = new ArrayList<String>();
	/**
	 * Format arguments for the question and the default dialog title, passed to String.format in
	 * the order they were added.
	 */
	private ArrayList<String> speechParams = new ArrayList<String>();

	/**
	 * Stays null until it is set; getLanguage then fills in the default recognition code.
	 */
	private String recognizerLanguage = null;
	private int recognizerMaxResults = RESULTS_DEFAULT;
	private int recognizerRequestCode = REQUEST_DEFAULT;
	/**
	 * When this is non-null, it overrides the title looked up from the request code.
	 */
	private String recognizerDialogTitle = null;
    private boolean recognizerUseTTS = true;

	/**
	 * Every static lookup shares this; initialize sets it and cleanup clears it, after which
	 * getString returns "".
	 */
	private static Resources resources;

	public static void initialize(Context Context) {
		resources = Context.getResources();
	}
	
	public static void cleanup() {
		resources = null;
	}
	
	/**
	 * Each request code declared above has an entry here. For any other code, get returns 0, which
	 * is not a valid resource id for getQuestion.
	 */
	private static SparseIntArray questionIdList = new SparseIntArray();
	static {
		questionIdList.put(REQUEST_DEFAULT, R.string.question_start);

		questionIdList.put(REQUEST_CALL, R.string.question_call_who);
		questionIdList.put(REQUEST_TEXT, R.string.question_text_who);
		questionIdList.put(REQUEST_SEARCH, R.string.question_search_what);
		questionIdList.put(REQUEST_NAVIGATE, R.string.question_navigate_where);
		questionIdList.put(REQUEST_OPEN, R.string.question_open_what);
		questionIdList.put(REQUEST_YOUTUBE, R.string.question_youtube_what);
		questionIdList.put(REQUEST_MEDIA, R.string.question_media_what);

		questionIdList.put(REQUEST_CALL_PHONETYPE, R.string.question_call_need_type);
		questionIdList.put(REQUEST_CALL_CONFIRM, R.string.question_call_confirm);
		questionIdList.put(REQUEST_TEXT_ASK_METHOD, R.string.question_text_ask_body);
		questionIdList.put(REQUEST_TEXT_APPEND_BODY, R.string.question_text_append_body);
		questionIdList.put(REQUEST_TEXT_SEND_CONFIRM, R.string.question_text_send_confirm);
		questionIdList.put(REQUEST_YOUTUBE_VIDEO_CONFIRM, R.string.question_youtube_video_confirm);
	}

	private static SparseIntArray buttonIdList;
	static {
		buttonIdList = new SparseIntArray();
		buttonIdList.put(REQUEST_DEFAULT, R.id.buttonDefault);
		buttonIdList.put(REQUEST_CALL, R.id.buttonCall);
		buttonIdList.put(REQUEST_TEXT, R.id.buttonSms);
		buttonIdList.put(REQUEST_SEARCH, R.id.buttonSearch);
		buttonIdList.put(REQUEST_NAVIGATE, R.id.buttonNavigate);
		buttonIdList.put(REQUEST_OPEN, R.id.buttonOpen);
		buttonIdList.put(REQUEST_YOUTUBE, R.id.buttonYoutube);
		buttonIdList.put(REQUEST_MEDIA, R.id.buttonMedia);
	}
	
	/**
	 * getDialogTitle treats a missing entry (id 0) as an empty title, so codes 100 to 105 get ""
	 * as their title.
	 */
	private static SparseIntArray dialogIdList;

	static {
		dialogIdList = new SparseIntArray();
		dialogIdList.put(REQUEST_DEFAULT, R.string.Dialog_voice_request_actions);

		dialogIdList.put(REQUEST_CALL, R.string.Dialog_voice_request_call);
		dialogIdList.put(REQUEST_TEXT, R.string.Dialog_voice_request_sms);
		dialogIdList.put(REQUEST_SEARCH, R.string.Dialog_voice_request_search);
		dialogIdList.put(REQUEST_NAVIGATE, R.string.Dialog_voice_request_navigate);
		dialogIdList.put(REQUEST_OPEN, R.string.Dialog_voice_request_open);
		dialogIdList.put(REQUEST_YOUTUBE, R.string.Dialog_voice_request_youtube);
		dialogIdList.put(REQUEST_MEDIA, R.string.Dialog_voice_request_media);
	}
		
	/**
	 * REQUEST_DEFAULT and codes 100 to 105 have no entry here, so getActionArray only works for
	 * codes 2 to 8.
	 */
	private static SparseIntArray actionList;
	static {
		actionList = new SparseIntArray();
		
		actionList.put(REQUEST_CALL, R.array.Action_call);
		actionList.put(REQUEST_TEXT, R.array.Action_text);
		actionList.put(REQUEST_SEARCH, R.array.Action_search);
		actionList.put(REQUEST_NAVIGATE, R.array.Action_navigate);
		actionList.put(REQUEST_OPEN, R.array.Action_open);
		actionList.put(REQUEST_YOUTUBE, R.array.Action_youtube);
		actionList.put(REQUEST_MEDIA, R.array.Action_media);
	}

	private static SparseIntArray phoneTypeList;
	static{
		phoneTypeList = new SparseIntArray();
		// These keys are the values accepted by getPhoneType. Any other key looks up resource id
		// 0.
		phoneTypeList.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, WORD_HOME);
		phoneTypeList.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, WORD_MOBILE);
		phoneTypeList.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, WORD_WORK);
	}
	
	/**
	 * buttonId must be one of the mapped button ids, because indexOfValue returns -1 otherwise and
	 * keyAt cannot take that index.
	 */
	public static int getRequestFromButton(int buttonId){
		return buttonIdList.keyAt(buttonIdList.indexOfValue(buttonId));
	}
	
	/**
	 * Returns null rather than an empty map when no ids are given; duplicate ids collapse into one
	 * entry.
	 */
	public static SparseArray<String[]> getSparseStringArray(Integer... arrayList){
		SparseArray<String[]> list;
		if(arrayList.length == 0){
			list = null;
		} else{
			list = new SparseArray<String[]>();
			for (int i = 0, len = arrayList.length; i < len; i++) {
				int array = arrayList[i];
				list.put(array, getStringArray(array));
			}
		}
		return list;
	}

	public static SparseArray<String> getSparseString(Integer... stringList){
		SparseArray<String> list;
		if(stringList.length == 0){
			list = null;
		} else{
			list = new SparseArray<String>();
			for (int i = 0, len = stringList.length; i < len; i++) {
				int item = stringList[i];
				list.put(item, getString(item));
			}
		}
		return list;
	}

	/**
	 * Keyed by request code, in the shape that SpeechMatch.createFromSparseStringArray takes.
	 */
	public static SparseArray<String[]> getActionList(){
		SparseArray<String[]> list = new SparseArray<String[]>();
		
		for (int i = 0, len = actionList.size(); i < len; i++) {
			list.put(actionList.keyAt(i), getActionArray(actionList.keyAt(i)));
		}
		
		return list;
	}
	
	/**
	 * Keys stay the ContactsContract phone type constants, so a SpeechMatch over this map returns
	 * the type as its key.
	 */
	public static SparseArray<String> getPhoneTypeList(){
	 	SparseArray<String> list = new SparseArray<String>();
		for (int i = 0, len = phoneTypeList.size(); i < len; i++) {
			list.put(phoneTypeList.keyAt(i), getString(phoneTypeList.valueAt(i)));
		}
		return list;
	}
	
	public static String getPhoneType(int PhoneType){
		return getString(phoneTypeList.get(PhoneType));
	}

	public static String[] getActionArray(int RequestCode) {
		return resources.getStringArray(actionList.get(RequestCode));
	}
	
    public static String[] getCommand(int CommandId) {
    	return getStringArray(CommandId);
    }

	public static String getResponse(int responseId, Object... params) {
		return SpeechHelper.getString(responseId, params);
	}

	public static String getQuestion(int request, Object... params) {
		return SpeechHelper.getString(questionIdList.get(request), params);
	}

	public static String getDialogTitle(int request, Object... params) {
		int id = dialogIdList.get(request);
		return id == 0 ? "" : SpeechHelper.getString(id, params);
	}

	/**
	 * Returns "" without formatting when resources is unset.
	 */
	public static String getString(int ResourceId, Object... Params) {
		return resources == null ? "" : replaceParams(resources.getString(ResourceId), Params);
	}

	public static String[] getStringArray(int ResourceId) {
		return resources.getStringArray(ResourceId);
	}

	/**
	 * String.format rules apply: extra arguments are ignored, too few throw
	 * MissingFormatArgumentException, and a literal percent sign must be written as %%.
	 */
	public static String replaceParams(String Source, Object... Params) {
		return String.format(Source, Params);
	}

	public SpeechHelper(int Request) {
		recognizerRequestCode = Request;
	}

	public int getRequest() {
		return recognizerRequestCode;
	}
	
	public String getQuestion() {
		return getQuestion(recognizerRequestCode, speechParams.toArray());
	}

	public String getDialogTitle() {
		return recognizerDialogTitle != null ? recognizerDialogTitle :getDialogTitle(recognizerRequestCode, speechParams.toArray());
	}

	public void setDialogTitle(String dialogTitle) {
		recognizerDialogTitle = dialogTitle;
	}

	public void addParam(int Id) {
		speechParams.add(getString(Id));
	}

	public void addParam(String Text) {
		speechParams.add(Text);
	}

	public void addOption(String option) {
		speechOptions.add(option);
	}

	public void addOption(int option) {
		speechOptions.add(getString(option));
	}

	@Override
	public String toString() {
		// Joins the options as a spoken list. One option is appended after a space, and two get
		// the or-word between them. Three or more are comma-separated, with the or-word before the
		// last. For example, with options home, mobile and work and an or-word of "or", question Q
		// becomes "Q home, mobile or work".
		String returnString = getQuestion();
		
		for (int i = 0; i < speechOptions.size(); i++ ) {
			if (speechOptions.size() > 1) {
				if (i == speechOptions.size() - 1) {
					returnString += " " + getString(WORD_OR);
				} else if (i != 0) {
					returnString += ",";
				}
			}
			returnString += " " + speechOptions.get(i);
		}

		return returnString;
	}

	public void setLanguage(String Code) {
		recognizerLanguage = Code;
	}

	public void setLanguage(Boolean Default){
		setLanguage(LanguageHelper.getVoiceRecognitionCode(Default));
	}

	/**
	 * Fills in the default code on the first read and keeps it for later reads.
	 */
	public String getLanguage(){
		if (recognizerLanguage == null)
			setLanguage(true);
		
		return recognizerLanguage;
	}
	
	public void setMaxResults(int Value) {
		recognizerMaxResults = Value;
	}

	public int getMaxResults() {
		return recognizerMaxResults;
	}

    /**
     * When this is false, SpeechRecognition.setSettings passes null to TTS as the text to speak.
     */
    public void setTTS(boolean Value){
        recognizerUseTTS = Value;
    }

    public boolean getTTS(){
        return recognizerUseTTS;
    }
}
