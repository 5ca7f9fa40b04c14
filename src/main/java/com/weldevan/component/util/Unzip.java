/*
 * Extracts each entry of a zip archive into a target directory. extract walks the entries in
 * order, creates parent directories, and skips any entry that resolves outside the target. It
 * streams each file entry through copyInputStream. A failure on one entry is printed and the next
 * entry is tried.
 */
package com.weldevan.component.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {

	/**
	 * Copies until read returns -1. The nested finally still closes out if closing in throws.
	 */
	private static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
        int len;
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
	
	public static final void extract(File sourceFile, File targetDir) {
		if(sourceFile.exists()) {
			@SuppressWarnings("rawtypes")
			Enumeration entries;
			ZipFile zipFile;
			targetDir.mkdirs();	
			try {
				zipFile = new ZipFile(sourceFile.getAbsolutePath());
				entries = zipFile.entries(); 
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String entryName = entry.getName();
					try {
						// Skip entries that would end up outside the target directory
						File entryFile = new File(targetDir.getAbsolutePath(), entryName);
						// The trailing separator keeps a sibling such as target-other from passing
						// as inside target.
						if (!entryFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
							continue;
						}
						// mkdirs creates the parent along with any missing levels above it.
						if(entryName.lastIndexOf("/") != -1) {
							File dir = new File(targetDir.getAbsolutePath(), entryName.substring(0, entryName.lastIndexOf("/")));
							dir.mkdirs();
						}
						if (entry.isDirectory()) {
					        // Assume directories are stored parents first then children. 
					        try {
				                new File(targetDir.getAbsolutePath(), entry.getName()).mkdir();
							} catch (Exception e) {
								e.printStackTrace();
							}
					    } else {				    	
					    	// Each file entry gets a fresh output stream that copyInputStream
					    	// closes, which flushes the buffer. An existing file at that path is
					    	// overwritten.
					    	copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(new File(targetDir.getAbsolutePath(), entry.getName()).getAbsolutePath())));
					     }
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				zipFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
