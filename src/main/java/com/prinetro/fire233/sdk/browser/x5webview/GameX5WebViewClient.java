/*
 * Routes page navigation and resource loading for the game's WebView. Links with two external app
 * schemes go to the system as intents, and every other URL is loaded back into the same view.
 * Before a request is intercepted, its URL is checked for a prepare-pay call, and the amount and
 * order number from it are stored in static fields that GameAppPlugin.paySuccess later reads when
 * it reports a payment. The game id from GameSDKAndroid picks the interception path: one id goes
 * through GameCache, id "1" serves images and scripts from packaged assets, and any other id keeps
 * the default network loading.
 */
package com.prinetro.fire233.sdk.browser.x5webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.plugin.GameCpsPromotoReport;
import com.prinetro.fire233.sdk.util.ImageCacheLoader;
import com.prinetro.fire233.sdk.util.JavaScriptCacheLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义WebViewClient
 */
public class GameX5WebViewClient extends WebViewClient {
	/**
	 * Asset folder prefix joined to a cache item's local path with no separator, so a local path
	 * of "/img/a.png" opens asset "res/img/a.png".
	 */
	public static final String ASSETS_PREFIX = "res";
	
	/**
	 * Order number and amount from the most recent prepare-pay request; they are static so the
	 * plugin can read them, and they stay "0" until such a request is seen.
	 */
	public static String game_order = "0";
	public static String money = "0";
	private Map<String, String> header = new HashMap<String, String>();
	private String openid = "0";
	private String checkOrderUrl =  "http://d.gamehost.example/checkorder?callback=checkOrderCallback&order_no=";
	private GameWebViewDelegate mWebViewDelegate;

	public GameX5WebViewClient(GameWebViewDelegate webViewDelegate) {
		this.mWebViewDelegate = webViewDelegate;
		header.put("Access-Control-Allow-Origin", "*");
		header.put("Access-Control-Allow-Headers", "Content-Type");
	}

	/**
	 * Always returns true, so the WebView never follows a link on its own. The two app schemes are
	 * matched case-insensitively and sent to the system as ACTION_VIEW intents, and a failed
	 * launch is silently ignored. Any other URL is reloaded into this view.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("weixin://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				mWebViewDelegate.getActivity().startActivity(intent);
			} catch (Exception e) {
			}
			return true;
		} else if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("mqqopensdkapi://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				mWebViewDelegate.getActivity().startActivity(intent);
			} catch (Exception e) {
			}
			return true;
		}else{
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mWebViewDelegate.onPageStarted(url, favicon);
	}
	
	/**
	 * Called for each resource request; returning the result of super means the WebView fetches
	 * the resource from the network. The reporting hook runs first, and its exceptions are only
	 * printed, so a reporting failure cannot block the load.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView , WebResourceRequest request) {
		String url = request.getUrl().toString();
		try {
			if(request.getUrl() != null){
				toutiaoApplog(url);
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
		// Under this game id, a null response from GameCache means nothing is cached, so the
		// request falls back to normal loading.
		if("200186".equals(GameSDKAndroid.gethGameMicroClientGameId())){

			WebResourceResponse webResourceResponse = null;
			Uri uri = request.getUrl();
			try {
				webResourceResponse = interceptRequest(uri);
			} catch (IOException e) {
					e.printStackTrace();
			}
			if (webResourceResponse == null) {
				return super.shouldInterceptRequest(webView, request);
			}
			return webResourceResponse;
		}else if(GameSDKAndroid.gethGameMicroClientGameId() != null && GameSDKAndroid.gethGameMicroClientGameId().equals("1")){
			try {
				ImageCacheLoader imageCacheLoader = ImageCacheLoader.getInstance(mWebViewDelegate.getActivity());
				if(imageCacheLoader.shouldLoadFromCache(request)){
					try {
						ImageCacheLoader.ImageCacheItem item = ImageCacheLoader.getInstance(mWebViewDelegate.getActivity()).getImageCacheItem(request.getUrl());
						if(item == null){
							return super.shouldInterceptRequest(webView, request);
						}
						InputStream data = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX + item.imageLocalPath);
						return new WebResourceResponse("image/png", "UTF-8", data);
					} catch (Exception e) {
						e.printStackTrace();
						return super.shouldInterceptRequest(webView, request);
					}
				}else{
					if(JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).shouldLoadFromCache(request)){
						try {
							JavaScriptCacheLoader.JSCacheItem jsItem = JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).getJSCacheItem(request.getUrl());
							if(jsItem == null){
								return super.shouldInterceptRequest(webView, request);
							}
							InputStream data = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX + jsItem.jsLocalPath);
							// Entries ending in ".modo" are served as binary octet-stream, and all
							// other entries as JavaScript.
							if(jsItem.jsName.endsWith(".modo")) {
								return new WebResourceResponse("application/octet-stream", "UTF-8", data);
							}else{
								return new WebResourceResponse("application/javascript", "UTF-8", data);
							}
						} catch (Exception e) {
							return super.shouldInterceptRequest(webView, request);
						}
					}
					Log.i("sss", "shouldOverrideUrlLoading3333");
				}
			} catch (Exception e) {
				return super.shouldInterceptRequest(webView, request);
			}

		}else{
			return super.shouldInterceptRequest(webView, request);
		}
		// Reached under id "1" when neither loader claims the request.
		return super.shouldInterceptRequest(webView, request);
	}

	/**
	 * Borrows a GameCache instance with get and returns it with put after the lookup.
	 */
	private WebResourceResponse interceptRequest(Uri uri) throws IOException {
		WebResourceResponse webResourceResponse = null;

		GameCache gameCache = GameCache.get();
		webResourceResponse = gameCache.interceptRequest(uri);
		GameCache.put(gameCache);
		return webResourceResponse;
	}

