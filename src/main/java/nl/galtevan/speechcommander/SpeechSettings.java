/*
 * Holds values passed between steps of a voice command in one process-wide instance: a contact,
 * YouTube data, an action language and a request code, plus arbitrary string and integer entries,
 * all in one map keyed by string. getInstance lazily creates the shared instance. clear empties
 * and drops it so the next getInstance starts fresh, and restore installs a given instance in its
 * place.
 */
package nl.galtevan.speechcommander;

import java.util.HashMap;

public class SpeechSettings
{

	// Key Settings
	public static final String KEY_SMS_BODY = "sms_body";

	// Settings (Internal)
	private static final String SETTING_CONTACT = "setting_contact";
	private static final String SETTING_YOUTUBE = "setting_youtube";
	private static final String SETTING_ACTION_LANGUAGE = "setting_action_language";
	private static final String SETTING_REQUESTCODE = "setting_requestcode";

	private static SpeechSettings instance = null;
	/**
	 * Values of mixed types share this map; each typed getter casts, so reading a key with the
	 * wrong getter throws ClassCastException.
	 */
	private HashMap<String, Object> settings = new HashMap<String, Object>();

	private SpeechSettings()
	{
	}

	public void putString(String key, String value)
	{
		this.settings.put(key, value);
	}

	public String getString(String key)
	{
		return (String)this.settings.get(key);
	}

	public void putInteger(String key, int value)
	{
		this.settings.put(key, value);
	}

	public Integer getInteger(String key)
	{
		return (Integer)this.settings.get(key);
	}

	public boolean containsKey(String key)
	{
		return this.settings.containsKey(key);
	}

	public void putContact(ContactData contact)
	{
		this.settings.put(SETTING_CONTACT, contact);
	}

	public ContactData getContact()
	{
		// Returns null when the key is absent.
		return !this.hasContact() ? null : (ContactData)this.settings.get(SETTING_CONTACT);
	}

	public boolean hasContact()
	{
		return this.settings.containsKey(SETTING_CONTACT);
	}

	public void putYoutube(YoutubeData helper)
	{
		this.settings.put(SETTING_YOUTUBE, helper);
	}

	public YoutubeData getYoutube()
	{
		return !this.hasYoutube() ? null : (YoutubeData)this.settings.get(SETTING_YOUTUBE);
	}

	public boolean hasYoutube()
	{
		return this.settings.containsKey(SETTING_YOUTUBE);
	}

	public void putActionLanguage(String language)
	{
		this.settings.put(SETTING_ACTION_LANGUAGE, language);
	}

	public String getActionLanguage()
	{
		return !this.hasActionLanguage() ? null : (String)this.settings.get(SETTING_ACTION_LANGUAGE);
	}

	public boolean hasActionLanguage()
	{
		return this.settings.containsKey(SETTING_ACTION_LANGUAGE);
	}

	public void putRequestCode(int requestcode)
	{
		this.settings.put(SETTING_REQUESTCODE, requestcode);
	}

	public int getRequestCode()
	{
		// Returns -1 when no request code is stored.
		return !this.hasRequestCode() ? -1 : (Integer)this.settings.get(SETTING_REQUESTCODE);
	}

	public boolean hasRequestCode()
	{
		return this.settings.containsKey(SETTING_REQUESTCODE);
	}

	private void delete()
	{
		this.settings.clear();
	}

	public static void clear()
	{
		if (instance != null)
		{
			// Emptying before dropping also clears the map for any code still holding the old
			// instance.
			instance.delete();
			instance = null;
		}
	}

	public static void restore(SpeechSettings speechSettingsInstance)
	{
		// Replaces the shared instance outright; the current instance, if any, is not emptied.
		instance = speechSettingsInstance;
	}

	public static synchronized SpeechSettings getInstance()
	{
		if (instance == null)
		{
			instance = new SpeechSettings();
		}
		return instance;
	}
}
