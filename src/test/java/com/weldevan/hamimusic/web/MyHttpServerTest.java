package com.weldevan.hamimusic.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldevan.hamimusic.HostTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyHttpServerTest extends HostTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mRoot;
	private MyHttpServer mServer;

	@Before
	public void startServer() throws Exception {
		mRoot = mFolder.newFolder("booklet");
		mServer = new MyHttpServer();
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** Sends one raw request line and returns the whole reply. */
	private String raw(String requestLine) throws Exception {
		Socket socket = new Socket("127.0.0.1", mServer.getPort());
		socket.getOutputStream().write((requestLine + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			reply.write(buffer, 0, count);
		}
		socket.close();
		return reply.toString("UTF-8");
	}

	/** As the README example does it: an encrypted page under the root is served in clear. */
	@Test
	public void servesEncryptedFileDecrypted() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		byte[] iv = "fedcba9876543210".getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		write(new File(mRoot, "pages/1.html"), cipher.doFinal("<p>第一頁</p>".getBytes("UTF-8")));

		mServer.set(mRoot.getPath(), key, iv);
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + mServer.getPort() + "/pages/1.html").openConnection();
		assertEquals(200, connection.getResponseCode());
		assertEquals("text/html", connection.getContentType());
		assertEquals("<p>第一頁</p>", new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A key without an IV decrypts with a zero IV; the length is then not sent. */
	@Test
	public void keyWithoutIvUsesZeroIv() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		write(new File(mRoot, "note.txt"), cipher.doFinal("hello".getBytes("UTF-8")));
		mServer.set(mRoot.getPath(), key, null);

		String reply = raw("GET /note.txt HTTP/1.1");
		assertTrue(reply, reply.endsWith("\r\n\r\nhello"));
		assertFalse(reply, reply.contains("Content-Length"));
	}

	/** Without a key the file goes out as is, typed by its extension (unknown: octet-stream). */
	@Test
	public void plainFilesTakeTheirMimeType() throws Exception {
		write(new File(mRoot, "a.mp4"), new byte[] { 1, 2, 3 });
		write(new File(mRoot, "b.JPG"), new byte[] { 4 });
		write(new File(mRoot, "c.bin"), new byte[] { 5 });
		mServer.set(mRoot.getPath(), null, null);

		String video = raw("GET /a.mp4 HTTP/1.1");
		assertTrue(video, video.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(video, video.contains("Content-Type: video/mp4\r\n"));
		assertTrue(video, video.contains("Content-Length: 3\r\n"));
		assertTrue(video, video.endsWith("\r\n\r\n\u0001\u0002\u0003"));
		assertTrue(raw("GET /b.JPG?x=1 HTTP/1.1").contains("Content-Type: image/jpeg\r\n"));
		assertTrue(raw("GET /c.bin HTTP/1.1").contains("Content-Type: application/octet-stream\r\n"));
	}

	/** A missing file, a directory and a path out of the root are not found; only GET is served. */
	@Test
	public void refusesMissingOutsideAndNonGet() throws Exception {
		write(new File(mFolder.getRoot(), "secret.txt"), "secret".getBytes("UTF-8"));
		write(new File(mRoot, "in.txt"), "in".getBytes("UTF-8"));
		mServer.set(mRoot.getPath(), null, null);

		assertTrue(raw("GET /none.txt HTTP/1.1").startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(raw("GET / HTTP/1.1").startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(raw("GET /../secret.txt HTTP/1.1").startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(raw("GET /%2e%2e/secret.txt HTTP/1.1").startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(raw("POST /in.txt HTTP/1.1").startsWith("HTTP/1.0 405 Method Not Allowed\r\n"));
	}

	/** close() stops the server: its thread ends and the port takes no more connections. */
	@Test
	public void closeStopsTheServer() throws Exception {
		int port = mServer.getPort();
		mServer.close();
		mServer.join(2000);
		assertFalse(mServer.isAlive());
		try {
			new Socket("127.0.0.1", port).close();
			fail("still accepting");
		} catch (java.net.ConnectException expected) {
		}
	}
}
