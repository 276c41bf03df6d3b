/*
 * Serves the game's http(s) files that have an extension from a disk cache under cacheDir,
 * downloading each on its first request. A null result leaves the request to the WebView.
 * Instances are pooled through get and put, and each carries its own copy buffer for downloads.
 */
package com.prinetro.fire233.sdk.browser.cache;

import android.net.Uri;
import android.util.Log;

import com.prinetro.fire233.sdk.util.MD5Helper;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

/**
 * 微端游戏文件缓存: the game's files (those with an extension) on disk under cacheDir, fetched on a miss
 */
public class GameCache {

	// 存储权限, set by GameSDKAndroid
	public static boolean hasPermission = false;
	// set by GameSDKAndroid: under the app's own storage
	public static File cacheDir;

	/**
	 * A last-in, first-out pool: get takes the most recently returned instance or makes a new one.
	 */
	private static final LinkedList<GameCache> pool = new LinkedList<GameCache>();
	/**
	 * Each instance has its own buffer, so downloads in separate instances never share one.
	 */
	private byte[] buffer = new byte[8192];

	public static GameCache get() {
		synchronized (pool) {
			return pool.isEmpty() ? new GameCache() : pool.removeFirst();
		}
	}

	public static void put(GameCache gameCache) {
		synchronized (pool) {
			pool.addFirst(gameCache);
		}
	}

	// null: not a game file, or it can't be had; the WebView then loads it itself
	public WebResourceResponse interceptRequest(Uri uri) throws IOException {
		String scheme = uri.getScheme();
		String name = uri.getLastPathSegment();
		if (cacheDir == null || name == null || name.indexOf('.') == -1
				|| !("http".equals(scheme) || "https".equals(scheme))) {
			return null;
		}
		// The file is named by the md5 of the whole URL, query included, so main.js?v=1 and
		// main.js?v=2 are cached apart. An existing file is served without any network call.
		File file = new File(cacheDir, MD5Helper.md5(uri.toString()));
		if (!file.exists() && !download(uri.toString(), file)) {
			return null;
		}
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// A name the guess can't place is served as application/octet-stream.
		return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8", new FileInputStream(file));
	}

	private boolean download(String url, File file) {
		// The body is written to a .tmp file and renamed only after it is fully read, so a failed
		// download never becomes a cache file. An IOException deletes the temp file.
		File tmp = new File(cacheDir, file.getName() + ".tmp");
		try {
			cacheDir.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200, such as 404, leaves no file and makes interceptRequest return
			// null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.i("sss", "GameCache " + url + ": " + e);
			tmp.delete();
			return false;
		}
	}
}
