// Stand-in for Tencent X5's WebViewClient (a browser engine, not served by any registry).
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class WebViewClient {

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	// null: the engine loads the request itself
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		return null;
	}
}
