/*
 * Serves only the contacts and SMS URIs below, from an in-memory SQLite database built in
 * onCreate, so each provider instance starts empty and keeps nothing, unlike the device providers.
 * query maps each URI to a table or view plus a fixed where clause, then applies the caller's
 * projection, selection and sort order.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts) and SMS provider
 * (authority sms), which belong to the device, not to MeContacts. Register it for both:
 * Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts") and
 * (PhoneProvider.class, "sms"). It keeps what is inserted in an in-memory SQLite database and
 * answers each query by running the caller's projection, selection and sort order against it.
 * Only the URIs and columns MeContacts uses are served:
 * contacts (_id, display_name, lookup, has_phone_number), contacts/#, contacts/lookup/*,
 * contacts/#/photo (data15), data/phones and data/phones/# (_id, contact_id, display_name,
 * lookup, data1 = number, data2 = type), phone_lookup/* (contacts with a matching number) and
 * sms (person, thread_id).
 */
public class PhoneProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHOTO = 4, PHONES = 5,
            PHONE = 6, PHONE_LOOKUP = 7, SMS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT);
        MATCHER.addURI("com.android.contacts", "contacts/lookup/*", LOOKUP);
        MATCHER.addURI("com.android.contacts", "contacts/#/photo", PHOTO);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "data/phones/#", PHONE);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI("sms", null, SMS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts_data (_id integer primary key autoincrement,"
                + " display_name text, lookup text)");
        db.execSQL("create table phones_data (_id integer primary key autoincrement,"
                + " contact_id integer, data1 text, data2 integer)");
        db.execSQL("create table photos (contact_id integer primary key, data15 blob)");
        db.execSQL("create table sms (_id integer primary key autoincrement, person integer,"
                + " thread_id integer, address text, body text)");
        db.execSQL("create view contacts as select _id, display_name, lookup,"
                + " exists (select 1 from phones_data where contact_id = contacts_data._id)"
                + " as has_phone_number from contacts_data");
        db.execSQL("create view phones as select p._id as _id, p.contact_id as contact_id,"
                + " c.display_name as display_name, c.lookup as lookup, p.data1 as data1,"
                + " p.data2 as data2 from phones_data p join contacts_data c on c._id = p.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                builder.setTables("contacts");
                break;
            case CONTACT:
                builder.setTables("contacts");
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case LOOKUP:
                builder.setTables("contacts");
                builder.appendWhere("lookup = ");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case PHOTO:
                builder.setTables("photos");
                builder.appendWhere("contact_id = " + uri.getPathSegments().get(1));
                break;
            case PHONES:
                builder.setTables("phones");
                break;
            case PHONE:
                builder.setTables("phones");
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case PHONE_LOOKUP:
                builder.setTables("contacts");
                builder.appendWhere("_id in (" + contactsWithNumber(uri.getLastPathSegment()) + ")");
                break;
            case SMS:
                builder.setTables("sms");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The ids of the contacts holding a number the phone takes as the same one, comma separated. */
    private String contactsWithNumber(String number) {
        StringBuilder ids = new StringBuilder("-1");
        Cursor phones = db.query("phones_data", new String[] {"contact_id", "data1"}, null, null,
                null, null, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(1)))
                ids.append(',').append(phones.getLong(0));
        }
        phones.close();
        return ids.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("contacts_data", null, values));
            case PHOTO:
                values.put("contact_id", uri.getPathSegments().get(1));
                db.replaceOrThrow("photos", null, values);
                return uri;
            case PHONES:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("phones_data", null, values));
            case SMS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("sms", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, whereas the device contacts provider updates the matching rows and
        // returns their count.
        throw new UnsupportedOperationException("MeContacts only reads contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws, whereas the device contacts provider deletes the matching rows.
        throw new UnsupportedOperationException("MeContacts only reads contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the device provider returns a MIME type for each kind
        // of URI.
        return null;
    }
}
