/*
 * Answers whether a web request for an image can be served from the app's bundled assets. One
 * shared instance holds the application context. shouldLoadFromCache checks the extension and that
 * the asset exists. getImageCacheItem checks existence again and returns the URL path, and the
 * script loader also uses hasAsset.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片本地缓存: images that the app's assets hold under res/ at the URL's path
 */
public class ImageCacheLoader {

    /**
     * Built on the first getInstance call; any context passed to a later call is ignored.
     */
    private static ImageCacheLoader instance;
    private Context mContext;

    public static class ImageCacheItem {
        public String imageLocalPath;
    }

    private ImageCacheLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ImageCacheLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCacheLoader(context);
        }
        return instance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // The lowercased path must end in one of these extensions, so "/game/Logo.PNG" passes and
        // "/game/logo.png.bak" does not.
        return path != null && path.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|webp)")
                && hasAsset(mContext, GameX5WebViewClient.ASSETS_PREFIX + path);
    }

    public ImageCacheItem getImageCacheItem(Uri uri) {
        if (!hasAsset(mContext, GameX5WebViewClient.ASSETS_PREFIX + uri.getPath())) {
            return null;
        }
        ImageCacheItem item = new ImageCacheItem();
        // This is the URL path itself, not the prefixed asset path that was checked.
        item.imageLocalPath = uri.getPath();
        return item;
    }

    /**
     * Existence is tested by opening the asset, and an IOException from either open or close
     * counts as absent.
     */
    static boolean hasAsset(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
