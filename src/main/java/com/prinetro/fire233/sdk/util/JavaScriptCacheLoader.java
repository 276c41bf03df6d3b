/*
 * Does for .js and .modo requests what the image loader does for images. A shared instance checks
 * the suffix and that the asset exists, and getJSCacheItem returns the URL path together with its
 * last segment.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

/**
 * 脚本本地缓存: .js and .modo files that the app's assets hold under res/ at the URL's path
 */
public class JavaScriptCacheLoader {

    private static JavaScriptCacheLoader instance;
    private Context mContext;

    public static class JSCacheItem {
        public String jsLocalPath;
        public String jsName;
    }

    private JavaScriptCacheLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized JavaScriptCacheLoader getInstance(Context context) {
        if (instance == null) {
            instance = new JavaScriptCacheLoader(context);
        }
        return instance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // Unlike the image check, this suffix test is case-sensitive, so "/game/MAIN.JS" is not
        // taken from the assets.
        return path != null && (path.endsWith(".js") || path.endsWith(".modo"))
                && ImageCacheLoader.hasAsset(mContext, GameX5WebViewClient.ASSETS_PREFIX + path);
    }

    public JSCacheItem getJSCacheItem(Uri uri) {
        // Only asset existence is checked here, not the suffix; a null return means the asset is
        // absent.
        if (!ImageCacheLoader.hasAsset(mContext, GameX5WebViewClient.ASSETS_PREFIX + uri.getPath())) {
            return null;
        }
        JSCacheItem item = new JSCacheItem();
        item.jsLocalPath = uri.getPath();
        // For "/game/main.js" this is "main.js".
        item.jsName = uri.getLastPathSegment();
        return item;
    }
}
