/*
 * Holds one style record (id, name and priority, all as strings), filled either from a JSON object
 * or from rows of the table named StyleDBean. The public static dumpFromDb gets a cursor from the
 * private overload, reads each row into a new bean through the inherited syncRead, and closes the
 * cursor in a finally block. Beans compare equal by STYLE_ID alone, which is also what getKey
 * returns.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.helper.StyleHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleDBean extends DatabaseBean {
    /**
     * setStyle fills these public String fields by reflection, so each name must match a JSON key
     * exactly; a field keeps its empty default when its key is absent.
     */
    public String STYLE_ID = "";
    public String STYLE_NAME = "";
    public String PRIORITY = "";

    public StyleDBean(Context c) throws UnsupportedTypeException, DatabaseUnavailableException {
        super(c, StyleDBean.class, StyleHelper.getInstance(c));
    }

    public void setStyle(JSONObject json) {
        // getFields also returns public fields inherited from DatabaseBean; any that is not a
        // String makes set throw IllegalArgumentException, which is caught and skipped.
        Field[] fields = StyleDBean.class.getFields();
        for (Field f : fields) {
            try {
                // getString coerces non-string values, so {"PRIORITY":3} stores "3"; a missing key
                // throws JSONException and leaves that field as it was.
                f.set(this, json.getString(f.getName()));
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (JSONException e) {

            }
        }
    }

    public String getKey() {
        return STYLE_ID;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StyleDBean)) {
            return false;
        }

        StyleDBean dbean = (StyleDBean) obj;
        return getKey().equals(dbean.getKey());
    }

    /**
     * Queries all columns with no grouping while holding the helper's lock; if opening or querying
     * throws, the trace is printed and null comes back.
     */
    private static Cursor dumpFromDb(Context c, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor cursor = null;
        try {
            Helper helper = StyleHelper.getInstance(c);
            synchronized (helper) {
                SQLiteDatabase db = helper.getReadableDatabase();
                cursor = db.query(StyleDBean.class.getSimpleName(), null, selection, selectionArgs,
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

    public static List<StyleDBean> dumpFromDb(Context c) {
        List<StyleDBean> dbeans = new ArrayList<StyleDBean>();

        Cursor cursor = null;
        try {
            cursor = dumpFromDb(c, null, null, null);
            if (cursor != null) {
                // On an empty table getCount is 0 and the loop never runs, giving an empty list;
                // an exception partway returns the beans read so far.
                cursor.moveToFirst();
                for (int j = 0; j < cursor.getCount(); ++j) {
                    StyleDBean sbean = new StyleDBean(c);
                    sbean.syncRead(cursor, false);
                    dbeans.add(sbean);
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
