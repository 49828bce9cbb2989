/*
 * Scores the alternatives from a speech recognition result against lists of actions, phone types,
 * contacts, apps, languages or caller-supplied targets, and keeps the best match of each kind in
 * its own field. Each analyze method fills one field through SpeechMatch. The matching score
 * getter returns 0 while that field is unset, and each accepted getter compares the score to its
 * own threshold. Contact, app and language matching read cleaned text, with the matched action and
 * phone type cut out, so analyzeAction and analyzePhoneType must run first for that cleaning to
 * happen. Static detect and getScore helpers score arbitrary text against the 0.9 detect
 * threshold.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpeechRecognizer
{
	private ArrayList<String> SpeechMatches = new ArrayList<String>();

	private SpeechMatch Action = null;
	public static final double THRESHOLD_ACTION_SCORE = 0.75d;
	private SpeechMatch PhoneType = null;
	public static final double THRESHOLD_PHONETYPE_SCORE = 0.75d;
	private SpeechMatch Contact = null;
	public static final double THRESHOLD_CONTACT_SCORE = 0.6d;
	/**
	 * Default bar for marking a contact certain in getContact, used when no certainty preference
	 * is stored.
	 */
	public static final double THRESHOLD_CONTACT_CERTAINTY_SCORE = 0.85d;
	private SpeechMatch App = null;
	public static final double THRESHOLD_APP_SCORE = 0.6d;
	private SpeechMatch Language = null;
	public static final double THRESHOLD_LANGUAGE_SCORE = 0.95d;
	/**
	 * Minimum cleaned length before analyzeLanguage attempts a match at all.
	 */
	public static final int THRESHOLD_MIN_LANGUAGE_LENGTH = 4;
	public static final int THRESHOLD_MIN_SUBJECT_LENGTH = 3;

	private SpeechMatch custom = null;
	public static final double THRESHOLD_CUSTOM_SCORE = 0.6d;

	public static final double THRESHOLD_DETECT_SCORE = 0.9d;


	/**
	 * Matching method used by every overload that takes no method argument, including all the
	 * static helpers.
	 */
	private static final int preferredMethod = SpeechMatch.METHOD_JAROWINKLER;

	public SpeechRecognizer(ArrayList<String> SpeechResultsOriginal)
	{
		Log.d("SpeechRecognizer", "Speech matches: " + Arrays.toString(SpeechResultsOriginal.toArray(new String[SpeechResultsOriginal.size()])));
		// Keeps the caller's list itself, replacing the empty list from the field initializer;
		// getCleanedSpeechResult() later reads entry 0, so the list must not be empty.
		this.SpeechMatches = SpeechResultsOriginal;
	}

	public void analyzeAction()
	{
		this.analyzeAction(preferredMethod);
	}

	public void analyzeAction(Integer method)
	{
		this.Action = SpeechMatch.createFromSparseStringArray(this.SpeechMatches, SpeechHelper.getActionList(), method, SpeechMatch.FLAG_LIMIT_SIZE_START);
	}

	public int getAction()
	{
		// Reads the field without a null check, so call only after analyzeAction; the same holds
		// for getPhoneType and analyzePhoneType.
		return this.Action.getKeyInt();
	}

	public Double getActionScore()
	{
		return this.Action == null ? 0d : this.Action.getScore();
	}

	public Boolean getActionAccepted()
	{
		return this.getActionScore() >= THRESHOLD_ACTION_SCORE ? true : false;
	}

	public void analyzePhoneType()
	{
		this.analyzePhoneType(preferredMethod);
	}

	public void analyzePhoneType(Integer method)
	{
		this.PhoneType = new SpeechMatch(this.SpeechMatches, SpeechHelper.getPhoneTypeList(), method, SpeechMatch.FLAG_LIMIT_SIZE_END);
	}

	public int getPhoneType()
	{
		return this.PhoneType.getKeyInt();
	}

	public Double getPhoneTypeScore()
	{
		return this.PhoneType == null ? 0d : this.PhoneType.getScore();
	}

	public Boolean getPhoneTypeAccepted()
	{
		return this.getPhoneTypeScore() >= THRESHOLD_PHONETYPE_SCORE ? true : false;
	}

	public void analyzeContact(Context context)
	{
		this.analyzeContact(preferredMethod, context);
	}

	public void analyzeContact(Integer method, Context context)
	{
		ArrayList<String> ContactsList = ContactData.getContactList(context);
		// Matches the cleaned alternatives, so action and phone-type text is already stripped when
		// names are compared.
		this.Contact = new SpeechMatch(this.getCleanedSpeechResults(), ContactsList, method);
	}

	public ContactData getContact(Context context)
	{
		ContactData contact = new ContactData(context, this.Contact.getValue());
		// The matched phone type is applied only when its score reaches 0.75.
		if (this.getPhoneTypeAccepted())
		{
			contact.setPreferredType(this.getPhoneType());
		}
		// The stored preference is a percentage with -1 meaning unset; for example 70 becomes 0.7,
		// while -1 falls back to 0.85.
		Double ContactCertainty = (double)PreferenceHelper.getPreferenceInteger(PreferenceHelper.PREFERENCE_CALL_CERTAIN_KEY, -1);
		if (ContactCertainty != -1)
		{
			ContactCertainty = ContactCertainty / 100;
		}
		else
		{
			ContactCertainty = THRESHOLD_CONTACT_CERTAINTY_SCORE;
		}
		if (this.getContactScore() >= ContactCertainty)
		{
			contact.setCertain(true);
		}

		return contact;
	}

	public Double getContactScore()
	{
		return this.Contact == null ? 0d : this.Contact.getScore();
	}

	public Boolean getContactAccepted()
	{
		// Unlike getContactScore this reads the field directly, so analyzeContact must have run
		// first.
		return this.Contact.getScore() >= THRESHOLD_CONTACT_SCORE ? true : false;
	}

	public void analyzeAPP(Context context)
	{
		this.analyzeAPP(preferredMethod, context);
	}

	public void analyzeAPP(Integer method, Context context)
	{
		HashMap<String, String> applications = AppData.getAppList(context);

		// Matching runs on app names only; the map value for the matched name is then stored as
		// the match key, and getApp passes that key on together with the name.
		String[] AppNames = applications.keySet().toArray(new String[applications.size()]);
		this.App = new SpeechMatch(this.getCleanedSpeechResults(), AppNames, method);
		this.App.setKey(applications.get(this.App.getValue()));
	}

	public AppData getApp(Context context)
	{
		return new AppData(context, this.App.getKeyString(), this.App.getValue());
	}

	public Double getAppScore()
	{
		return this.App == null ? 0d : this.App.getScore();
	}

	public Boolean getAppAccepted()
	{
		return this.getAppScore() >= THRESHOLD_APP_SCORE ? true : false;
	}

	public void analyzeLanguage()
	{
		this.analyzeLanguage(preferredMethod);
	}

	public void analyzeLanguage(Integer method)
	{
		// Short results leave the field unchanged, so getLanguage stays null and the score stays 0
		// if no earlier match was made.
		if (this.getCleanedSpeechResult().length() >= THRESHOLD_MIN_LANGUAGE_LENGTH)
		{
			List<CharSequence> languagelist = Arrays.asList(LanguageHelper.getQuickLanguageList());
			this.Language = new SpeechMatch(this.getCleanedSpeechResult(), languagelist.toArray(new String[languagelist.size()]), method, SpeechMatch.FLAG_LIMIT_TARGET_LENGTH);
		}
	}

	public String getLanguage()
	{
		return this.Language == null ? null : this.Language.getValue();
	}

	public Double getLanguageScore()
	{
		return this.Language == null ? 0d : this.Language.getScore();
	}

	public Boolean getLanguageAccepted()
	{
		return this.getLanguageScore() >= THRESHOLD_LANGUAGE_SCORE ? true : false;
	}

	public void analyzeCustom(String[] target)
	{
		// Custom matching uses the raw alternatives, not the cleaned ones.
		this.custom = new SpeechMatch(this.SpeechMatches, target, preferredMethod);
	}

	public void analyzeCustom(SparseArray<String> target)
	{
		this.custom = new SpeechMatch(this.SpeechMatches, target, preferredMethod);
	}

	public void analyzeCustomArray(SparseArray<String[]> target)
	{
		this.custom = SpeechMatch.createFromSparseStringArray(this.SpeechMatches, target, preferredMethod);
	}

	public String getCustomValue()
	{
		return this.custom.getValue();
	}

	public int getCustomIndex()
	{
		return this.custom.getIndex();
	}

	public int getCustomKey()
	{
		return this.custom.getKeyInt();
	}

	public Double getCustomScore()
	{
		return this.custom == null ? 0d : this.custom.getScore();
	}

	public boolean getCustomAccepted()
	{
		return this.getCustomScore() >= THRESHOLD_CUSTOM_SCORE;
	}

	public YoutubeData getYoutubeData()
	{
		return new YoutubeData(this.getCleanedSpeechResult());
	}

	public Boolean hasValidSubject()
	{
		String subject = this.getCleanedSpeechResult();
		// At least three characters must remain after the action and phone type are cut out.
		if (subject.length() >= THRESHOLD_MIN_SUBJECT_LENGTH)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getCleanedSpeechResult()
	{
		return this.getCleanedSpeechResult(this.SpeechMatches.get(0));
	}

	public ArrayList<String> getCleanedSpeechResults()
	{
		ArrayList<String> cleanedResults = new ArrayList<String>();
		for (String speechMatch : this.SpeechMatches)
		{
			cleanedResults.add(this.getCleanedSpeechResult(speechMatch));
		}
		return cleanedResults;
	}

	public String getCleanedSpeechResult(String Match)
	{

		// These words keep their original case and are only used when the text to remove is not
		// found verbatim.
		String[] words = Match.split("\\s+");
		StringBuilder r = new StringBuilder();

		String s = Match.toLowerCase(Locale.US);

		if (this.Action != null && this.getActionAccepted())
		{
			// The search is lowercased; when found, the action is cut out by position, e.g. "call
			// john" with action "call" gives i 0 and l 4 and leaves " john".
			Integer i = s.indexOf(this.Action.getValue().toLowerCase(Locale.US));
			Integer l = this.Action.getValue().length();
			if (i == -1)
			{
				// Fallback when the action text is absent: the first word is always dropped, since
				// words[0] != word compares references, and each later word no longer than the
				// remaining l is dropped and its length taken off l. Example: action "send
				// message" (l 12) with "sent messages to anna": "sent" leaves l 8, "messages" (8)
				// is not longer so l becomes 0, then "to" and "anna" are kept, giving "to anna ".
				// This result keeps its original case.
				for (String word : words)
				{
					if (words[0] != word && l < word.length())
					{
						r.append(word + " ");
					}
					else
					{
						l -= word.length();
					}
				}
				s = r.toString();
			}
			else
			{
				s = s.substring(0, i) + s.substring(i + l);
			}
		}
		// The phone type text is removed whenever it is found, whatever its score.
		if (this.PhoneType != null)
		{
			Integer i = s.indexOf(this.PhoneType.getValue().toLowerCase(Locale.US));
			if (i != -1)
			{
				s = s.substring(0, i) + s.substring(i + this.PhoneType.getValue().length());
			}
			else
			{
				// When the phone type text is absent but the match was accepted, the last word
				// left after the action is taken to be the type and is dropped.
				if (this.PhoneType.getScore() >= THRESHOLD_PHONETYPE_SCORE)
				{
					words = s.trim().split("\\s+");
					r.setLength(0);
					for (String word : words)
					{
						// Reference comparison, so only the final array element is skipped even if
						// an earlier word has the same text.
						if (words[words.length - 1] != word)
						{
							r.append(word + " ");
						}
					}
					s = r.toString();
				}
			}
		}

		// Trimming removes the gaps left by the cuts and the trailing space of rebuilt strings.
		return s.trim();
	}

	public Boolean detect(String[] target)
	{
		// Detection uses the stricter 0.9 threshold over the raw alternatives.
		if (this.getScore(target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Boolean detect(String target)
	{
		if (this.getScore(target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Double getScore(String[] target)
	{
		return SpeechRecognizer.getScore(this.SpeechMatches, target);
	}

	public Double getScore(String target)
	{
		return SpeechRecognizer.getScore(this.SpeechMatches, target);
	}

	public static Boolean detect(String match, String target)
	{
		if (SpeechRecognizer.getScore(match, target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static Boolean detect(ArrayList<String> match, String target)
	{
		if (SpeechRecognizer.getScore(match, target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static Boolean detect(String match, String[] target)
	{
		if (SpeechRecognizer.getScore(match, target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static Boolean detect(ArrayList<String> match, String[] target)
	{
		if (SpeechRecognizer.getScore(match, target) >= THRESHOLD_DETECT_SCORE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static Double getScore(String match, String target)
	{
		// Each static score builds a one-off SpeechMatch with the default method.
		return new SpeechMatch(match, target, preferredMethod).getScore();
	}

	public static Double getScore(ArrayList<String> match, String target)
	{
		return new SpeechMatch(match, target, preferredMethod).getScore();
	}

	public static Double getScore(String match, String[] target)
	{
		return new SpeechMatch(match, target, preferredMethod).getScore();
	}

	public static Double getScore(ArrayList<String> match, String[] target)
	{
		return new SpeechMatch(match, target, preferredMethod).getScore();
	}
}
