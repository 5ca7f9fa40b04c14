/*
 * Stores one singer's profile as a row in the SingerDBean table, keyed by SINGER_ID, and provides
 * the singer's photo as an image resource. Profile fields are filled from a JSON feed response by
 * setSinger or from the database through the inherited init and syncRead. queryDetailFromFeed
 * starts the SingerInfoEvent that fetches that feed. Singer photos are stored as files named from
 * the ID under a hidden folder on external storage. Every image sample-size and scale method
 * returns 0.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.hamimusic.database.helper.SingerHelper;
import com.weldevan.hamimusic.event.SingerInfoEvent;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingerDBean extends DatabaseBean implements IResourceBean
{
    public String SINGER_ID = "";     // 歌手ID
    public String SINGER_NAME = "";   // 歌手名稱
    public String SUPPLIER_ID = "";   // 供應商ID
    public String ARTISTTYPE_ID = ""; // 歌手種類

    public String IMG1 = "";          // 歌手的照片1
    public String IMG2 = "";          // 歌手的照片2
    public String FACEBOOK = "";
    public String TWITTER = "";
    public String PLURK = "";
    public String RSS = "";
    public String SNS = "";

    public String STATUS = "";

    public SingerDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException
    {
        super(context, SingerDBean.class, SingerHelper.getInstance(context));
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public String getKey()
    {
        return SINGER_ID;
    }

    /**
     * Creates the hidden ".hamimusic" folder under external storage if needed, then returns its
     * path with a trailing slash.
     */
    private static final  String getRootPath()
    {
        File rootFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hamimusic/");
        if (!rootFile.exists())
        {
            rootFile.mkdirs();
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hamimusic/";
    }

    /**
     * Returns the "singer" folder inside the root folder and creates it on demand. Every
     * image-file lookup below goes through here, so each call may touch the file system.
     */
    private static final String getSingerImgPath()
    {
        File file = new File(getRootPath(), "singer/");
        if (!file.exists())
        {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * 設定歌手資料
     *
     * @param obj JSONObject
     *
     */
    public void setSinger(JSONObject obj)
    {
        try
        {
            JSONArray singerJsonArray = obj.getJSONArray("SINGERS");
            if (singerJsonArray.length() > 0)
            {
                JSONObject singerJsonObj = singerJsonArray.getJSONObject(0);

                // Reflection over public fields matches JSON keys to field names exactly, so a
                // renamed field stops receiving its value without any error.
                Field[] fields = SingerDBean.class.getFields();

                for (Field field : fields)
                {
                    try
                    {
                        field.set(this, singerJsonObj.getString(field.getName()));
                    }
                    catch (IllegalArgumentException ignored) { }
                    catch (IllegalAccessException ignored) { }
                    catch (JSONException ignored) { }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isImg1Exists()
    {
        return getImg1File().exists();
    }

    public boolean isImg2Exists()
    {
        return getImg2File().exists();
    }

    /**
     * Photo files are named by slot and ID, for example "img1_123" for SINGER_ID "123". An empty
     * ID gives just "img1_".
     */
    public File getImg1File()
    {
        return new File(getSingerImgPath(), "img1_" + SINGER_ID);
    }

    public File getImg2File()
    {
        return new File(getSingerImgPath(), "img2_" + SINGER_ID);
    }

    /**
     * 利用歌手ID初始化DBean
     *
     * @param singerId 歌手ID
     * @param callback 初始化結束之後的Callback
     */
    public void initBySingerId(String singerId, IDatabaseCallback callback)
    {
        init("SINGER_ID = ?", new String[]{ singerId }, callback);
    }

    /**
     * 透過SingerInfoEvent 取得歌手FEED資料
     *
     * @param callback 事件結束之後的Callback
     */
    public void queryDetailFromFeed(IEventCallback callback)
    {
        final SingerInfoEvent task = SingerInfoEvent.getInstance(this);
        if (callback != null)
        {
            task.addCallback(callback);
        }

        EventManager.getInstance().execute(task);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SingerDBean)
        {
            SingerDBean singer = (SingerDBean)o;
            return getKey().equals(singer.getKey());
        }

        return false;
    }

    /**
     * Hashes the same key equals compares, so equal singers hash alike, and a null ID hashes to 0.
     */
    @Override
    public int hashCode()
    {
        String key = getKey();
        return key == null ? 0 : key.hashCode();
    }

    /**
     * Reads every column of the SingerDBean table while holding the shared helper's lock. It
     * returns null on failure, and the caller must close the cursor.
     */
    private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy)
    {
        Cursor c = null;

        try
        {
            Helper dbHelper = SingerHelper.getInstance(context);

            synchronized (dbHelper)
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                c = db.query(
                    SingerDBean.class.getSimpleName(),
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
     * Builds one bean per row, in table order. An exception ends the loop with the singers read so
     * far, and the cursor is closed in the finally block.
     */
    public static List<SingerDBean> dumpFromDb(Context context)
    {
        List<SingerDBean> singers = new ArrayList<SingerDBean>();
        Cursor c = null;

        try
        {
            c = dumpFromDb(context, null, null, null);

            if (c != null)
            {
                c.moveToFirst();

                for (int i = 0; i < c.getCount(); i++)
                {
                    SingerDBean singer = new SingerDBean(context);
                    singer.syncRead(c, false);

                    singers.add(singer);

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

        return singers;
    }

    @Override
    public String getSignature() {
        return getKey();
    }

    /**
     * Points to the local file for the first photo, while getUrl returns the IMG1 field value, so
     * the local path and the IMG1 field name the same picture.
     */
    @Override
    public String getPath() {
        return getImg1File().getAbsolutePath();
    }

    @Override
    public String getUrl() {
        return IMG1;
    }

    @Override
    public int getInSampleSize() {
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
    public int getSmallInSampleSize() {
        return 0;
    }

    @Override
    public int getSmallScaleWidth() {
        return 0;
    }

    @Override
    public int getSmallScaleHeight() {
        return 0;
    }

    @Override
    public int getPadInSampleSize() {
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
}
