/*
 * Holds one singer status update as a row in the SingerStatusDBean table, keyed by publicTime. Its
 * fields come from a JSON object through setSingerStatus or from stored rows. dumpFromDbByAccount
 * reads the rows for one account, sorted newest first unless another order is given. The singer's
 * icon is stored as "<singerId>.png" under the app's singer icon folder. downloadIcon fetches that
 * icon with the context kept from construction.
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
import com.weldevan.hamimusic.database.helper.SingerStatusHelper;
import com.weldevan.hamimusic.event.DownloadImageEvent;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingerStatusDBean extends DatabaseBean implements IResourceBean
{
    public String shareSNS = "";
    public String singerName = "";
    public String singerId = "";
    public String singerPicUrl = "";
    public String publicTime = "";
    public String message = "";
    public String ACCOUNT = "";

    /**
     * Kept only so downloadIcon can pass a context to the image download event.
     */
    private Context mContext;

    public SingerStatusDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException
    {
        super(context, SingerStatusDBean.class, SingerStatusHelper.getInstance(context));

        mContext    = context;
    }

    /**
     * 設定歌手更新資料
     *
     * @param obj JSONObject
     *
     */
    public void setSingerStatus(JSONObject obj)
    {
        Field[] fields = SingerStatusDBean.class.getFields();

        for (Field field : fields)
        {
            try
            {
                field.set(this, obj.getString(field.getName()));
            }
            catch (IllegalArgumentException ignored) { }
            catch (IllegalAccessException ignored) { }
            catch (JSONException ignored) { }
        }
    }


    private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy)
    {
        Cursor c = null;

        try
        {
            Helper dbHelper = SingerStatusHelper.getInstance(context);

            synchronized (dbHelper)
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // With no order given, rows come back newest first by publicTime, which is text
                // ordering in SQL and not the numeric ordering used by SingerStatusComparator.
                if (orderBy == null || orderBy == "")
                {
                    orderBy = "publicTime desc";
                }

                c = db.query(
                    SingerStatusDBean.class.getSimpleName(),
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy
                );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (c != null)
            {
                try
                {
                    if (!c.isClosed())
                    {
                        c.close();
                    }
                }
                catch (Exception ignored)
                {
                }

                c = null;
            }
        }

        return c;
    }

    /**
     * Returns the statuses stored for one account, or an empty list on failure. The cursor is
     * closed in every case.
     */
    public static List<SingerStatusDBean> dumpFromDbByAccount(Context context, String account)
    {
        List<SingerStatusDBean> singerStatuss = new ArrayList<SingerStatusDBean>();
        Cursor c = null;

        try
        {
            c = dumpFromDb(context, "account = ?", new String[]{ account }, null);

            if (c != null)
            {
                c.moveToFirst();

                for (int i = 0; i < c.getCount(); i++)
                {
                    SingerStatusDBean singerStatus = new SingerStatusDBean(context);
                    singerStatus.syncRead(c, false);

                    // Rows are kept only when the account is not "trial", so a trial account
                    // always gets an empty list. Each kept item's ACCOUNT is set to the requested
                    // value.
                    if (!account.equals("trial"))
                    {
                        singerStatus.ACCOUNT = account;
                        singerStatuss.add(singerStatus);
                    }

                    c.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
            {
                try
                {
                    if (!c.isClosed())
                    {
                        c.close();
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }

        return singerStatuss;
    }

    public File getIconFile()
    {
        // The icon file is "<singerId>.png" in the singer icon folder, for example "42.png", so
        // statuses from the same singer share one file.
        return new File(HamiMusic.getSingerIconPath(), "/" + singerId + ".png");
    }

    public boolean isIconExists()
    {
        return getIconFile().exists();
    }

    /**
     * Status identity is the publish time, so two statuses with the same publicTime share a key.
     */
    public String getKey()
    {
        return publicTime;
    }

    /**
     * Queues an asynchronous download through EventManager and returns at once. Use isIconExists
     * to check for the file afterwards.
     */
    public void downloadIcon()
    {
        final DownloadImageEvent downloadImageEvent = DownloadImageEvent.getInstance(this, mContext);

        EventManager.getInstance().execute(downloadImageEvent);
    }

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
        // Builds the same location as getIconFile as a plain string, so changing one naming rule
        // without the other would point the two at different files.
        return HamiMusic.getSingerIconPath() + "/" + singerId + ".png";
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
        return singerId;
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
        return singerPicUrl;
    }
}
