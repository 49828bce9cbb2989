/*
 * Exercises the matching layer without an activity. SpeechRecognizer turns a list of heard phrases
 * into an action, a phone type and a cleaned subject, SpeechMatch and StringDistance score word
 * pairs, ContactData picks a number, and SpeechHelper words a question. SpeechHelper and
 * PreferenceHelper are initialized by hand in setUp and cleaned up in tearDown. The tests call
 * analyzeAction before reading the action or the cleaned words, and analyzePhoneType after it.
 */
package nl.galtevan.speechcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the voice commands rest on: matching the spoken words, contacts and questions. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {

  @Before
  public void setUp() throws Exception {
    Host.setUp();
    // No activity is started, so the helpers the matching code uses are set up directly.
    SpeechHelper.initialize(Host.app());
    PreferenceHelper.initialize(Host.app());
  }

  @After
  public void tearDown() {
    SpeechHelper.cleanup();
    PreferenceHelper.cleanup();
  }

  /**
   * Each argument is one alternative the recognizer heard, in order, as its results list would
   * hold them.
   */
  private static SpeechRecognizer heard(String... words) {
    return new SpeechRecognizer(new ArrayList<String>(Arrays.asList(words)));
  }

  @Test
  public void actionAndPhoneTypeAreMatchedAndCleanedFromTheWords() {
    // Two alternatives of one command; the action word and the phone type are both removed and the
    // rest is lowercased.
    SpeechRecognizer call = heard("Call John Smith mobile", "call John Smith mobile");
    call.analyzeAction();
    call.analyzePhoneType();
    assertEquals(SpeechHelper.REQUEST_CALL, call.getAction());
    assertEquals(Phone.TYPE_MOBILE, call.getPhoneType());
    assertEquals("john smith", call.getCleanedSpeechResult());

    // "mobiel" is close enough to "mobile" to count as the type and be removed.
    SpeechRecognizer misheardType = heard("call John Smith mobiel");
    misheardType.analyzeAction();
    misheardType.analyzePhoneType();
    assertEquals(Phone.TYPE_MOBILE, misheardType.getPhoneType());
    assertEquals("john smith", misheardType.getCleanedSpeechResult());

    SpeechRecognizer navigate = heard("navigate to the station");
    navigate.analyzeAction();
    assertEquals(SpeechHelper.REQUEST_NAVIGATE, navigate.getAction());
    // Both words of "navigate to" are removed, while "the" stays as part of the subject.
    assertEquals("the station", navigate.getCleanedSpeechResult());
  }

  @Test
  public void misheardActionWordIsDroppedByItsPlace() {
    // "Kall" is no action word, yet as the first word it is accepted as the action and dropped,
    // leaving "John" with its capital.
    SpeechRecognizer sr = heard("Kall John");
    sr.analyzeAction();

    assertTrue(sr.getActionAccepted());
    assertEquals("John", sr.getCleanedSpeechResult());
  }

  @Test
  public void unknownWordsShortSubjectsAndCommandsAreTold() {
    SpeechRecognizer unknown = heard("hello there");
    unknown.analyzeAction();
    assertFalse(unknown.getActionAccepted());

    // An action word alone is accepted but leaves no subject, which hasValidSubject reports.
    SpeechRecognizer open = heard("open");
    open.analyzeAction();
    assertTrue(open.getActionAccepted());
    assertFalse(open.hasValidSubject());

    // detect holds only when the heard words match the given command, so a call command is no
    // cancel.
    assertTrue(heard("cancel").detect(SpeechHelper.getCommand(SpeechHelper.COMMAND_CANCEL)));
    assertFalse(heard("call john").detect(SpeechHelper.getCommand(SpeechHelper.COMMAND_CANCEL)));

    SpeechRecognizer answer = heard("yeah");
    // The sparse array maps command keys to their words; "yeah" matches the yes entry and its key
    // is returned.
    answer.analyzeCustomArray(SpeechHelper.getSparseStringArray(SpeechHelper.COMMAND_YES, SpeechHelper.COMMAND_RETRY, SpeechHelper.COMMAND_CANCEL));
    assertTrue(answer.getCustomAccepted());
    assertEquals(SpeechHelper.COMMAND_YES, answer.getCustomKey());
  }

  @Test
  public void everyMatchingMethodScoresEqualWordsOneAndOtherWordsLower() {
    // Each of the seven methods must give 1.0 for equal words and a partial score between 0.3 and
    // 0.95 for amsterdam against rotterdam, which share the ending "terdam".
    int[] methods = {SpeechMatch.METHOD_JAROWINKLER, SpeechMatch.METHOD_JAROWINKLERL2, SpeechMatch.METHOD_JAROWINKLERCUSTOM,
        SpeechMatch.METHOD_JAROWINKLERCUSTOM2, SpeechMatch.METHOD_LEVENSHTEIN, SpeechMatch.METHOD_LEVENSHTEINL2,
        SpeechMatch.METHOD_LEVENSHTEINCUSTOM};
    for (int method : methods) {
      assertEquals("method " + method, 1.0, new SpeechMatch("amsterdam", "amsterdam", method).getScore(), 1e-9);
      double other = new SpeechMatch("amsterdam", "rotterdam", method).getScore();
      assertTrue("method " + method + " gave " + other, other > 0.3 && other < 0.95);
    }
    // An unknown method number leaves the score null.
    assertNull(new SpeechMatch("amsterdam", "amsterdam", 99).getScore());
    assertEquals(0.0, new SpeechMatch("a", "a", SpeechMatch.METHOD_JAROWINKLER).getScore(), 0);

    // With either flag, "john" matches the end of "call john" and scores a full 1.0.
    assertEquals(1.0, new SpeechMatch("call john", "john", SpeechMatch.METHOD_LEVENSHTEIN, SpeechMatch.FLAG_INDEX_MATCH).getScore(), 0);
    assertEquals(1.0, new SpeechMatch("call john", "john", SpeechMatch.METHOD_LEVENSHTEIN, SpeechMatch.FLAG_LIMIT_SIZE_END).getScore(), 0);
    // With rotterdam at both 1 and 2, the first best match wins, so the index is 1.
    SpeechMatch best = new SpeechMatch("rotterdam", new String[] {"amsterdam", "rotterdam", "rotterdam"}, SpeechMatch.METHOD_JAROWINKLER);
    assertEquals(Integer.valueOf(1), best.getIndex());
  }

  @Test
  public void stringDistanceScoresAndCounts() {
    // MARTHA and MARHTA differ by one swapped pair and score about 0.961.
    assertEquals(0.961, StringDistance.similarity("MARTHA", "MARHTA"), 0.001);
    // The lowercase second word still gives the usual 0.813, so case does not change the score.
    assertEquals(0.813, StringDistance.similarity("DIXON", "dicksonx"), 0.001);
    // With no letters in common the score is exactly 0.
    assertEquals(0.0, StringDistance.similarity("abc", "xyz"), 0);

    // kitten to sitting takes two substitutions and one insertion; an empty word needs one
    // insertion per letter.
    assertEquals(3, StringDistance.Levenshtein("kitten", "sitting"));
    assertEquals(3, StringDistance.Levenshtein("", "abc"));
    // getDistance turns the edit count into a similarity over the longer word: 1 - 3/7, about
    // 0.571.
    assertEquals(1 - 3 / 7f, StringDistance.getDistance("Kitten", "sitting"), 1e-6);
    // Two empty words give a similarity of 1.
    assertEquals(1f, StringDistance.getDistance("", ""), 0);
  }

  @Test
  public void contactPrefersItsOnlyNumberElseTheSetType() {
    // John has three numbers of different types, Mary a single one.
    Host.contact("John Smith", Phone.TYPE_HOME, "0201234567");
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    Host.contact("John Smith", Phone.TYPE_FAX_WORK, "0209999999");
    Host.contact("Mary Jones", Phone.TYPE_WORK, "0307654321");

    ContactData john = new ContactData(Host.app(), "John Smith");
    // With several numbers and no type set, there is no preferred phone.
    assertNull(john.getPreferredPhone());
    john.setPreferredType(Phone.TYPE_MOBILE);
    assertEquals("0612345678", john.getPreferredPhone());
    // John has no work number, so asking for that type leaves nothing preferred.
    john.setPreferredType(Phone.TYPE_WORK);
    assertFalse(john.hasPreferred());

    ContactData mary = new ContactData(Host.app(), "Mary Jones");
    // Mary's only number is preferred whatever type is asked, and the preferred type becomes that
    // number's own type.
    mary.setPreferredType(Phone.TYPE_HOME);
    assertEquals("0307654321", mary.getPreferredPhone());
    assertEquals(Phone.TYPE_WORK, mary.getPreferredType());

    ArrayList<String> names = ContactData.getContactList(Host.app());
    // John's three rows count as one name, so the list holds two.
    assertEquals(2, names.size());
  }

  @Test
  public void questionListsItsOptionsWithOr() {
    SpeechHelper three = new SpeechHelper(SpeechHelper.REQUEST_CALL_PHONETYPE);
    three.addParam("John");
    three.addOption("home");
    three.addOption("mobile");
    three.addOption(SpeechHelper.WORD_CANCEL);
    // Options are joined with commas, the last one with "or".
    assertEquals("Which number of John: home, mobile or cancel", three.toString());

    SpeechHelper one = new SpeechHelper(SpeechHelper.REQUEST_CALL_PHONETYPE);
    one.addParam("John");
    one.addOption("home");
    // A single option stands alone, without "or".
    assertEquals("Which number of John: home", one.toString());

    assertEquals("Who do you want to call?", new SpeechHelper(SpeechHelper.REQUEST_CALL).toString());
    // The confirmation request has an empty dialog title, while the call request has its own.
    assertEquals("", new SpeechHelper(SpeechHelper.REQUEST_CALL_CONFIRM).getDialogTitle());
    assertEquals("Say who to call", new SpeechHelper(SpeechHelper.REQUEST_CALL).getDialogTitle());
  }
}
