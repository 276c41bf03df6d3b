// Stand-in for Tencent X5's WebView (a browser engine, not served by any registry): the system
// WebView, with the X5 WebViewClient's callbacks handed on from the system client.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		super(context);
	}

	public void setWebViewClient(final WebViewClient client) {
		super.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				return client.shouldOverrideUrlLoading(WebView.this, url);
			}

			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				client.onPageStarted(WebView.this, url, favicon);
			}

			@Override
			public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
					final android.webkit.WebResourceRequest request) {
				return client.shouldInterceptRequest(WebView.this, new WebResourceRequest() {
					@Override
					public android.net.Uri getUrl() {
						return request.getUrl();
					}
				});
			}
		});
	}
}
