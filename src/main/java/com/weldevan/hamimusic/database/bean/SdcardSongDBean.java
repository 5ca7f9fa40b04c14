/*
 * Represents one audio file found on the SD card as a row in the SdcardSongDBean table, and
 * supplies its song data and cover image settings to the player and display layers through
 * IResourceBean. The table name is the class's simple name, and all table reads and deletes first
 * lock the shared SdcardSongHelper instance. initAudioFileMetadata fills the song fields from the
 * file's tags, and is skipped once a title or album is already set. getCoverFile looks once for an
 * image beside the song and caches it, and the cover path and sample-size methods depend on it.
 * Identity, the URI, the signature and the file all come from FULLPATH.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.helper.SdcardSongHelper;
import com.weldevan.hamimusic.iface.IResourceBean;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONException;
import org.json.JSONObject;

public class SdcardSongDBean extends MediaBaseDBean implements IResourceBean
{
    // 歌曲資訊
    public String FULLPATH   = "";  // 完整路徑(包含檔名)
    public String SONG_NAME  = "";  // 歌曲名稱
    public String ALBUM_NAME = "";  // 專輯名稱
    public String SINGER_NAME = ""; // 歌手名稱
    public String TRACK_TIME = "";  // 曲長

    public String LANG = "";    // 語系

    // 專輯資訊
    public String TYPE = "";    // 型別
    public String STYLE = "";   // 風格

    /**
     * Cached cover image. It is set only when a search finds an image, so a folder with no image
     * is scanned again on every call.
     */
    private File mCoverFile = null;

    /**
     * 建構子
     *
     * @param context 系統context
     */
    public SdcardSongDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException
    {
        super(context, SdcardSongDBean.class, SdcardSongHelper.getInstance(context));
    }

    /**
     * Two songs are equal when their FULLPATH keys match, whatever the other fields hold.
     */
    public boolean equals(Object o)
    {
        if (o instanceof SdcardSongDBean)
        {
            SdcardSongDBean song = (SdcardSongDBean)o;
            return getKey().equals(song.getKey());
        }

        return false;
    }

    /**
     * 讀取歌曲的meta資料
     */
    public void initAudioFileMetadata()
    {
        // Runs only while both SONG_NAME and ALBUM_NAME are empty, so metadata loaded from the
        // database or set earlier is not overwritten.
        if (SONG_NAME.length() == 0 && ALBUM_NAME.length() == 0)
        {
            File file = new File(FULLPATH);

            // The fallback title is the file name with its extension, for example "track01.mp3"
            // when the file has no TITLE tag.
            String songName = file.getName();
            String albumName = "未知的專輯";
            String singerName = "未知的歌手";
            String trackTime = "00:00";

            AudioFile af   = null;
            Tag       tag  = null;

            // A file that cannot be read or parsed only prints the stack trace, and tag stays
            // null, so every default below is kept.
            try
            {
                af = AudioFileIO.read(file);
                tag = af.getTag();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (tag != null)
            {
                StringBuilder sb = new StringBuilder();

                // 歌曲標題
                if (tag.getFirst(FieldKey.TITLE) != null && tag.getFirst(FieldKey.TITLE).length() > 0)
                {
                    Util.append(tag, FieldKey.TITLE, sb);

                    songName = sb.toString();
                }

                // 歌手名稱
                if (tag.getFirst(FieldKey.ARTIST) != null && tag.getFirst(FieldKey.ARTIST).length() > 0)
                {
                    sb = new StringBuilder();
                    Util.append(tag, FieldKey.ARTIST, sb);

                    singerName = sb.toString();
                }

                // 專輯名稱
                if (tag.getFirst(FieldKey.ALBUM) != null && tag.getFirst(FieldKey.ALBUM).length() > 0)
                {
                    sb = new StringBuilder();
                    Util.append(tag, FieldKey.ALBUM, sb);

                    albumName = sb.toString();
                }

                // 曲長
                if (af != null)
                {
                    sb = new StringBuilder();

                    // jaudiotagger reports track length in whole seconds, so it is multiplied by
                    // 1000 before formatting, for example 215 becomes 215000.
                    trackTime = Util.formatTime(af.getAudioHeader().getTrackLength() * 1000);
                }

                // 語言
                if (tag.getFirst(FieldKey.LANGUAGE) != null && tag.getFirst(FieldKey.LANGUAGE).length() > 0)
                {
                    sb = new StringBuilder();
                    Util.append(tag, FieldKey.LANGUAGE, sb);

                    // LANG and STYLE are set only when their tag holds a value; otherwise they
                    // keep their current values instead of being reset.
                    this.LANG = sb.toString();
                }

                // 風格
                if (tag.getFirst(FieldKey.GENRE) != null && tag.getFirst(FieldKey.GENRE).length() > 0)
                {
                    sb = new StringBuilder();
                    Util.append(tag, FieldKey.GENRE, sb);

                    this.STYLE = sb.toString();
                }
            }

            // 將結果賦值給物件
            this.SONG_NAME = songName;
            this.SINGER_NAME = singerName;
            this.ALBUM_NAME = albumName;
            this.TRACK_TIME = trackTime;
        }
    }

    /**
     * Queries every column of the table named after this class. The caller owns the returned
     * cursor and must close it. On failure it returns null, and the lock on the helper keeps the
     * query from overlapping other blocks that lock the same helper.
     */
    private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy)
    {
        Cursor c = null;

        try
        {
            Helper dbHelper = SdcardSongHelper.getInstance(context);

            synchronized (dbHelper)
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                c = db.query(
                    SdcardSongDBean.class.getSimpleName(),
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
     * Loads every stored song in table order. Each row gets a new bean filled by syncRead. An
     * exception stops the loop and returns the songs read so far, and the cursor is closed in
     * every case.
     */
    public static List<SdcardSongDBean> dumpFromDb(Context context)
    {
        List<SdcardSongDBean> sdcardSongs = new ArrayList<SdcardSongDBean>();
        Cursor c = null;

        try
        {
            c = dumpFromDb(context, null, null, null);

            if (c != null)
            {
                // The cursor must sit on the first row before the loop, because each pass reads
                // the current row and then advances.
                c.moveToFirst();

                for (int i = 0; i < c.getCount(); i++)
                {
                    SdcardSongDBean song = new SdcardSongDBean(context);
                    song.syncRead(c, false);

                    sdcardSongs.add(song);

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

        return sdcardSongs;
    }

    /**
     * 清空資料庫中所有的資料
     *
     * @param context 系統context
     *
     * @return 刪除了幾筆
     */
    public static int clearDb(Context context)
    {
        int rowCount = 0;

        try
        {
            Helper dbHelper = SdcardSongHelper.getInstance(context);

            synchronized (dbHelper)
            {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                rowCount = db.delete(SdcardSongDBean.class.getSimpleName(), null, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowCount;
    }

    public String getKey()
    {
        return FULLPATH;
    }


    /******************************************************
     * 跟音樂播放器相關的介面讓使用者可以獲得該物件的相關資料
     *******************************************************/
    @Override
    public Uri getUri()
    {
        // The URI is parsed straight from the file path, so it carries whatever FULLPATH holds.
        return Uri.parse(FULLPATH);
    }

    @Override
    public boolean isDrm()
    {
        return false;
    }

    @Override
    public boolean isSongExists()
    {
        return getSongFile().exists();
    }

    @Override
    public File getSongFile()
    {
        return new File(FULLPATH);
    }

    @Override
    public String getSongName()
    {
        return SONG_NAME;
    }

    @Override
    public String getAlbumName()
    {
        return ALBUM_NAME;
    }

    @Override
    public String getSingerName()
    {
        return SINGER_NAME;
    }


    /******************************************************
     * 跟顯示層相關的介面讓使用者可以獲得該物件的相關資料
     *******************************************************/
    @Override
    public boolean isSdcardSong()
    {
        return true;
    }

    @Override
    public String getSignature()
    {
        return FULLPATH;
    }

    @Override
    public String getPath()
    {
        File coverFile = getCoverFile();
        if (coverFile != null)
        {
            return coverFile.getAbsolutePath();
        }

        return null;
    }

    private File getCoverFile()
    {
        if (mCoverFile != null)
        {
            return mCoverFile;
        }

        if (FULLPATH == null || FULLPATH.length() <= 0)
        {
            return null;
        }

        File file = new File(FULLPATH);
        if (file == null)
        {
            return null;
        }

        // For a song file the search runs in its parent folder. A FULLPATH that is a folder is
        // searched directly, and a path that does not exist gives no cover.
        if (file.isFile())
        {
            file = file.getParentFile();
        }
        else if (!file.isDirectory())
        {
            file = null;
        }

        if (file != null)
        {
            File[] files = file.listFiles();
            // 目錄無法讀取時 listFiles 會回傳 null
            if (files != null)
            {
                // The first entry ending in jpg or png, in any letter case, wins. listFiles gives
                // no defined order, so with several images the choice is not fixed.
                for (int i = 0; i < files.length; i ++)
                {
                    file = files[i];

                    String filePath = file.getAbsolutePath();
                    // The extension is taken after the last dot of the full path, so "cover.JPG"
                    // matches and a name with no dot is skipped.
                    int idx = filePath.lastIndexOf(".");
                    if (idx != -1)
                    {
                        String nowExt = filePath.substring(idx + 1);
                        if (nowExt.equalsIgnoreCase("jpg") || nowExt.equalsIgnoreCase("png"))
                        {
                            mCoverFile = file;
                            break;
                        }
                    }
                }
            }
        }

        return mCoverFile;
    }

    @Override
    public String getUrl()
    {
        return null;
    }

    @Override
    public int getInSampleSize()
    {
        if (getCoverFile() != null)
        {
            // Roughly one sample step per 100 KB of cover file. For example, 350000 bytes gives 3,
            // while 150000 bytes gives 1 and falls through to 0.
            int inSampleSize = (int)(getCoverFile().length() / 102400);

            if (inSampleSize > 1)
            {
                return inSampleSize;
            }
        }

        return 0;
    }

    @Override
    public int getScaleWidth()
    {
        return 320;
    }

    @Override
    public int getScaleHeight()
    {
        return 320;
    }

    @Override
    public int getSmallInSampleSize()
    {
        if (getCoverFile() != null)
        {
            // Same rule with a 30 KB step for the small image. For example, 100000 bytes gives 3.
            int inSampleSize = (int)(getCoverFile().length() / 30720);

            if (inSampleSize > 1)
            {
                return inSampleSize;
            }
        }

        return 0;
    }

    @Override
    public int getSmallScaleWidth()
    {
        // 38 density-independent pixels converted to pixels and truncated, for example 76 at
        // density 2.0.
        return (int)(38 * HamiMusic.DISPLAY_METRICS.density);
    }

    @Override
    public int getSmallScaleHeight()
    {
        return (int)(38 * HamiMusic.DISPLAY_METRICS.density);
    }

    @Override
    public int getPadInSampleSize() {
        return 3;
    }

    @Override
    public int getPadScaleWidth() {
        return (int)(320 * HamiMusic.DISPLAY_METRICS.density);
    }

    @Override
    public int getPadScaleHeight() {
        return (int)(320 * HamiMusic.DISPLAY_METRICS.density);
    }


    /**
     * 設定物件的資料
     *
     * @param obj JSON物件
     */
    public void set(JSONObject obj)
    {
        Field[] fields = getClass().getFields();

        for (Field field : fields)
        {
            try
            {
                field.set(this, obj.getString(field.getName()));
            }
            catch (JSONException ignored) { }
            catch (IllegalArgumentException ignored) { }
            catch (IllegalAccessException ignored) { }
        }
    }
}
