package nl.galtevan.speechcommander;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class obtains contact data from the phone by associating a contact name with its telephone numbers of the supported types.
 * A manually entered phone number or telephone type can be added by calling addPhone().
 *
 */
public class ContactData {

    /** The Phones containing every phone that the contact has from every supported type (office, home, work, etc). */
    private ArrayList<String> Phones = new ArrayList<String>();
    /** The Types, containing the type of each entry in Phones. */
    private ArrayList<Integer> Types = new ArrayList<Integer>();
    /*
     * The type preferred by the settings.
     * If this type is not set, this variable is undefined (-1)
     */
    private int PrefType = -1;
    /** This indicates whether the contact was already selected by the contact picker */
    private Boolean ContactCertain = false;
    /** The (unique) displayname for the contact. */
    private String DisplayName;

    /**
     * Instantiates a new contact data object, loading the phone numbers of the given name by querying the phone.
     *
     * @param ctx  the application context (mainly to be able to access the ContentResolver)
     * @param name the display name of the contact
     */
    public ContactData(Context ctx, String name) {

        // The name is kept exactly as given because it is bound as the first query argument and
        // returned by getName().
        DisplayName = name;

        // Load the phone numbers from the phonebase
        Uri contactdata_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; // to get phone numbers
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.TYPE}; // DATA = phone and TYPE = type from
        // the phonenumber like "office" and "mobile"
        // display_name must be like "name" and in_visible_group must be 1 (which is "true")
        String select = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " + ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = ? ";
        // The arguments fill the two "?" placeholders in order: the display name, then 1, so only
        // contacts in a visible group match.
        String[] selectArgs = {String.valueOf(DisplayName), String.valueOf(1)}; // DISPLAY_NAME and IN_VISIBLE_GROUP: see select
        Cursor cur = ctx.getContentResolver().query(contactdata_uri, projection, select, selectArgs, null);
        // Rows whose type is not a key in SpeechHelper's phone type list are skipped entirely.
        ArrayList<Integer> list = getSupportedPhoneTypes();

        // On an empty result the cursor is already after the last row, so the loop does not run
        // and the contact has no numbers.
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Integer CType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); // retrieve type from this column
            if (list.contains(CType)) {
                String CNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); // retrieve phone number from this column
                // A second number of a type already seen is still added, but type lookups only
                // ever reach the first one.
                addPhone(CType, CNumber);
            }
            cur.moveToNext();
        }
        cur.close();
    }

    /**
     * Adds a phone number to the class.
     * The type has to be one of the CommonDataKinds.Phone.TYPE_ variables or a user defined type.
     *
     * @param type   the type of phone number, matching with one of the CommonDataKinds.Phone.TYPE_ variables
     * @param number the phone number
     */
    public void addPhone(int type, String number) {
        // Phones and Types are parallel lists: entry i of Types is the type of entry i of Phones,
        // so both must always be appended together.
        Phones.add(number);
        Types.add(type);
    }

    /**
     * A negative value means no preference; getPreferredPhone() ignores it.
     */
    public void setPreferredType(int type) {
        PrefType = type;
    }

    /**
     * With exactly one number that number's type wins over the setting; otherwise the setting is
     * returned even if the contact has no number of that type.
     */
    public int getPreferredType() {
        return (Phones.size() == 1) ? Types.get(0) : PrefType;
    }

    /**
     * Get name of the contact.
     *
     * @return the name
     */
    public String getName() {
        return DisplayName;
    }

    /**
     * Get the phone number of the contact by the given phone type.
     *
     * @return the phone number
     */
    public String getPhone(int type) {
        // indexOf finds the first match, so of two numbers with the same type the one added first
        // is returned; null if the type is absent.
        int i = Types.indexOf(type);
        return (i >= 0) ? Phones.get(i) : null;
    }

    /**
     * Sets whether the contact is already certain because it was received via the Contact Picker.
     *
     * @param certain the new certain status
     */
    public void setCertain(Boolean certain) {
        ContactCertain = certain;
    }

    public Boolean getCertain() {
        return ContactCertain;
    }

    /**
     * Checks if the contact has the given type of phone number
     *
     * @param type the type (CommonDataKinds.Phone.TYPE_XXX) of the phone number
     *
     * @return true, if successful
     */
    public Boolean hasType(int type) {
        return (Types.indexOf(type) != -1) ? true : false;
    }

    /**
     * Checks if the contact has the preferred type of phone number
     *
     * @return true, if successful
     */
    public Boolean hasPreferred() {
        return (getPreferredPhone() != null) ? true : false;
    }

    /**
     * Gets the phone number of the preferred type. If the contact has a single phone number, that one is returned. If the preferred
     * type does not exist, null is returned.
     *
     * @return the phone
     */
    public String getPreferredPhone() {
        // Order of checks: a single number is returned whatever its type; otherwise PrefType must
        // be set and present, else null, including when the contact has no numbers.
        return Phones.size() == 1 ? Phones.get(0) : ((PrefType >= 0) && hasType(PrefType)) ? Phones.get(Types.indexOf(PrefType)) : null;
    }

    /**
     * Only the keys (the type codes) are used; the display strings are ignored.
     */
    private static ArrayList<Integer> getSupportedPhoneTypes() {
        SparseArray<String> phonetypes = SpeechHelper.getPhoneTypeList();
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < phonetypes.size(); i++) {
            list.add(phonetypes.keyAt(i));
        }
        return list;
    }

    /**
     * Returns each display name once for every visible contact with at least one number of a
     * supported type, in no defined order.
     */
    public static ArrayList<String> getContactList(Context ctx) {
        HashSet<String> templist = new HashSet<String>();

        Uri contactdata_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; // to get phone numbers
        // display_name = name of the contact, type = type from the phonenumber like "office" and "mobile"
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TYPE};
        String select = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = ? "; // IN_VISIBLE_GROUP must be 1 (which is "true")
        String[] selectArgs = {
                String.valueOf(1)
        };
        Cursor cur = ctx.getContentResolver().query(contactdata_uri, projection, select, selectArgs, null);
        ArrayList<Integer> list = getSupportedPhoneTypes();

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Integer CType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); // retrieve type from this column
            if (list.contains(CType)) {
                String CName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); // retrieve contact name from this column
                // A contact with several numbers yields several rows; the set keeps only one copy
                // of its name.
                templist.add(CName);
            }
            cur.moveToNext();
        }
        cur.close();

        ArrayList<String> arraylist = new ArrayList<String>();
        arraylist.addAll(templist);

        return arraylist;
    }
}
