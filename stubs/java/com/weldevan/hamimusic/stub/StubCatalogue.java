// Stands in for the outside music service (songs.example, service.example); it is no part of the app.
// This is the stand-in's data file: the catalogue, the accounts and what each account starts with,
// and the data files of the digital booklet. MusicServiceStub reads it on every reset().
package com.weldevan.hamimusic.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubCatalogue {

	/** The carrier test account, answered to loginByIp too (column "ip"). */
	public static final String TEST_ACCOUNT = "0912345678";
	public static final String TEST_PASSWORD = "hami1234";
	/** A second carrier account, without a network identity. */
	public static final String OTHER_ACCOUNT = "0987654321";
	public static final String OTHER_PASSWORD = "music5678";
	/** A web account: its purchases go to the web shop, so billing refuses it. */
	public static final String WEB_ACCOUNT = "hami@mail.example";
	public static final String WEB_PASSWORD = "webpass99";

	/*
	 * One table per section: "[NAME] column|column|…", then one row a line, "|" between values,
	 * lists inside a value separated by ",". Lines starting with "#" are comments.
	 * Dates are yyyy-MM-dd (Taipei). Album and song times are derived from them.
	 */
	static final String DATA = """
		[LANG] LANG_ID|LANG_NAME|PRIORITY
		1|華語|40
		2|台語|30
		3|粵語|20
		4|西洋|10

		[TYPE] TYPE_ID|TYPE_NAME|PRIORITY
		1|女歌手|30
		2|男歌手|20
		3|樂團|10

		[STYLE] STYLE_ID|STYLE_NAME|PRIORITY
		1|流行|40
		2|抒情|30
		3|搖滾|20
		4|民謠|10

		# SNS: the singer posts news in the community (may be followed); empty: cannot be followed.
		[SINGER] SINGER_ID|SINGER_NAME|ARTISTTYPE_ID|SUPPLIER_ID|FACEBOOK|TWITTER|PLURK|RSS|SNS|STATUS
		11|林小晴|1|501|http://www.facebook.example/linxiaoqing||http://www.plurk.example/linxiaoqing||1|1
		12|陳大山|2|502||http://twitter.example/dashan||||1
		13|海風樂團|3|501|http://www.facebook.example/seabreeze|||1|1

		[ALBUM] ALBUM_ID|ALBUM_NAME|SINGER_ID|LANG_ID|RELEASE_DATE|FEATURE|ALBUM_INTRO|BOOKLET
		201|晴天日記|11|1|2011-03-15|主打歌〈晴天〉|林小晴第二張創作專輯，記下每一個放晴的午後。|1
		202|山城故事|12|2|2010-11-20|台語新曲|陳大山回到山城，唱出老街的燈火與返鄉的路。|0
		203|海上的風|13|1|2011-06-01|樂團首張專輯|海風樂團在港邊錄下的第一張專輯。|0
		204|港灣夜曲|11|3|2009-08-08|粵語作品|林小晴的粵語小品集。|0

		# PRICE < 0: not for sale. HAOKANG 1: free exchange allowed. FREE_GIFT 1: given, not sold.
		[SONG] SONG_ID|SONG_NAME|ALBUM_ID|TRACK_NO|STYLE_ID|TYPE_ID|LENGTH|PRICE|HAOKANG|FREE_GIFT|RBT_ID
		3001|晴天|201|1|1|1|245|20|1|0|601
		3002|日記本|201|2|2|1|212|20|0|0|
		3003|午後雷陣雨|201|3|1|1|198|20|1|0|
		3004|山城|202|1|4|2|263|20|1|0|603
		3005|老街燈火|202|2|2|2|231|20|0|0|
		3006|返鄉|202|3|4|2|276|-1|0|0|
		3007|海風|203|1|3|3|224|20|1|0|604
		3008|浪花|203|2|3|3|187|0|0|1|
		3009|港灣|204|1|2|1|240|20|0|0|
		3010|夜曲|204|2|2|1|255|20|1|0|

		[CHANNEL] RC_ID|RC_NAME|RC_INTRO|PRIORITY|LASTMODIFY|SONGS
		1|華語新歌|最新的華語好歌，一次聽。|40|2011-06-01|3001,3002,3003,3007,3008
		2|台語金曲|陳大山與台語經典。|30|2011-05-01|3004,3005,3006
		3|輕鬆抒情|午後的抒情小品。|20|2011-04-01|3002,3005,3009,3010
		4|樂團時間|樂團現場的能量。|10|2011-06-01|3007,3008

		# A tone with MEMBERS is a box of those tones.
		[RBT] ID|NAME|SONG_ID|MEMBERS
		601|晴天（答鈴）|3001|
		602|日記本（答鈴）|3002|
		603|山城（答鈴）|3004|
		604|海風（答鈴）|3007|
		605|浪花（答鈴）|3008|
		606|午後雷陣雨（答鈴）|3003|
		607|老街燈火（答鈴）|3005|
		610|海風樂團答鈴盒||604,605

		[HAOKANG] title|content
		好康活動：免費兌換歌曲|<b>會員限定</b><br/>活動期間，標示「好康」的歌曲可免費兌換全曲。

		[SINGER_STATUS] singerId|publicTime|shareSNS|message
		11|1300150800|facebook,|新專輯《晴天日記》今天發行，謝謝大家！
		11|1301360400|facebook,plurk,|週末在台北簽唱會見！
		12|1290243600|twitter,|《山城故事》錄音完成。
		13|1306890000|facebook,|海風樂團首張專輯上架了。

		[ACCOUNT] username|password|nickname|ip|counts|rent|albums|songs|favorites|follows|rbts|unusedRbts|syncFB|syncPK|syncTW|isPublicPhoto
		%1$s|%2$s|小明|1|3|0|201|3008|3004,3007|11|601|602,610|0|0|0|1
		%3$s|%4$s|阿華|0|0|1||3004,3005|3001|12,13|603||1|0|0|1
		%5$s|%6$s|網路會員|0|1|0|||||||0|0|0|0

		[SHARE] username|shareSNS|shareTarget|shareId|message|PUBLIC|shareTime
		%3$s|facebook,|album|202|推薦這張專輯！|1|1306900000
		%1$s||song|3001|晴天真好聽|1|1306910000
		%1$s||singer|11|私心收藏|0|1306920000
		""".formatted(TEST_ACCOUNT, TEST_PASSWORD, OTHER_ACCOUNT, OTHER_PASSWORD, WEB_ACCOUNT, WEB_PASSWORD);

	/*
	 * The booklet's data files, in the layout H/booklet/XmlParser reads: xml/ holds the pages and
	 * lists, raw/ the files they name. %ALBUM_NAME%, %ALBUM_INTRO% and %SINGER_NAME% are filled per album,
	 * %CARD% with the device's card as the server is told it; raw/cover.png, raw/play.png and raw/track.mp3
	 * are made by StubFiles.
	 */
	static final String[][] BOOKLET = {
		{ "xml/index.xml", """
			<?xml version="1.0" encoding="utf-8"?>
			<page id="index" label="封面" titleBar="false" orientation="portrait" slideLeft="toIntro">
				<layer id="background" order="0" animation="fadeIn">
					<imageButton id="cover" src="cover.png" width="100%" height="100%" gravity="CENTER"/>
				</layer>
				<layer id="front" order="1">
					<text id="title" text="%ALBUM_NAME%" color="FFFFFF" size="22sp" gravity="CENTER_HORIZONTAL|BOTTOM" margin_bottom="60dp"/>
					<imageButton id="play" src="play.png" width="64dp" height="64dp" gravity="CENTER" onClick="playTrack"/>
				</layer>
			</page>
			""" },
		{ "xml/intro.xml", """
			<?xml version="1.0" encoding="utf-8"?>
			<page id="intro" label="介紹" titleBar="false" orientation="portrait" slideRight="toIndex" backKeyEvent="toIndex">
				<layer id="text" order="0">
					<text id="singer" text="%SINGER_NAME%" color="FFFFFF" size="18sp" gravity="CENTER_HORIZONTAL|TOP" margin_top="40dp"/>
					<text id="intro" text="%ALBUM_INTRO%" color="FFFFFF" size="14sp" gravity="CENTER"/>
				</layer>
				<layer id="tools" order="1">
					<imageButton id="song" src="play.png" width="48dp" height="48dp" gravity="LEFT|BOTTOM" onClick="playSong"/>
					<imageButton id="thanks" src="play.png" width="48dp" height="48dp" gravity="CENTER_HORIZONTAL|BOTTOM" onClick="thanks"/>
					<imageButton id="keep" src="play.png" width="48dp" height="48dp" gravity="RIGHT|BOTTOM" onClick="keepTrack"/>
					<imageButton id="hum" src="play.png" width="48dp" height="48dp" gravity="LEFT|TOP" onClick="hum"/>
					<imageButton id="hush" src="play.png" width="48dp" height="48dp" gravity="CENTER_HORIZONTAL|TOP" onClick="hush"/>
					<imageButton id="stop" src="play.png" width="48dp" height="48dp" gravity="RIGHT|TOP" onClick="stop"/>
					<imageButton id="save" src="play.png" width="48dp" height="48dp" gravity="LEFT|CENTER_VERTICAL" onClick="saveCover"/>
					<imageButton id="video" src="play.png" width="48dp" height="48dp" gravity="RIGHT|CENTER_VERTICAL" onClick="video"/>
					<imageButton id="blink" src="play.png" width="48dp" height="48dp" gravity="LEFT|TOP" margin_top="56dp" onClick="blink"/>
					<imageButton id="mute" src="play.png" width="48dp" height="48dp" gravity="RIGHT|TOP" margin_top="56dp" onClick="mute"/>
					<imageButton id="desk" src="play.png" width="48dp" height="48dp" gravity="CENTER_HORIZONTAL|TOP" margin_top="56dp" onClick="desk"/>
				</layer>
			</page>
			""" },
		{ "xml/event_list.xml", """
			<?xml version="1.0" encoding="utf-8"?>
			<event-list>
				<events id="toIntro"><changeView src="intro.xml"/></events>
				<events id="toIndex"><changeView src="index.xml"/></events>
				<events id="playSong"><playMedia mediaSrc="player@3002" mediaType="music"/></events>
				<events id="thanks"><setVisibility targetViewId="singer" visibility="gone"/><alert title="%SINGER_NAME%" message="謝謝收聽"/></events>
				<events id="keepTrack"><applyRingtone fileSrc="track.mp3" toastSuccess="已設為鈴聲"/></events>
				<events id="hum"><playMedia mediaSrc="file@track.mp3" mediaType="music"/></events>
				<events id="hush"><pauseMedia mediaSrc="file@track.mp3"/></events>
				<events id="stop"><stopMedia mediaSrc="file@track.mp3"/></events>
				<events id="playTrack"><playMedia mediaSrc="file@track.mp3" mediaType="music" showPanel="true"/></events>
				<events id="saveCover"><saveTo fileSrc="cover.png" savePath="%CARD%/Pictures/HamiMusic/" toastSuccess="已儲存封面"/></events>
				<events id="video"><playMedia mediaSrc="file@track.mp3" mediaType="video"/></events>
				<events id="blink"><animFrame animId="blink" targetViewId="singer"/></events>
				<events id="mute"><changeMediaState isMute="true" looping="true"/></events>
				<events id="desk"><applyDesktop fileSrc="cover.png" toastSuccess="已設為桌布"/></events>
			</event-list>
			""" },
		{ "xml/anim_effect_list.xml", """
			<?xml version="1.0" encoding="utf-8"?>
			<anim-effect-list>
				<anim-effect id="fadeIn" fromAlpha="0.0" toAlpha="1.0" alphaStartOffset="0" alphaDuration="800" fillAfter="true"/>
			</anim-effect-list>
			""" },
		{ "xml/anim_frame_list.xml", """
			<?xml version="1.0" encoding="utf-8"?>
			<anim-frame-list>
				<anim-frame id="blink" srcSet="cover.png,play.png" durationSet="300,300" oneshot="false"/>
			</anim-frame-list>
			""" },
	};

	/** The tables of DATA by section name; each row maps column name to value. */
	static Map<String, List<Map<String, String>>> tables() {
		Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
		List<Map<String, String>> rows = null;
		String[] columns = null;
		for (String line : DATA.split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				rows = new ArrayList<Map<String, String>>();
				tables.put(line.substring(1, line.indexOf(']')), rows);
				columns = line.substring(line.indexOf(']') + 1).trim().split("\\|");
				continue;
			}
			String[] values = line.split("\\|", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < values.length ? values[i] : "");
			}
			rows.add(row);
		}
		return tables;
	}
}
