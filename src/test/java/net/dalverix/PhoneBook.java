/*
 * Provides a contacts provider for tests: install registers Provider under the contacts authority,
 * and add inserts a mobile number through the application's ContentResolver, so the app's queries
 * reach Provider's single phones table. Every insert, update and delete notifies
 * Phone.CONTENT_URI, which is how the app's content observers learn that the phone book changed.
 */
package net.dalverix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Android host's contacts provider: an in-memory table of phone rows with the
 * columns of Phone.CONTENT_URI the app reads. Call {@link #install()} in a test, then
 * {@link #add(String, String)} the rows the device would have; observers are notified as on a device.
 */
public final class PhoneBook {

	private PhoneBook() {
	}

	/** Registers the provider under ContactsContract.AUTHORITY for this test. */
	public static Provider install() {
		return Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with one mobile number; returns its contact id. */
	public static long add(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		// The type column is TEXT, so the mobile type constant is stored as its string.
		values.put(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
		return ContentUris.parseId(uri);
	}

	public static class Provider extends ContentProvider {

		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so each install starts with an empty table
			// and nothing persists between tests.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Phone.CONTACT_ID + " INTEGER, "
					+ Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " TEXT, " + Phone.LABEL + " TEXT, "
					+ Phone.PHONETIC_NAME + " TEXT, " + Phone.SORT_KEY_PRIMARY + " TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// the device's LOCALIZED collation is not in plain SQLite
			String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
			// The table name is fixed, so every URI the resolver routes here, whatever its path,
			// reads the same rows.
			Cursor c = db.query("phones", projection, selection, args, null, null, order);
			// Tying the cursor to the queried URI lets the notifyChange calls below reach
			// observers on it.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The caller's values are copied, so the defaults added below are not written into its
			// ContentValues.
			ContentValues row = new ContentValues(values);
			if (!row.containsKey(Phone.SORT_KEY_PRIMARY)) {
				// Without a sort key, rows sort by display name: inserting "Bob" stores "Bob" as
				// its sort key.
				row.put(Phone.SORT_KEY_PRIMARY, row.getAsString(Phone.DISPLAY_NAME));
			}
			long id = db.insert("phones", null, row);
			if (!row.containsKey(Phone.CONTACT_ID)) {
				// Each contact gets its own contact id equal to its row id, so the first insert on
				// a fresh table has _id 1 and contact id 1.
				db.execSQL("UPDATE phones SET " + Phone.CONTACT_ID + " = _id WHERE _id = ?", new Object[] { id });
			}
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
			// The returned URI carries the contact id, not the row id; add's parseId reads it
			// back, giving 1 for the first row above.
			return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, row.containsKey(Phone.CONTACT_ID) ? row.getAsLong(Phone.CONTACT_ID) : id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			int n = db.update("phones", values, selection, args);
			// Observers are told even when no row matched, since n is not checked.
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int n = db.delete("phones", selection, args);
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
			return n;
		}

		@Override
		public String getType(Uri uri) {
			return Phone.CONTENT_TYPE;
		}
	}
}
