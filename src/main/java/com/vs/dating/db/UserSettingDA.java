/*
 * Saves and reads single name/value settings in the settings table that DBHelper creates. Deleting
 * before inserting keeps at most one row per name, and getSetting returns an empty string when no
 * row matches.
 */
package com.vs.dating.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserSettingDA extends DBHelper{
	
	public UserSettingDA(Context context) {
		super(context);
	}

	public boolean saveSetting(String name,String value){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Delete from " + SETTINGS_TABLE + " where " + 
					SETTINGS_FIELD_NAME +"=?";
		// String.valueOf turns a null name into the literal text "null", so null is stored and
		// matched under that key.
		db.execSQL(sql, new Object[] { String.valueOf(name) });

		sql= "insert into " + SETTINGS_TABLE + " ( " +
				SETTINGS_FIELD_NAME +", " +
				SETTINGS_FIELD_VALUE +
				" ) " +
				"VALUES ( ? , ? )";
		
		// A null value is stored as the text "null" for the same reason.
		db.execSQL(sql, new Object[] { String.valueOf(name), String.valueOf(value) });
		return true;
	}
	
	public String getSetting(String name){
		SQLiteDatabase sqlDB = this.getReadableDatabase();
		String sql = "select " + SETTINGS_FIELD_VALUE +" from "+SETTINGS_TABLE+
						" where " + SETTINGS_FIELD_NAME + "=?"; 
		Cursor cursor = sqlDB.rawQuery(sql, new String[] { String.valueOf(name) });
		String st = "";
		if (cursor.moveToFirst()) {
			st = cursor.getString(0);
		}
		
		cursor.close();
		sqlDB.close();
		
		return st;
	}
	
	

}
