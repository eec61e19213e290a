/*
 * Holds the SDK's HTTP code on HttpURLConnection. download streams a URL into the public download
 * folder on its own thread and reports start, progress and the result. request does one blocking
 * form POST or GET and returns the body as text; HttpClient runs it off the main thread. Both use
 * open for their timeouts, and post is how background work hands results to the main thread.
 */
package com.zenvono.pay.net;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zenvono.pay.util.DeviceUuid;
import com.zenvono.pay.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 下载文件和同步请求
 */
public final class FileDownloader {
	public static String productId;
	public static String retailer;

	public interface DownloadListener {
		void onStart();

		void onProgress(int percent);

		void onSuccess(File file);

		void onFailure();
	}

	/**
	 * Downloads into the public download folder in the background; the listener is called on the
	 * main thread, with the progress in percent.
	 */
	public static void download(final String url, final DownloadListener listener) {
		// onStart runs on the caller's thread before the worker starts; every later listener call
		// arrives through the main looper.
		listener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					HttpURLConnection con = open(url);
					// Gives -1 when the server sends no length, and progress then stays 0 until
					// the end.
					int total = con.getContentLength();
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					dir.mkdirs();
					// Named after the last path segment; a URL ending in "/" gives "download.apk",
					// and an existing file of that name is overwritten.
					String name = url.substring(url.lastIndexOf('/') + 1);
					file = new File(dir, name.length() == 0 ? "download.apk" : name);
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int done = 0;
					int lastPercent = -1;
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						done += n;
						// done * 100 in int would overflow past about 21 MB, hence 100L; for
						// example, 5 000 000 of 10 000 000 bytes gives 50.
						final int percent = total > 0 ? (int) (done * 100L / total) : 0;
						// Posts only when the percent changes, so the listener gets at most 101
						// progress calls, and just one when the length is unknown.
						if (percent != lastPercent) {
							lastPercent = percent;
							post(new Runnable() {
								@Override
								public void run() {
									listener.onProgress(percent);
								}
							});
						}
					}
					out.close();
					in.close();
				} catch (Exception e) {
					Logger.logException("FileDownloader", e);
					// Any failure, including one part-way through writing, reports onFailure with
					// no file.
					file = null;
				}
				final File result = file;
				// Posted after all the progress posts to the same looper, so the listener sees the
				// last progress before the result.
				post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onSuccess(result);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Synchronous request: a form POST of the params (a GET without them). Returns the body, or
	 * null on any failure.
	 */
	public static String request(String url, Map params) {
		try {
			HttpURLConnection con = open(url);
			// A null map sends no body at all, so the request stays a GET and no device id is
			// sent.
			if (params != null) {
				StringBuilder body = new StringBuilder();
				// deviceId goes first when DeviceUuid has one, and a param of the same name would
				// be sent as well.
				if (DeviceUuid.getUuid() != null) {
					append(body, "deviceId", DeviceUuid.getUuid().toString());
				}
				for (Object key : params.keySet()) {
					// String.valueOf turns a null value into the text "null".
					append(body, String.valueOf(key), String.valueOf(params.get(key)));
				}
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 gives null, the same as an exception.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// Read as UTF-8 whatever charset the response declares.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Logger.logException("FileDownloader", e);
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect, and 20 s allowed between reads.
		con.setConnectTimeout(10000);
		con.setReadTimeout(20000);
		return con;
	}

	private static void append(StringBuilder body, String key, String value) throws Exception {
		if (body.length() > 0) {
			body.append('&');
		}
		// Keys and values are form-encoded, for example "a b" becomes "a+b".
		body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	static void post(Runnable r) {
		// A new Handler each time, but all posts go to the main looper in the order they were
		// made.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
