// Stands in for the outside music service (songs.example, service.example); it is no part of the app.
// The files the stand-in serves, made per request: silent MP3 audio with an ID3 tag, solid-colour PNG
// images, LRC lyrics and the booklet zip; and the JSON text of its replies.
package com.weldevan.hamimusic.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubFiles {

	/** MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono: 144 bytes and 36 ms a frame. */
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x18, (byte) 0xC0 };
	private static final int FRAME_SIZE = 144;

	/**
	 * Silent constant-bitrate MP3 of about the given seconds, with an ID3v2.3 tag holding title,
	 * artist and album. A frame of zero side information and zero main data decodes as silence.
	 */
	public static byte[] mp3(String title, String artist, String album, int seconds) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", title);
		textFrame(frames, "TPE1", artist);
		textFrame(frames, "TALB", album);
		byte[] tag = frames.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		// the tag size is "synchsafe": 7 bits a byte
		out.write((tag.length >> 21) & 0x7F);
		out.write((tag.length >> 14) & 0x7F);
		out.write((tag.length >> 7) & 0x7F);
		out.write(tag.length & 0x7F);
		out.write(tag, 0, tag.length);
		int count = seconds * 1000 / 36;
		byte[] frame = new byte[FRAME_SIZE];
		System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
		for (int i = 0; i < count; i++) {
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) {
		byte[] value = (text == null ? "" : text).getBytes(StandardCharsets.UTF_16);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(size >> 24);
		out.write(size >> 16);
		out.write(size >> 8);
		out.write(size);
		out.write(0);
		out.write(0);
		// encoding 1: UTF-16 with byte order mark
		out.write(1);
		out.write(value, 0, value.length);
	}

	/** A square PNG of the given side: one colour taken from the key, with a lighter frame. */
	public static byte[] png(String key, int side) {
		int hash = key.hashCode();
		int r = 64 + (hash & 0x7F), g = 64 + ((hash >> 8) & 0x7F), b = 64 + ((hash >> 16) & 0x7F);
		int border = Math.max(1, side / 12);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < side; y++) {
			// filter type 0 for every row
			raw.write(0);
			for (int x = 0; x < side; x++) {
				boolean edge = x < border || y < border || x >= side - border || y >= side - border;
				raw.write(edge ? (r + 255) / 2 : r);
				raw.write(edge ? (g + 255) / 2 : g);
				raw.write(edge ? (b + 255) / 2 : b);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			zipped.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x89);
		out.write("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1), 0, 7);
		// width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace
		byte[] header = { 0, 0, (byte) (side >> 8), (byte) side, 0, 0, (byte) (side >> 8), (byte) side, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(data.length >> 24);
		out.write(data.length >> 16);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(name, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		long value = crc.getValue();
		out.write((int) (value >> 24));
		out.write((int) (value >> 16));
		out.write((int) (value >> 8));
		out.write((int) value);
	}

	/** LRC lyrics from the song's data: tags, then one line every 15 seconds of its LENGTH. */
	public static byte[] lyrics(Map<String, String> song, String singerName, String albumName) {
		String name = song.get("SONG_NAME");
		String[] lines = { name, "作詞：" + singerName + "　作曲：" + singerName, "收錄於《" + albumName + "》",
				"（間奏）", "這是《" + name + "》的歌詞", "每一句都準時出現", "（間奏）", "再唱一次" + name };
		StringBuilder sb = new StringBuilder();
		sb.append("[ti:").append(name).append("]\n");
		sb.append("[ar:").append(singerName).append("]\n");
		sb.append("[al:").append(albumName).append("]\n");
		sb.append("[offset:0]\n");
		int length = Integer.parseInt(song.get("LENGTH"));
		for (int i = 0; i < lines.length && i * 15 < length; i++) {
			sb.append(String.format("[%02d:%02d.00]", i * 15 / 60, i * 15 % 60)).append(lines[i]).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The booklet zip of an album: the directories first (the client's Unzip makes only one missing
	 * level per entry), then the xml/ data files of StubCatalogue filled for the album and card, then raw/.
	 */
	public static byte[] booklet(Map<String, String> album, String singerName, String card) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("xml/"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("raw/"));
		zip.closeEntry();
		for (String[] file : StubCatalogue.BOOKLET) {
			String text = file[1].replace("%ALBUM_NAME%", xml(album.get("ALBUM_NAME")))
					.replace("%ALBUM_INTRO%", xml(album.get("ALBUM_INTRO"))).replace("%SINGER_NAME%", xml(singerName))
					.replace("%CARD%", xml(card));
			zipEntry(zip, file[0], text.getBytes(StandardCharsets.UTF_8));
		}
		zipEntry(zip, "raw/cover.png", png("booklet" + album.get("ALBUM_ID"), 240));
		zipEntry(zip, "raw/play.png", png("play", 64));
		zipEntry(zip, "raw/track.mp3", mp3(album.get("ALBUM_NAME"), singerName, album.get("ALBUM_NAME"), 8));
		zip.close();
		return bytes.toByteArray();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void zipEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** JSON text of maps, lists, strings and numbers. */
	public static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			for (int i = 0; i < ((List<?>) value).size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, ((List<?>) value).get(i));
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value == null ? "" : value.toString());
		}
	}

	private static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
