/*
 * A local HTTP server that listens on a loopback port the system picks, on its own thread. It
 * hands each accepted socket to a RequestThread, together with the root directory, key and IV
 * stored by set(). Access to those three fields is synchronized, so each request gets a matching
 * set even if set() is called again while the server runs.
 */
package com.weldevan.hamimusic.web;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Local HTTP server on its own thread. Once set() has supplied a root, each accepted connection is
 * handed to a RequestThread with the current root, key and IV.
 */
public class MyHttpServer extends Thread {
	boolean isRunning = true;
    byte[] mKey, mIv;
	ServerSocket mServerSocket;
    File mRoot;

	static final String VERSION = "MyHttpServer";
    /**
     * Keys include the leading dot, so ".jpg" maps to "image/jpeg". Hashtable synchronizes its
     * methods, so request threads can read it at the same time.
     */
    static final Hashtable<String, String> MIME_TYPES = new Hashtable<String, String>();

    static {
        MIME_TYPES.put(".gif", "image/" + "gif");
        MIME_TYPES.put(".jpg", "image/" + "jpeg");
        MIME_TYPES.put(".jpeg", "image/" + "jpeg");
        MIME_TYPES.put(".png", "image/" + "png");
        MIME_TYPES.put(".html", "text/" + "html");
        MIME_TYPES.put(".htm", "text/" + "html");
        MIME_TYPES.put(".txt", "text/" + "plain");
        MIME_TYPES.put(".mp4", "video/" + "mp4");
    }

    public MyHttpServer() {
        try {
            mServerSocket = new ServerSocket();
            // Port 0 makes the system choose a free port, which getPort() then reports. The
            // backlog of 5 limits how many pending connections can queue before accept() takes
            // them.
            mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Starts accepting at once. Connections that arrive before set() supplies a root are
        // accepted and closed at once.
        start();
    }

    /**
     * Takes the lock that run() holds while it copies these fields, so a new connection never sees
     * a new root with an old key or IV.
     */
    public synchronized void set(String root, byte[] k, byte[] iv) {
        mRoot = new File(root);
        mKey = k;
        mIv = iv;
    }

    /**
     * Closing the socket makes a blocked accept() throw, and the catch in run() then ends the
     * loop.
     */
    public void close() {
        try {
            isRunning = false;
            mServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                Socket sock = mServerSocket.accept();
                File root;
                byte[] key, iv;
                // Copies all three fields under one lock, so each request works with a consistent
                // root, key and IV.
                synchronized (this) {
                    root = mRoot;
                    key = mKey;
                    iv = mIv;
                }
                if (root != null) {
                    RequestThread requestThread = new RequestThread(sock, root, key, iv);
                    requestThread.start();
                } else {
                    try {
                        sock.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                // Any accept failure stops the server for good, including the one that close()
                // causes.
                isRunning = false;
                e.printStackTrace();
            }
        }
    }
}
