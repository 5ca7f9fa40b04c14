/*
 * Holds one type record (id, name and priority, all as strings), filled either from a JSON object
 * or from rows of the table named TypeDBean. The public static dumpFromDb obtains a cursor from
 * the private overload, turns each row into a new bean with the inherited syncRead, and closes the
 * cursor in a finally block. getKey and equals both rest on TYPE_ID only.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.helper.TypeHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeDBean extends DatabaseBean {
    /**
     * setType matches these public field names against JSON keys one by one; a field whose key is
     * missing keeps its empty-string default.
     */
    public String TYPE_ID = "";
    public String TYPE_NAME = "";
    public String PRIORITY = "";

    public TypeDBean(Context c) throws UnsupportedTypeException, DatabaseUnavailableException {
        super(c, TypeDBean.class, TypeHelper.getInstance(c));
    }

    public String getKey() {

        return TYPE_ID;
    }

    public void setType(JSONObject json) {
        // The array includes public fields inherited from DatabaseBean, so non-String ones raise
        // IllegalArgumentException on set, and that is swallowed.
        Field[] fields = TypeDBean.class.getFields();
        for (Field f : fields) {
            try {
                // A key absent from the JSON throws JSONException, which is ignored, so a partial
                // object updates only the fields it names.
                f.set(this, json.getString(f.getName()));
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (JSONException e) {

            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeDBean)) {

            return false;
        }

        TypeDBean dbean = (TypeDBean) obj;
        return getKey().equals(dbean.getKey());
    }

    /**
     * Synchronizing on the shared TypeHelper instance serializes opening and querying with other
     * users of that helper; a null orderBy leaves row order to SQLite.
     */
    private static Cursor dumpFromDb(Context c, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor cursor = null;
        try {
            Helper helper = TypeHelper.getInstance(c);
            synchronized (helper) {
                SQLiteDatabase db = helper.getReadableDatabase();
                cursor = db.query(TypeDBean.class.getSimpleName(), null, selection, selectionArgs,
                        null, null, orderBy);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e1) {
                    return cursor;
                }
                cursor = null;
            }
        }

        return cursor;
    }

    public static List<TypeDBean> dumpFromDb(Context c) {
        List<TypeDBean> dbeans = new ArrayList<TypeDBean>();

        Cursor cursor = null;
        try {
            cursor = dumpFromDb(c, null, null, null);
            if (cursor != null) {
                // The loop runs getCount times from the first row, so zero rows yield an empty
                // list, not an error.
                cursor.moveToFirst();
                for (int j = 0; j < cursor.getCount(); ++j) {
                    TypeDBean tbean = new TypeDBean(c);
                    tbean.syncRead(cursor, false);
                    dbeans.add(tbean);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e1) {
                }
            }
        }

        return dbeans;
    }
}
