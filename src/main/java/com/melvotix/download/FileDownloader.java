/*
 * Downloads a URL to path on the calling thread. The body is streamed into path plus ".part",
 * checked against Content-Length when the server gives one, then renamed over path. Progress is
 * reported only when its whole percentage changes, and it is capped at 99 until the rename
 * succeeds, when 100 is sent. Any IOException deletes the part file and is swallowed, so the
 * caller sees failure only as never receiving 100.
 */
package com.melvotix.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file, blocking, and reports progress from 0 to 100. The file is written
 * beside its place and moved there when complete, so a failed download leaves nothing behind.
 */
public class FileDownloader {

	public interface OnDownloadProgressListener {
		void onDownloadProgressListener(int progress);
	}

	private final String path;

	public FileDownloader(String path) {
		this.path = path;
	}

	public void download(String url, OnDownloadProgressListener listener) {
		File file = new File(path);
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// -1 when the server sends no length; progress then stays at 0 and the size check
			// after the loop is skipped.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int reported = -1;
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					done += len;
					// For example, 4096 of 8192 bytes gives 50, and 8192 of 8192 gives 99 because
					// of the cap.
					int progress = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
					if (progress != reported && listener != null) {
						reported = progress;
						listener.onDownloadProgressListener(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && part.length() != total) {
				throw new IOException("incomplete download");
			}
			file.delete();
			if (!part.renameTo(file)) {
				throw new IOException("can't write " + path);
			}
			if (listener != null) {
				listener.onDownloadProgressListener(100);
			}
		} catch (IOException e) {
			part.delete();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
