/*
 * Holds one user profile (photo URL, counters, sync flags, nickname and ACCOUNT), filled from JSON
 * by reflection or from the UserDBean table by account. ACCOUNT ties the pieces together: it is
 * the key, the signature and the icon file name, so getIconFile and getPath give the same file
 * under HamiMusic.getIconPath(). Through IResourceBean the bean describes its own icon download
 * (URL from photo, path from ACCOUNT), and downloadIcon hands itself to the EventManager as a
 * DownloadImageEvent.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.helper.UserHelper;
import com.weldevan.hamimusic.event.DownloadImageEvent;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDBean extends DatabaseBean implements IResourceBean{
    public String photo = "";

    public String countShare = "";

    public String countBuy = "";

    public String countTrial = "";

    public String countLike = "";

    public String countFollow = "";

    public String followSingerID = "";

    public String syncFB = "";

    public String syncPK = "";

    public String syncTW = "";

    public String isPublicPhoto = "";

    public String nickname = "";

    public String pic_version = "";

    public String ACCOUNT = "";

    /**
     * Private, so getFields skips it; it is kept only so downloadIcon can build its event.
     */
    private Context mContext;

    public UserDBean(Context c) throws UnsupportedTypeException, DatabaseUnavailableException {
        super(c, UserDBean.class, UserHelper.getInstance(c));
        mContext = c;
    }

    public void setUser(JSONObject json) {
        // Unlike the other beans, each failure here prints a stack trace, so a JSON object missing
        // several keys logs one trace per missing field.
        Field[] fields = UserDBean.class.getFields();
        for (Field f : fields) {
            try {
                f.set(this, json.getString(f.getName()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public File getIconFile() {
        // Even with the leading slash, java.io.File resolves the child against the icon directory,
        // so account "0912345678" gives "0912345678.png" inside it.
        return new File(HamiMusic.getIconPath(), "/" + ACCOUNT + ".png");
    }

    public boolean isIconExists() {
        return getIconFile().exists();
    }

    public String getKey() {
        return ACCOUNT;
    }

    public void downloadIcon() {
        DownloadImageEvent evt = DownloadImageEvent.getInstance(this, mContext);
        EventManager.getInstance().execute(evt);
    }

    /**
     * Returns a cursor over all columns of the UserDBean table, or null if the open or query
     * throws.
     */
    private static Cursor dumpFromDb(Context c, String selection, String[] selectionArgs,
                                     String orderBy) {
        Cursor cursor = null;
        try {
            Helper helper = UserHelper.getInstance(c);
            synchronized (helper) {
                SQLiteDatabase db = helper.getReadableDatabase();
                cursor = db.query(UserDBean.class.getSimpleName(), null, selection, selectionArgs,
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

    /**
     * Rows are filtered twice: by the SQL selection, then by a Java check that also accepts a
     * stored account lacking a leading zero.
     */
    public static List<UserDBean> dumpFromDbByAccount(Context c, String account) {
        List<UserDBean> dbeans = new ArrayList<UserDBean>();
        Cursor cursor = null;
        try {
            cursor = dumpFromDb(c, "ACCOUNT = ?", new String[] {
                account
            }, null);

            if (cursor != null) {
                cursor.moveToFirst();
                for (int j = 0; j < cursor.getCount(); ++j) {
                    UserDBean ubean = new UserDBean(c);
                    ubean.syncRead(cursor, false);
                    // For the "trial" account no row is ever added, so the result is always an
                    // empty list.
                    if (account.equals("trial")) {
                    } else {
                        // Example: stored "912345678" and account "0912345678" match through the
                        // "0" prefix; ACCOUNT is then overwritten with the caller's form, so
                        // getKey and the icon path use "0912345678".
                        if (ubean.ACCOUNT.equals(account) || (("0" + ubean.ACCOUNT).equals(account))) {

                            ubean.ACCOUNT = account;
                            dbeans.add(ubean);
                        }
                    }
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

    public void setFollowID(String s) {
        this.followSingerID = s;
    }

    public void setFollowCount(String s) {
        this.countFollow = s;
    }

    public void setShareCount(String s) {
        this.countShare = s;
    }

    /**
     * Uses the same ACCOUNT value as getKey, so two beans for one account share a signature and an
     * icon path.
     */
    @Override
    public String getSignature() {
        return ACCOUNT;
    }

    @Override
    public String getPath() {
        return HamiMusic.getIconPath() + "/" + ACCOUNT + ".png";
    }

    @Override
    public String getUrl() {
        return photo;
    }

    /**
     * Every scale and sample-size getter here returns 0, so this bean supplies no sizing figures
     * of its own to image handling.
     */
    @Override
    public int getSmallScaleWidth() {
        return 0;
    }

    @Override
    public int getSmallScaleHeight() {
        return 0;
    }

    @Override
    public int getSmallInSampleSize() {
        return 0;
    }

    @Override
    public int getScaleWidth() {
        return 0;
    }

    @Override
    public int getScaleHeight() {
        return 0;
    }

    @Override
    public int getPadScaleWidth() {
        return 0;
    }

    @Override
    public int getPadScaleHeight() {
        return 0;
    }

    @Override
    public int getInSampleSize() {
        return 0;
    }

    @Override
    public int getPadInSampleSize() {
        return 0;
    }
}
