/*
 * Holds one shared status entry (share target and title, time, poster's username, nickname and
 * picture URL, privacy flags and ACCOUNT), filled from JSON by reflection, from rows of the
 * UserStatusDBean table, or through its setters. dumpFromDbByAccount reads the rows for an account
 * newest-first and stamps each with the caller's account. username names the poster's icon file
 * and is the resource signature, while userPicUrl is the download URL; downloadIcon passes the
 * bean to the EventManager as a DownloadImageEvent. getKey returns shareTime, so entries are keyed
 * by time, not by id.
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
import com.weldevan.hamimusic.database.helper.UserStatusHelper;
import com.weldevan.hamimusic.event.DownloadImageEvent;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusDBean extends DatabaseBean implements IResourceBean{
    public String shareSNS = "";

    public String shareTarget = "";

    public String shareId = "";

    public String albumId = "";

    public String shareTitle = "";

    public String shareTime = "";

    public String username = "";

    public String nickname = "";

    public String userPicUrl = "";

    public String message = "";

    public String PUBLIC = "";

    public String isPublicPic = "";

    public String ACCOUNT = "";

    public String picVersion = "";
    
    public String statusType = "";

    /**
     * Not public, so setShare's reflection leaves it alone; only downloadIcon uses it.
     */
    private Context mContext;

    public UserStatusDBean(Context c) throws UnsupportedTypeException, DatabaseUnavailableException {
        super(c, UserStatusDBean.class, UserStatusHelper.getInstance(c));
        mContext = c;
    }

    public void setShare(JSONObject json) {
        // Every public String field, including PUBLIC and statusType, is looked up by its exact
        // name; a missing key is silently skipped and keeps the old value.
        Field[] fields = UserStatusDBean.class.getFields();
        for (Field f : fields) {
            try {
                f.set(this, json.getString(f.getName()));
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Without an explicit order, rows come back sorted by shareTime descending, so callers get the
     * newest status first.
     */
    private static Cursor dumpFromDb(Context c, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = null;
        try {
            Helper helper = UserStatusHelper.getInstance(c);
            String order = orderBy;
            if (order == null || order == "") {
                order = "shareTime desc";
            }
            synchronized (helper) {
                SQLiteDatabase db = helper.getReadableDatabase();
                // The lock on the shared helper keeps the open and query from overlapping with
                // other code synchronized on it.
                cursor = db.query(UserStatusDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, order);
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

    public static List<UserStatusDBean> dumpFromDbByAccount(Context c, String account) {
        List<UserStatusDBean> dbeans = new ArrayList<UserStatusDBean>();
        Cursor cursor = null;
        try {
            // The selection names the column in lowercase; SQLite column names ignore case, so
            // this matches the ACCOUNT field's column.
            cursor = dumpFromDb(c, "account = ?", new String[] {
                account
            }, null);

            if (cursor != null) {
                cursor.moveToFirst();
                for (int j = 0; j < cursor.getCount(); ++j) {
                    UserStatusDBean ubean = new UserStatusDBean(c);
                    ubean.syncRead(cursor, false);
                    
                    // For "trial" every row is skipped, so the list is always empty.
                    if (account.equals("trial")) {
                    } else {
                        // Each kept row gets the caller's account string, whatever form was
                        // stored.
                        ubean.ACCOUNT = account;
                        // Example: username "912345678" and logged-in account "0912345678" match,
                        // so username becomes "0912345678"; that also changes getIconFile, getPath
                        // and getSignature, which are built from username.
                        if (("0" + ubean.username).equals(HamiMusic.getAccount(c))) {
                            ubean.setShareUserName(HamiMusic.getAccount(c));
                        }
                        dbeans.add(ubean);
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

    public File getIconFile() {
        // The icon is named after username, not ACCOUNT, so one poster's picture serves all of
        // their statuses.
        return new File(HamiMusic.getIconPath(), "/" + username + ".png");
    }

    public boolean isIconExists() {
        return getIconFile().exists();
    }

    public String getKey() {
        // Two statuses with the same shareTime string share a key.
        return shareTime;
    }

    public void setShareSNS(String sharesns) {
        this.shareSNS = sharesns;
    }
    
    public void setShareTarget(String sharetarget) {
        this.shareTarget = sharetarget;
    }
    
    public void setShareId(String shareid) {
        this.shareId = shareid;
    }
    
    public void setShareTitle(String sharetitle) {
        this.shareTitle = sharetitle;
    }
    
    public void setShareTime(String sharetime) {
        this.shareTime = sharetime;
    }
    
    public void setShareNickName(String nickname) {
        this.nickname = nickname;
    }
    
    /**
     * Changing username also moves the icon path and signature used by downloadIcon.
     */
    public void setShareUserName(String username) {
        this.username = username;
    }
    
    public void setUserPicUrl(String userpicurl) {
        this.userPicUrl = userpicurl;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setPrivacy(String priv) {
        this.PUBLIC = priv;
    }
    
    public void setIsPicPublic(String ispicpublic) {
        this.isPublicPic = ispicpublic;
    }
    
    public void setAlbumId(String albumid) {
        this.albumId = albumid;
    }
    
    public void setPicVersion(String picversion) {
        this.picVersion = picversion;
    }
    
    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }
    
    /**
     * The event takes this bean as its resource, so getUrl (userPicUrl) and getPath (username.png)
     * decide what is fetched and where it goes.
     */
    public void downloadIcon() {
        DownloadImageEvent evt = DownloadImageEvent.getInstance(this, mContext);
        EventManager.getInstance().execute(evt);
    }

    /**
     * All scale and sample-size getters return 0; no sizes are supplied for this icon.
     */
    @Override
    public int getInSampleSize() {
        return 0;
    }

    @Override
    public int getPadInSampleSize() {
        return 0;
    }

    @Override
    public int getPadScaleHeight() {
        return 0;
    }

    @Override
    public int getPadScaleWidth() {
        return 0;
    }

    @Override
    public String getPath() {
        return HamiMusic.getIconPath() + "/" + username + ".png";
    }

    @Override
    public int getScaleHeight() {
        return 0;
    }

    @Override
    public int getScaleWidth() {
        return 0;
    }

    @Override
    public String getSignature() {
        return username;
    }

    @Override
    public int getSmallInSampleSize() {
        return 0;
    }

    @Override
    public int getSmallScaleHeight() {
        return 0;
    }

    @Override
    public int getSmallScaleWidth() {
        return 0;
    }

    @Override
    public String getUrl() {
        return userPicUrl;
    }
}
