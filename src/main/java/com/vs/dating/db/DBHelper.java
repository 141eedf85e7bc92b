/*
 * Opens the app's SQLite database through SQLiteOpenHelper and, on first creation, builds only a
 * name/value settings table. It also reports whether the stored profile-refresh time is old enough
 * to refresh again. Its table and column name constants are shared with subclasses that read and
 * write rows in the same settings table. isMyProfileOld expects the last_profile_refresh row to
 * hold epoch milliseconds, and it closes the connection it opened.
 */
package com.vs.dating.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {

	public static final String LAST_PROFILE_REFRESH = "last_profile_refresh";
	public static final String PROFILE_REFRESH_INTERVAL = "profile_refresh_interval";
	public static final String DATABASE_NAME = "VietLove";
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on existing
	 * databases instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 3;
	public static final String SETTINGS_TABLE = "settings";
	public static final String PROFILE_TABLE = "profile";
	public static final String EMAIL_TABLE = "email";
	public static final String MY_PROFILE_TABLE = "my_profile";
	public static final String SETTINGS_FIELD_NAME = "name";
	public static final String SETTINGS_FIELD_VALUE = "value";
	private static final String PROFILE_FIELD_ID = "id";
	private static final String PROFILE_FIELD_AGE = "age";
	private static final String PROFILE_FIELD_NAME = "name";
	private static final String PROFILE_FIELD_GENDER = "gender";
	private static final String PROFILE_FIELD_PLACE = "place";
	private static final String PROFILE_FIELD_PICTURE = "picture";
	private static final String PROFILE_FIELD_DATE = "date";
	private static final String PROFILE_FIELD_VIEW = "view";
	private static final String EMAIL_FIELD_ID = "id";
	private static final String EMAIL_FIELD_SENDER = "sender";
	private static final String EMAIL_FIELD_TITLE = "title";
	private static final String EMAIL_FIELD_CONTENT = "content";
	private static final String EMAIL_FIELD_DATE = "date";
	private static final String MY_PROFILE_FIELD_ID = "id";
	private static final String MY_PROFILE_FIELD_EMAIL = "email";
	private static final String MY_PROFILE_FIELD_GENDER = "gender";
	private static final String MY_PROFILE_FIELD_NAME = "name";
	private static final String MY_PROFILE_FIELD_BODY = "body";
	private static final String MY_PROFILE_FIELD_STATUS = "status";
	private static final String MY_PROFILE_FIELD_LOOKINGFOR = "lookingfor";
	private static final String MY_PROFILE_FIELD_AGE = "age";
	private static final String MY_PROFILE_FIELD_EDUCATION = "education";
	private static final String MY_PROFILE_FIELD_JOB = "job";
	private static final String MY_PROFILE_FIELD_HEIGHT = "height";
	private static final String MY_PROFILE_FIELD_WEIGHT = "weight";
	private static final String MY_PROFILE_FIELD_RELIGION = "religion";
	private static final String MY_PROFILE_FIELD_SMOKER = "smoker";
	private static final String MY_PROFILE_FIELD_DRINK = "drink";
	private static final String MY_PROFILE_FIELD_HOBBIES = "hobbies";
	private static final String MY_PROFILE_FIELD_COUNTRY = "country";
	private static final String MY_PROFILE_FIELD_STATE = "state";
	private static final String MY_PROFILE_FIELD_CITY = "city";
	private static final String MY_PROFILE_FIELD_ZIPCODE = "zipcode";
	private static final String MY_PROFILE_FIELD_TARGET = "target";
	private static final String MY_PROFILE_FIELD_YOURSELF = "yourself";

	Context context;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Creates the settings table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 1 settings
		String sqlSetting = "CREATE TABLE IF NOT EXISTS settings (_id integer primary key, "
				+ "name text, value text)";
		// IF NOT EXISTS makes the statement a no-op when the table is already there; only the
		// settings table is created here, though other table names are declared above.
		db.execSQL(sqlSetting);
	}

	/**
	 * Empty body, so a version change leaves existing tables and rows exactly as they were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// check if 3 days I have not refresh my profile
	public boolean isMyProfileOld() {
		// Starts as true so that a missing last_profile_refresh row counts as old and leads to a
		// refresh.
		boolean result = true;
		SQLiteDatabase sqlDB = this.getReadableDatabase();

		String query = "select * from " + SETTINGS_TABLE
				+ " where name = ?";
		Cursor c = sqlDB.rawQuery(query,
				new String[] { DBHelper.LAST_PROFILE_REFRESH } );
		if (c.moveToFirst()) {
			// The value column is declared text; getLong reads the stored millisecond timestamp
			// from it as a number.
			long lastDate = c.getLong(c.getColumnIndex(SETTINGS_FIELD_VALUE));
			long currentDate = new Date().getTime();
			long delta = currentDate - lastDate;
			Log.i("isMyProfileOld","delta = " + delta);
			// Integer division truncates to whole days: a delta of 345,600,000 ms is 4 days and
			// counts as old, while 3 days 23 hours becomes 3, so a refresh is due only after four
			// full days.
			delta /= 1000;
			delta = delta/60/60/24;
			if (delta > 3){
				//if old, then need to refresh
				result = true;
			}else{
				result = false;
			}
		}
		c.close();
		// Closes the helper's shared connection; the next getReadableDatabase or
		// getWritableDatabase call reopens it.
		sqlDB.close();
		return result;
	}

	/**
	 * Runs the raw statement with no bind arguments on the writable database and leaves the
	 * connection open.
	 */
	public void execSQL(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);

	}
}
