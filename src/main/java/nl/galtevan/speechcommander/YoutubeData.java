/*
 * Looks up the first video that matches a search phrase. The constructor queries a JSON video feed
 * over HTTP and keeps that video's id and title. The base feed URL comes from a system property
 * when it is set, and a fixed default otherwise. Any exception or non-200 response leaves the id
 * and title null, so hasVideo then returns false.
 */
package nl.galtevan.speechcommander;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class YoutubeData {
	/**
	 * The system property that points the video feed elsewhere, such as at the stand-in in stubs/.
	 */
	public static final String FEED_PROPERTY = "speechcommander.youtube.feed";

	private String searchString;
	private String videoId;
	private String videoTitle;
	
	public YoutubeData(String search) {
		searchString = search;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String query = URLEncoder.encode(searchString, "UTF-8");
			// The query asks for at most one result in jsonc form, so only items[0] is read.
			URL url = new URL(System.getProperty(FEED_PROPERTY, "https://gdata.youtube.com/feeds/api/videos") + "?max-results=1&alt=jsonc&v=2&q=" + query);
    		HttpGet get = new HttpGet(url.toString());
    		HttpResponse getResponse = client.execute(get);
			// Any other status skips parsing, so the getters return null.
			if(getResponse.getStatusLine().getStatusCode() == 200) {
            	HttpEntity getResponseEntity = getResponse.getEntity();
	    		String json = EntityUtils.toString(getResponseEntity);
	    		JSONObject jRoot;
	    		jRoot = new JSONObject(json);
	    		JSONObject jdata = jRoot.getJSONObject("data");
	    		JSONObject jvideo = jdata.optJSONArray("items").getJSONObject(0);
	    		videoId = jvideo.getString("id");
	    		videoTitle = jvideo.getString("title");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes the connection, also when the body was never read.
			client.getConnectionManager().shutdown();
		}
	}

	public Boolean hasVideo() { return (videoId != null) ? true : false; }
	public String getVideoId() { return videoId; }
	public String getVideoTitle() { return videoTitle; }
	public String getSearchString() { return searchString; }
	
}
