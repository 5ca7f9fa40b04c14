/*
 * Maps the public fields of a bean class onto rows of a SQLite table named after that class's
 * simple name, moving values through reflection in both directions. The constructor checks that
 * every public field has a supported type and opens the database through the given helper. read,
 * init, write and delete then run on a per-class thread pool, each holding the helper's lock while
 * it touches the database and reporting through the callback. encodeCv turns fields into
 * ContentValues for insert and update, and syncRead copies the current cursor row back into the
 * fields. The protected _id is the row key, with -1 meaning not yet stored.
 */
package com.weldevan.component.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseBean {
	/**
	 * Each class name's pool gets this many threads, so several tasks for one table can be queued
	 * at once, but the lock on mHelper runs tasks that share a helper one at a time.
	 */
	private final static int MAX_DATABASE_THREAD = 10;
	/**
	 * Pools are keyed by simple class name, so classes with the same simple name in different
	 * packages share one pool; access goes through the static synchronized getThreadPool.
	 */
	private static Map<String, Executor> mThreadPools = new HashMap<String, Executor>();

	/**
	 * Row key, where -1 means no row is stored yet, so write inserts instead of updating. It is
	 * protected, so getFields never returns it and it is kept apart from the mapped columns.
	 */
	protected long _id = -1L;
	
	Context mContext;
	Class<?> mInputClass;
	SQLiteDatabase mDb;
	SQLiteOpenHelper mHelper;
	SQLiteQueryBuilder mQb = new SQLiteQueryBuilder();
	
	public DatabaseBean(Context context, Class<?> inClass, Helper helper) throws UnsupportedTypeException, DatabaseUnavailableException {
		mInputClass = inClass;
		mHelper = helper;

		// check is supported type
		for (Field field : mInputClass.getFields()) {
			final String typeName = field.getType().getSimpleName();
			
			if (!typeName.equals("String")
				&& !typeName.equals("Integer")
				&& !typeName.equals("int")
				&& !typeName.equals("Boolean")
				&& !typeName.equals("boolean")
				&& !typeName.equals("Float")
				&& !typeName.equals("float")
				&& !typeName.equals("Double")
				&& !typeName.equals("double")
				&& !typeName.equals("Long")
				&& !typeName.equals("long")
			) {
				throw new UnsupportedTypeException();
			}
		}
		
		// setting main variable
		mContext = context.getApplicationContext();
		// The table name is the simple class name, matching the table Helper creates.
		mQb.setTables(inClass.getSimpleName());
		
		// fall back to a readable database if a writable one can't be opened
		if (mDb == null) {
			try {
				mDb = mHelper.getWritableDatabase();
			} catch (Exception e) {
				try {
					mDb = mHelper.getReadableDatabase();
					e.printStackTrace();
				} catch (Exception e1) {
					throw new DatabaseUnavailableException();
				}
			}
		}
	}
	
	/**
	 * Creates one fixed pool per simple class name on first use and reuses it afterwards; being
	 * static synchronized, two first calls for the same name cannot create two pools.
	 */
	protected static synchronized Executor getThreadPool(Class<?> inClass) {
		Executor exe;
		String className = inClass.getSimpleName();
		
		if (mThreadPools.containsKey(className)) {
			exe = mThreadPools.get(className);
		} else {
			exe = Executors.newFixedThreadPool(MAX_DATABASE_THREAD);
			mThreadPools.put(className, exe);
		}
		
		return exe;
	} 
	
	public void delete(final IDatabaseCallback callback) {
		getThreadPool(mInputClass).execute(new Runnable() {

			@Override
			public void run() {
				synchronized (mHelper) {
					int rtn = 0;
					
					try {
						// Deletes the row with the current _id, so "_id = 5" for row 5; rtn stays
						// 0 if the delete throws, and _id itself is left unchanged.
						rtn = mDb.delete(mQb.getTables(), "_id = " + DatabaseBean.this._id, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (callback != null) {
						callback.onDelete(rtn);
					}
				}
			}
		});
	}
	
	public boolean syncRead(Cursor c) {
		return syncRead(c, true);
	}
	
	/**
	 * Expects the cursor to be positioned on a row already; it reads _id and then each public
	 * field from the column of the same name, picking the getter by the field's type name. A field
	 * that can't be set is printed and skipped without failing the read. With doClose set, the
	 * cursor is closed whether or not the read succeeded.
	 */
	public boolean syncRead(Cursor c, boolean doClose) {
		boolean isSuccess = false;
		
		if (c != null) {
			final Field[] fields = mInputClass.getFields();
			
			try {
				// _id is read first, so a cursor with no current row throws here before any field
				// changes, and the method returns false.
				_id = c.getLong(c.getColumnIndex("_id"));
				
				for (Field field : fields) {
					final int index = c.getColumnIndex(field.getName());
					final String typeName = field.getType().getSimpleName();
					
					try {
						if (typeName.equals("String")) {
							field.set(this, c.getString(index));
						}
						else if (typeName.equals("Integer")) {
							field.set(this, c.getInt(index));
						}
						else if (typeName.equals("int")) {
							field.set(this, c.getInt(index));
						}
						else if (typeName.equals("Float")) {
							field.set(this, c.getFloat(index));
						}
						else if (typeName.equals("float")) {
							field.set(this, c.getFloat(index));
						}
						else if (typeName.equals("Double")) {
							field.set(this, c.getDouble(index));
						}
						else if (typeName.equals("double")) {
							field.set(this, c.getDouble(index));
						}
						else if (typeName.equals("Boolean")) {
							// Booleans are stored as integer 1 or 0; any nonzero value reads as true,
							// and null gives false.
							field.set(this, c.getInt(index) != 0);
						}
						else if (typeName.equals("boolean")) {
							field.set(this, c.getInt(index) != 0);
						}
						else if (typeName.equals("Long")) {
							field.set(this, c.getLong(index));
						}
						else if (typeName.equals("long")) {
							field.set(this, c.getLong(index));
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				isSuccess = true;
			} catch (CursorIndexOutOfBoundsException e) {
				// ignore this exception
			}
			finally {
				try {
					if (doClose && (c != null) && !c.isClosed()) {
						c.close();
					}
				} catch (Exception e2) {
				}
			}
		}
		return isSuccess;
	}
	
	/**
	 * Runs syncRead on the pool under the helper lock; the cursor is closed once it has been read.
	 */
	public void read(final Cursor c, final IDatabaseCallback callback) {
		getThreadPool(mInputClass).execute(new Runnable() {

			@Override
			public void run() {
				synchronized (mHelper) {
					boolean isSuccess = syncRead(c);
					
					if (callback != null) {
						callback.onRead(isSuccess);
					}
				}
			}
		});
	}
	
	public void read(final IDatabaseCallback callback) {
		getThreadPool(mInputClass).execute(new Runnable() {

			@Override
			public void run() {
				synchronized (mHelper) {
					boolean isSuccess = false;
					
					// A bean with no stored row skips the query and reports false.
					if (_id != -1) {
						Cursor c = null;
						
						try {
							c = mQb.query(mDb, null, "_id = " + _id, null, null, null, null);
							
							if (c != null) {
								c.moveToFirst();
								isSuccess = syncRead(c);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							try {
								// On success syncRead has already closed the cursor; this close
								// covers a query that threw, and a null c raises an exception that
								// is caught here.
								c.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					if (callback != null) {
						callback.onRead(isSuccess);
					}
				}
			}
		});
	}
	
	/**
	 * Same insert-or-update as write, but on the caller's thread and without the helper lock; it
	 * returns the new row id after an insert, or the number of updated rows after an update.
	 */
	protected long writeSync() {
		long rtn = -1;
		
		if (_id == -1) {
			_id = mDb.insert(mQb.getTables(), "", encodeCv());
			
			rtn = _id;
		} else {
			rtn = mDb.update(mQb.getTables(), encodeCv(), "_id = " + _id, null);
		}
		
		return rtn;
	}
	
	public void write(final IDatabaseCallback callback) {
		getThreadPool(mInputClass).execute(new Runnable() {
			
			@Override
			public void run() {
				// rtn carries the new row id and rowCount the updated row count, and the other one
				// stays -1: a first write that inserts row 7 reports onWrite(7, -1), and a later
				// update of it reports onWrite(-1, 1).
				long rtn = -1;
				long rowCount = -1;
				
				synchronized (mHelper) {
					if (_id == -1) {
						// SQLiteDatabase.insert returns -1 on failure, so _id then stays -1 and
						// the next write tries the insert again.
						_id = mDb.insert(mQb.getTables(), "", encodeCv());
						rtn = _id;
					} else {
						rowCount = mDb.update(mQb.getTables(), encodeCv(), "_id = " + _id, null);
					}
				}
				
				// The callback runs after the lock has been released.
				if (callback != null) {
					callback.onWrite(rtn, (int) rowCount);
				}
			}
		});
	}
	
	/**
	 * Loads the first row matching condition and args into this bean, for example condition "name
	 * = ?" with args {"a"}; no match, or a query that throws, gives onRead(false).
	 */
	public void init(final String condition, final String[] args, final IDatabaseCallback callback) {
		getThreadPool(mInputClass).execute(new Runnable() {

			@Override
			public void run() {
				synchronized (mHelper) {
					boolean isSuccess = false;
					
					Cursor c = null;
					
					try {
						c = mDb.query(mQb.getTables(), null, condition, args, null, null, null);
						c.moveToFirst();
						isSuccess = syncRead(c);
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (c != null) {
							c.close();
						}
					}
					
					if (callback != null) {
						callback.onRead(isSuccess);
					}
				}
			}
		});
	}
	
	public void set(JSONObject json) {
		// Uses the runtime class's public fields and sets each from the string stored under its
		// name in json. Missing keys and fields that can't take a String are skipped silently, so
		// only String fields change.
		for (Field field : this.getClass().getFields()) {
			try {
				field.set(this, json.getString(field.getName()));
			} catch (JSONException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
	}
	
	/**
	 * Copies each public field from inObj where it differs from the same field in defaultObj,
	 * which treats defaultObj's values as unset. Returns true if any field was copied; if the
	 * class names differ, nothing changes and false is returned.
	 */
	public boolean mergeFrom(DatabaseBean inObj, Object defaultObj) {
		boolean rtn = false;
		
		if (inObj.getClass().getName().equals(this.getClass().getName())) {
			for (Field field : this.getClass().getFields()) {
				try {
					if (!field.get(inObj).equals(field.get(defaultObj))) {
						rtn = true;
						
						field.set(this, field.get(inObj));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
			// Takes inObj's row key only when this bean has none, so a bean that is already stored
			// keeps its own row.
			if (_id == -1) {
				_id = inObj._id;
			}
		}
		
		return rtn;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	@Override
	public int hashCode() {
		// Concatenates the string form of every public field, with null as "null": title "a" and
		// count 3 give "a3". _id is left out, so beans with equal fields hash the same whatever
		// their rows.
		StringBuilder sb = new StringBuilder();
		
		for (Field field : mInputClass.getFields()) {
			try {
				sb.append(field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString().hashCode();
	}
	
	/**
	 * Copies every public field into to when the simple class names match; to._id is reset to -1
	 * so that writing to stores it as a new row.
	 */
	public void clone(DatabaseBean to) {
		if (mInputClass.getSimpleName().equals(to.getClass().getSimpleName())) {
			for (Field field : mInputClass.getFields()) {
				try {
					field.set(to, field.get(this));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
			to._id = -1;
		}
	}
	
	public void print() {
		for (Field field : mInputClass.getFields()) {
			try {
				Log.v(mInputClass.getName(), field.getName() + ": " + String.valueOf(field.get(this)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the insert or update values keyed by field name, using the boxed or primitive getter
	 * that matches the type. _id is never included because getFields skips it, so the database
	 * assigns new keys.
	 */
	private ContentValues encodeCv() {
		ContentValues rtn = new ContentValues();
		
		for (Field field : mInputClass.getFields()) {
			final String typeName = field.getType().getSimpleName();
			
			try {
				if (typeName.equals("String")) {
					rtn.put(field.getName(), (String) field.get(this));
				}
				else if (typeName.equals("Integer")) {
					rtn.put(field.getName(), (Integer) field.get(this));
				}
				else if (typeName.equals("int")) {
					rtn.put(field.getName(), field.getInt(this));
				}
				else if (typeName.equals("Float")) {
					rtn.put(field.getName(), (Float) field.get(this));
				}
				else if (typeName.equals("float")) {
					rtn.put(field.getName(), field.getFloat(this));
				}
				else if (typeName.equals("Double")) {
					rtn.put(field.getName(), (Double) field.get(this));
				}
				else if (typeName.equals("double")) {
					rtn.put(field.getName(), field.getDouble(this));
				}
				else if (typeName.equals("Boolean")) {
					rtn.put(field.getName(), (Boolean) field.get(this));
				}
				else if (typeName.equals("boolean")) {
					rtn.put(field.getName(), field.getBoolean(this));
				}
				else if (typeName.equals("Long")) {
					rtn.put(field.getName(), (Long) field.get(this));
				}
				else if (typeName.equals("long")) {
					rtn.put(field.getName(), field.getLong(this));
				}
			} catch (IllegalAccessException e) {
			}
		}
		
		return rtn;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	
		mContext = null;
		
		for (Field field : mInputClass.getFields()) {
			field.set(this, null);
		}
	}
}
