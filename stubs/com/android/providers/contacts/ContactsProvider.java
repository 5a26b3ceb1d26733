// Stand-in for Android's contacts provider (authority com.android.contacts), which the host
// supplies on a device and Robolectric does not. The start and the tests register it; it keeps
// contacts, their data rows and groups in SQLite under the column names of ContactsContract and
// runs each caller's projection, selection, arguments and sort order on them.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, LOOKUP = 3, LOOKUP_ID = 4, CONTACT_PHOTO = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, EMAILS = 9, POSTALS = 10, GROUPS = 11, GROUPS_SUMMARY = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name keeps data in memory for this provider instance, so each
        // TestHost.contacts call starts with no contacts; Android's provider keeps them in a
        // database file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Contacts and their data rows are stored directly here, with data keyed by
                // contact_id; Android's provider builds contacts from raw contacts and ties data
                // rows to a raw contact.
                db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " last_time_contacted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, account_type TEXT, sourceid TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, favorites INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW contacts AS SELECT contact.*,"
                        + " (SELECT COUNT(*) > 0 FROM data WHERE contact_id = contact._id AND mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " CASE WHEN EXISTS (SELECT 1 FROM data WHERE contact_id = contact._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "') THEN 'content://" + ContactsContract.AUTHORITY
                        + "/contacts/' || contact._id || '/photo' END AS photo_uri FROM contact");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*,"
                        + " contacts.lookup, contacts.display_name, contacts.starred, contacts.times_contacted,"
                        + " contacts.last_time_contacted, contacts.has_phone_number, contacts.photo_uri"
                        + " FROM data JOIN contacts ON data.contact_id = contacts._id");
                db.execSQL("CREATE VIEW groups_summary AS SELECT groups.*, (SELECT COUNT(*) FROM data WHERE mimetype = '"
                        + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = groups._id) AS summ_count FROM groups");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("contacts", projection, where("_id = " + ContentUris.parseId(uri), selection),
                        selectionArgs, null, null, sortOrder);
            case LOOKUP:
            case LOOKUP_ID:
                // The id at the end of a lookup URI is ignored here; Android's provider tries that
                // id first and falls back to the lookup key.
                return db.query("contacts", projection, where("lookup = ?", selection),
                        prepend(uri.getPathSegments().get(2), selectionArgs), null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("view_data", projection, where("contact_id = " + uri.getPathSegments().get(1)
                        + " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'", selection), selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return db.query("view_data", projection, where("_id = " + ContentUris.parseId(uri), selection),
                        selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryKind(db, Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryKind(db, Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return queryKind(db, StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
            case GROUPS_SUMMARY:
                return db.query("groups_summary", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    private static Cursor queryKind(SQLiteDatabase db, String mimeType, String[] projection, String selection,
                                    String[] selectionArgs, String sortOrder) {
        return db.query("view_data", projection, where("mimetype = ?", selection), prepend(mimeType, selectionArgs),
                null, null, sortOrder);
    }

    private static String where(String own, String selection) {
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    private static String[] prepend(String first, String[] rest) {
        String[] args = new String[rest == null ? 1 : rest.length + 1];
        args[0] = first;
        if (rest != null) System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

    /** Inserts a contact (Contacts.CONTENT_URI), a data row of a contact (Data.CONTENT_URI) or a group (Groups.CONTENT_URI). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS: {
                // Android's provider refuses inserts into Contacts.CONTENT_URI, since it makes
                // contacts from raw contacts; this stub accepts them.
                long id = db.insert("contact", null, values);
                if (!values.containsKey(ContactsContract.Contacts.LOOKUP_KEY)) {
                    ContentValues key = new ContentValues();
                    // Lookup keys here are "lookup" plus the row id, e.g. lookup1; Android's
                    // provider derives them from raw contacts, in another form.
                    key.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + id);
                    db.update("contact", key, "_id = " + id, null);
                }
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA:
                return ContentUris.withAppendedId(uri, db.insert("data", null, values));
            case GROUPS:
                return ContentUris.withAppendedId(uri, db.insert("groups", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Deletes a contact with its data rows (Contacts.CONTENT_URI with its id). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only single contacts can be deleted here; Android's provider also deletes through data,
        // group and other URIs.
        if (MATCHER.match(uri) != CONTACT_ID) throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = ContentUris.parseId(uri);
        db.delete("data", "contact_id = " + id, null);
        return db.delete("contact", "_id = " + id, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Android's provider supports updates; this stub always throws.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
            case LOOKUP:
            case LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            // Data and group URIs give null here, whereas Android's provider returns their MIME
            // types.
            default:
                return null;
        }
    }

    /** Serves a contact's photo (its photo_uri) from the photo data row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) throw new FileNotFoundException(uri.toString());
        try (Cursor cursor = query(uri, new String[]{Photo.PHOTO}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getBlob(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cursor.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Fills the provider from a contacts file, one contact a line:
     * {@code Given Family | phone[:type], ... | email, ... | postal address | starred (0 or 1) | group, ... | photo file}.
     * Fields may be left empty or off the end; lines starting with # are skipped.
     */
    public void load(Reader reader, File photoDir) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = (line + "| | | | | | ").split("\\|");
            String name = f[0].trim();
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            contact.put(ContactsContract.Contacts.STARRED, "1".equals(f[4].trim()) ? 1 : 0);
            long id = ContentUris.parseId(insert(ContactsContract.Contacts.CONTENT_URI, contact));
            int space = name.lastIndexOf(' ');
            addData(id, StructuredName.CONTENT_ITEM_TYPE, name, space < 0 ? name : name.substring(0, space),
                    space < 0 ? null : name.substring(space + 1), null);
            for (String phone : list(f[1])) {
                String[] p = phone.split(":");
                addData(id, Phone.CONTENT_ITEM_TYPE, p[0], p.length > 1 ? p[1] : String.valueOf(Phone.TYPE_MOBILE), null, null);
            }
            for (String email : list(f[2])) addData(id, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME), null, null);
            if (!f[3].trim().isEmpty()) addData(id, StructuredPostal.CONTENT_ITEM_TYPE, f[3].trim(), null, null, null);
            for (String group : list(f[5])) addData(id, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId(group)), null, null, null);
            if (!f[6].trim().isEmpty()) {
                addData(id, Photo.CONTENT_ITEM_TYPE, null, null, null,
                        java.nio.file.Files.readAllBytes(new File(photoDir, f[6].trim()).toPath()));
            }
        }
    }

    private static String[] list(String field) {
        return field.trim().isEmpty() ? new String[0] : field.trim().split("\\s*,\\s*");
    }

    private long groupId(String title) {
        try (Cursor cursor = helper.getReadableDatabase().query("groups", new String[]{"_id"}, "title = ?",
                new String[]{title}, null, null, null)) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        return ContentUris.parseId(insert(ContactsContract.Groups.CONTENT_URI, group));
    }

    private void addData(long contactId, String mimeType, String data1, String data2, String data3, byte[] data15) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put(ContactsContract.Data.DATA1, data1);
        row.put(ContactsContract.Data.DATA2, data2);
        row.put(ContactsContract.Data.DATA3, data3);
        row.put(ContactsContract.Data.DATA15, data15);
        insert(ContactsContract.Data.CONTENT_URI, row);
    }
}
