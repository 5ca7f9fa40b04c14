package com.weldevan.hamimusic.web;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one HTTP GET from MyHttpServer: the file under root named by the request path. With a
 * key the file is decrypted on the way out (AES/CBC/PKCS5Padding, the IV given or zeros);
 * without one it is sent as is. The connection is closed after the reply.
 */
class RequestThread extends Thread {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int BUFFER_SIZE = 8192;

	private Socket mSocket;
	private File mRoot;
	private byte[] mKey;
	private byte[] mIv;

	RequestThread(Socket sock, File root, byte[] key, byte[] iv) {
		mSocket = sock;
		mRoot = root;
		mKey = key;
		mIv = iv;
	}

	@Override
	public void run() {
		InputStream body = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "ISO-8859-1"));
			OutputStream out = new BufferedOutputStream(mSocket.getOutputStream());
			// "GET /path HTTP/1.1"; the headers after it are read and ignored.
			String request = in.readLine();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET")) {
				sendError(out, "405 Method Not Allowed");
				return;
			}
			String path = parts[1];
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			File root = mRoot.getCanonicalFile();
			File file = new File(root, Uri.decode(path)).getCanonicalFile();
			// Only files inside root are served.
			if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
				sendError(out, "404 Not Found");
				return;
			}

			String mime = null;
			int dot = file.getName().lastIndexOf('.');
			if (dot >= 0) {
				mime = MyHttpServer.MIME_TYPES.get(file.getName().substring(dot).toLowerCase());
			}
			if (mime == null) {
				mime = "application/octet-stream";
			}

			body = new FileInputStream(file);
			StringBuilder header = new StringBuilder();
			header.append("HTTP/1.0 200 OK\r\n");
			header.append("Content-Type: ").append(mime).append("\r\n");
			header.append("Server: ").append(MyHttpServer.VERSION).append("\r\n");
			if (mKey != null) {
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"),
						new IvParameterSpec(mIv != null ? mIv : new byte[16]));
				body = new CipherInputStream(body, cipher);
			} else {
				// The decrypted length is not known in advance, so only plain files give one.
				header.append("Content-Length: ").append(file.length()).append("\r\n");
			}
			header.append("Connection: close\r\n\r\n");
			out.write(header.toString().getBytes("ISO-8859-1"));

			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = body.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (body != null) {
					body.close();
				}
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendError(OutputStream out, String status) throws IOException {
		String text = status + "\n";
		String reply = "HTTP/1.0 " + status + "\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "Server: " + MyHttpServer.VERSION + "\r\n"
				+ "Content-Length: " + text.length() + "\r\n"
				+ "Connection: close\r\n\r\n"
				+ text;
		out.write(reply.getBytes("ISO-8859-1"));
		out.flush();
	}
}
