/*
 * Creates and upgrades the SQLite database for one bean class: the database and its table are both
 * named after the class's simple name. Each public field of a supported type becomes a column
 * beside an autoincrement _id key.
 */
package com.weldevan.component.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Helper extends SQLiteOpenHelper {
	/**
	 * Maps field type simple names to the column type words used in CREATE TABLE; booleans are
	 * declared STRING.
	 */
	static Map<String, String> mSupportedTypeMap = new HashMap<String, String>();
	
	static {
		mSupportedTypeMap.put("String", "STRING");
		mSupportedTypeMap.put("Integer", "INTEGER");
		mSupportedTypeMap.put("int", "INTEGER");
		mSupportedTypeMap.put("Boolean", "STRING");
		mSupportedTypeMap.put("boolean", "STRING");
		mSupportedTypeMap.put("float", "FLOAT");
		mSupportedTypeMap.put("Float", "FLOAT");
		mSupportedTypeMap.put("Double", "DOUBLE");
		mSupportedTypeMap.put("double", "DOUBLE");
		mSupportedTypeMap.put("Long", "LONG");
		mSupportedTypeMap.put("long", "LONG");
	}

	Class<?> mInputClass;
	
	public Helper(Context context, Class<?> inClass, int version) {
		super(context, inClass.getSimpleName(), null, version);
		mInputClass = inClass;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder fieldsStr = new StringBuilder();
		
		for (Field field : mInputClass.getFields()) {
			final String name = field.getName();
			final String typeSimpleName = field.getType().getSimpleName();
			final String dbType = mSupportedTypeMap.get(typeSimpleName);
			
			// Fields named _id, and fields of unmapped types, get no column, since _id is always
			// added as the primary key. A class Note with public String title and int count gives
			// "CREATE TABLE IF NOT EXISTS Note (_id INTEGER primary key autoincrement, title
			// STRING, count INTEGER);".
			if (!name.equals("_id")
				&& dbType != null) {
				if (fieldsStr.length() != 0) {
					fieldsStr.append(", ");
				}
				fieldsStr.append(field.getName() + " " + dbType); 
			}
		}
		
		final String sqlString = "CREATE TABLE IF NOT EXISTS " + mInputClass.getSimpleName() + " (_id INTEGER primary key autoincrement, " + fieldsStr.toString() + ");";

		db.execSQL(sqlString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version increase drops the table with all its rows and recreates it from the current
		// fields.
		final String sqlString = "DROP TABLE IF EXISTS " + mInputClass.getSimpleName() + ";";

		db.execSQL(sqlString);
		onCreate(db);
	}
}