	/**
	 * Only URLs containing the prepare-pay path update the shared fields and trigger the
	 * prepare-pay promotion report. A missing payment_amount resets money to "0", while game_order
	 * and openid can end up null.
	 */
	private void toutiaoApplog(String url){
		if(!"".equals(url) && url.contains("d.gamehost.example/preparepay")){
			HashMap<String, String> param = getParameter(url);
			money = param.get("payment_amount");
			game_order = param.get("game_payorder");
			openid = param.get("open_id");
			Log.i("sss", "toutiaoApplog:money update:" + money);
		 	if(money == null){
				money = "0";
			}

			GameCpsPromotoReport.marketReportPreparepay(mWebViewDelegate.getActivity(),url);
		}
	}
	
	/**
	 * Splits the text after the first '?' on '&' and URL-decodes each key and value as UTF-8. The
	 * value starts after the first '=', so "a=1&b&c=x=y" gives a="1", b="" and c="x=y". A later
	 * duplicate key overwrites an earlier one, a link without '?' gives an empty map, and a
	 * decoding error returns null.
	 */
	public static HashMap<String, String> getParameter(String link){
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			if(link.indexOf('?') != -1){
				String[] array = link.substring(link.indexOf('?') + 1).split("&");
				
				for(int i = 0; i < array.length; i ++){
					if(array[i].indexOf("=") == -1){
						array[i] += "=";
					}
					String k = array[i].substring(0, array[i].indexOf("="));
					String v = array[i].substring(array[i].indexOf("=") + 1);
					map.put(URLDecoder.decode(k, "utf-8"), URLDecoder.decode(v, "utf-8"));
				}
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the whole body as UTF-8 and joins the lines without their line breaks. On any
	 * IOException the partial text is discarded and an empty string is returned. This is blocking
	 * network I/O, which Android rejects on the main thread.
	 */
	public static String loadJSON(String url){
		StringBuilder dataBuffer = new StringBuilder(); 
		BufferedReader dataIn = null;
		try{
			URL dataURL = new URL(url);
			URLConnection dataConn = dataURL.openConnection();
			dataIn = new BufferedReader(new InputStreamReader(dataConn.getInputStream(),"utf-8"));
			String str;
			while ((str = dataIn.readLine()) != null) {
				dataBuffer.append(str);
			}
			dataIn.close();
		}catch(java.io.IOException e){
			dataBuffer.setLength(0);
			if(dataIn != null){
				try{ dataIn.close(); }catch(java.io.IOException ignored){}
			}
		}
		return dataBuffer.toString();
	}
}
