package nl.galtevan.speechcommander;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.YoutubeFeedServer;

/** YouTube with the app installed: the video feed's stand-in offers the top video. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeOfferTest {
  private static final String YOUTUBE = "com.google.android.youtube";

  private YoutubeFeedServer feed;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    Host.setUp();
    Host.recognizer("en-US", "en-US");
    Host.prefs().edit().putBoolean("use_online_google_tts", false).putBoolean("present_youtube_video", true).commit();
    feed = new YoutubeFeedServer(0, Paths.get("stubs/youtube-catalog.txt"));
    System.setProperty(YoutubeData.FEED_PROPERTY, feed.address());
    IntentFilter play = new IntentFilter(Intent.ACTION_VIEW);
    play.addDataScheme("vnd.youtube");
    Host.install(YOUTUBE, "YouTube", new IntentFilter(Intent.ACTION_SEARCH), play);
    controller = Host.start();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    Host.tearDown();
    System.clearProperty(YoutubeData.FEED_PROPERTY);
    feed.stop();
  }

  private void ask(String words) {
    Host.press(R.id.buttonYoutube);
    Host.answer(controller, words);
  }

  private void assertAppSearch(String words) {
    Intent search = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_SEARCH, search.getAction());
    assertEquals(YOUTUBE, search.getPackage());
    assertEquals(words, search.getStringExtra("query"));
  }

  @Test
  public void matchingVideoIsOfferedByTitleAndYesPlaysIt() {
    Host.press(R.id.buttonDefault);
    Host.answer(controller, "youtube funny cats");
    assertEquals("Play Funny cats compilation? Yes, search, retry or cancel?", Host.shown(activity));

    Host.answer(controller, "yes");

    Intent play = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals("vnd.youtube:cats0000001", play.getDataString());
    assertEquals(YOUTUBE, play.getPackage());
  }

  @Test
  public void searchRetryNoMatchAndSettingOffGiveTheAppsSearch() {
    ask("funny cats");
    assertEquals(SpeechHelper.REQUEST_YOUTUBE_VIDEO_CONFIRM, Host.answer(controller, "search").requestCode);
    assertAppSearch("funny cats");

    ask("funny cats");
    Host.answer(controller, "retry");
    assertEquals("What do you want to watch?", Host.shown(activity));
    assertEquals(SpeechHelper.REQUEST_YOUTUBE, Host.answer(controller, "quantum physics").requestCode);
    assertAppSearch("quantum physics");

    Host.prefs().edit().putBoolean("present_youtube_video", false).commit();
    ask("funny cats");
    assertAppSearch("funny cats");
  }
}
