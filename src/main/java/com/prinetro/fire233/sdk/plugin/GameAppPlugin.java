/*
 * Exposes app-level actions to the page's JavaScript bridge and pushes device events back to it.
 * pluginInitialize registers the action names under "App" and registers telephony and connectivity
 * broadcast receivers, which onDestroy unregisters. execute handles the asynchronous actions:
 * opening a URL, closing the app, taking a screenshot, and sending promotion and payment reports.
 * syncExecute answers only checkInterface. onMessage, onPostResult and the lifecycle callbacks
 * forward key, keyboard, rotation, call, network, resume and pause events to hdJsConn functions
 * through mWebView. paySuccess reports the amount that GameX5WebViewClient stored from the last
 * prepare-pay request.
 */
package com.prinetro.fire233.sdk.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;
import com.prinetro.fire233.sdk.plugin.core.GamePlugin;
import com.prinetro.fire233.sdk.plugin.core.GamePluginCallbackContext;
import com.prinetro.fire233.sdk.plugin.core.GamePluginResult;
import com.prinetro.fire233.sdk.plugin.ext.app.AppResult;
import com.prinetro.fire233.sdk.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mWebView and mActivityInterface are not declared here, so they come from the GamePlugin
 * hierarchy.
 */
public class GameAppPlugin extends GamePlugin {
	// 所有插件可拦截的后台通知
	public static final String POST_ACTION_BACK_BUTTON = "backButton";
	/**
	 * These ids are compared by exact string equality in onMessage and onPostResult, so senders
	 * should pass these constants rather than retype the words.
	 */
	public static final String POST_ACTION_MENU_BUTTON = "menuButton";
	public static final String POST_ACTION_KEYBOARD = "keyboard";
	public static final String POST_ACTION_ROTATION = "ratation";
	public static final String POST_ACTION_SEARCH = "searchButton";
	public static final String POST_ACTION_VOLUME_BUTTON = "volumeButton";

	/**
	 * The receiver instances are kept so onDestroy can unregister the same objects that were
	 * registered.
	 */
	private BroadcastReceiver telephonyReceiver;
	private ConnectivityManager connectivityManager;
	private BroadcastReceiver networkReceiver;

	/**
	 * Registers the names the page may call, then registers both receivers. Until onDestroy runs,
	 * each receiver holds a reference to the activity.
	 */
	@Override
	public void pluginInitialize() {
		// 注册插件Action列表
		ArrayList<String> actions = new ArrayList<String>();
		actions.add("backToApp");
		actions.add("checkInterface");
		actions.add("goToUrl");
		actions.add("screenshot");
		actions.add("channelDataSend");
		actions.add("paySuccess");

		GamePluginConfig.registerAction("App", actions);

		// 电话广播
		initTelephonyReceiver();
		initNetworkReceiver();
	}

	/**
	 * Returns true for the five handled actions without using callbackContext. Any other action,
	 * including checkInterface, is passed to the base class.
	 */
	@Override
	public boolean execute(String action, String data, GamePluginCallbackContext callbackContext) throws JSONException {
		if (action.equals("goToUrl")) {
			goToUrl(data);
			return true;
		} else if (action.equals("backToApp")) {
			backToApp();
			return true;
		}else if (action.equals("screenshot")) {
			screenshot();
			return true;
		}else if (action.equals("channelDataSend")) {
			channelDataSend(data);
			return true;
		}
		else if (action.equals("paySuccess")) {
			paySuccess(data);
			return true;
		}
		return super.execute(action, data, callbackContext);
	}

	/**
	 * Returns a value directly to the caller; only checkInterface is answered, and every other
	 * action gets null.
	 */
	@Override
	public Object syncExecute(String action, String data, GamePluginCallbackContext callbackContext) throws JSONException {
		if (action.equals("checkInterface")) {
			return checkInterface();
		}
		return null;
	}

	/**
	 * A backButton result is sent to hdJsConn.backButton and true is returned without calling
	 * super. A menuButton result sends a new menu notification and still falls through to super,
	 * so both run.
	 */
	@Override
	public Object onPostResult(String action, GamePluginResult pluginResult) {

		if (action.equals(POST_ACTION_BACK_BUTTON)) {
			mWebView.sendPluginResult(pluginResult, "hdJsConn." + POST_ACTION_BACK_BUTTON, "1");
			return true;
		} else if (action.equals(POST_ACTION_MENU_BUTTON)) {
			sendMenuButton();
		}

		return super.onPostResult(action, pluginResult);
	}

	/**
	 * Back and menu return true and stop there. Keyboard, rotation and volume cast data to String,
	 * so a non-String payload throws ClassCastException. After their send, these cases, like
	 * search and unknown ids, continue to super.
	 */
	@Override
	public Object onMessage(String id, Object data) {

		if (id.equals(POST_ACTION_BACK_BUTTON)) {
			sendBackButtonResult();
			return true;
		} else if (id.equals(POST_ACTION_MENU_BUTTON)) {
			sendMenuButton();
			return true;
		} else if (id.equals(POST_ACTION_KEYBOARD)) {
			sendKeyboard((String) data);
		} else if (id.equals(POST_ACTION_ROTATION)) {
			sendRotation((String) data);
		} else if (id.equals(POST_ACTION_SEARCH)) {
			sendSearchButton();
		} else if (id.equals(POST_ACTION_VOLUME_BUTTON)) {
			sendVolumeButton((String) data);
		}

		return super.onMessage(id, data);
	}

	/**
	 * The page is notified only after the base class has handled the resume; pause below follows
	 * the same order.
	 */
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		sendResumeResult();
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		sendPauseResult();
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
	 * relies on pluginInitialize having run first.
	 */
	@Override
	public void onDestroy() {
		Log.d("Test", "onDestroy");
		// telephone receiver
		mActivityInterface.getActivity().unregisterReceiver(telephonyReceiver);
		mActivityInterface.getActivity().unregisterReceiver(networkReceiver);
	}

	public String checkInterface() {
		return GamePluginConfig.getActiveActions();
	}

	/**
	 * Null or empty URLs are ignored. If no app handles the URI, startActivity throws
	 * ActivityNotFoundException, and the exception reaches the caller.
	 */
	public void goToUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivityInterface.getActivity().startActivity(intent);
		}
	}

	public void backToApp() {
		mActivityInterface.onCloseApp();
	}

	/**
	 * Expects a JSON object whose "action" field selects one of three promotion reports, and each
	 * report receives the whole raw JSON string. A missing "action" key or invalid JSON raises
	 * JSONException, which is only printed, and an unknown action does nothing.
	 */
	public void channelDataSend(String data) {
		Log.i("sss", "channelDatasend:" + data);
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject object = new JSONObject(data);
				String action = object.getString("action");
				if (!TextUtils.isEmpty(action)) {
					if ("enterGameLog".equals(action)) {
						//点击进入游戏 action 为 enterGameLog 及时 CPS 推广上报
						GameCpsPromotoReport.marketReportEnterGame(mActivityInterface.getActivity(), data);
					} else if ("createRoleLog".equals(action)) {
						//创建角色结束时 action 为 createRoleLog 及时 CPS 推广上报
						GameCpsPromotoReport.marketReportCreateRole(mActivityInterface.getActivity(), data);
					} else if ("levelUpLog".equals(action)) {
						//角色升级时 action 为 levelUpLog 及时 CPS 推广上报
						GameCpsPromotoReport.marketReportLevelUp(mActivityInterface.getActivity(), data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 充值成功回调时调用
	 *
	 * @param data 订单号
	 */
	public void paySuccess(String data) {
		// The report sends the order number passed in along with the stored money, so the amount
		// is whatever the latest prepare-pay request set, or "0" if none has been seen.
		Log.i("sss", "paySuccess orderNum:" + data + " game_order:" +GameX5WebViewClient.game_order + " money:"+GameX5WebViewClient.money);
		if(!TextUtils.isEmpty(data)){
			GameCpsPromotoReport.marketReportPay(mActivityInterface.getActivity(),data,GameX5WebViewClient.money);
		}
	}

	/**
	 * Does nothing unless GameCache.hasPermission is set. Otherwise it writes the activity's decor
	 * view as a PNG named with the current millisecond time in an "xdgame" folder on external
	 * storage. It then adds the image to MediaStore and broadcasts a media scan so gallery apps
	 * can list it.
	 */
	public void screenshot(){
		//检查权限
		if (!GameCache.hasPermission)
		{
			return;
		}
		File nf = new File(Environment.getExternalStorageDirectory(), "xdgame");
		//判断文件夹是否存在,如果不存在就创建，否则不创建
		if (!nf.exists()) {
			nf.mkdirs();
		}
		File mypath = new File(nf, "xdgame_" +System.currentTimeMillis()+".png");
		String filePath = mypath.getAbsolutePath();
		View decorView = mActivityInterface.getActivity().getWindow().getDecorView();
		// getDrawingCache returns the rendered bitmap only after the cache is enabled and built,
		// and it can still return null.
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap bitmap = decorView.getDrawingCache();
		if(bitmap!=null)
		{
			System.out.println("bitmap got!");
			try {
				FileOutputStream os = new FileOutputStream(filePath);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				System.out.println("file"+filePath+"output done.");
				os.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println("bitmap is NULL!");
		}
		// Runs even when no bitmap was written; in that case insertImage throws
		// FileNotFoundException, which is printed.
		try {
			MediaStore.Images.Media.insertImage(mActivityInterface.getActivity().getContentResolver(), filePath, mypath.getName(), null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The toast appears only if the file was actually created.
		if(mypath.exists()){
			Toast.makeText(mActivityInterface.getActivity(), "账号已截图保存",Toast.LENGTH_SHORT).show();
		}
		//发广播更新系统库
		Uri uri = Uri.parse("file://"+filePath);
		mActivityInterface.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
	}
	/**
	 * Ringing and off-hook both send startCallButton, and idle sends endCallButton. A null intent,
	 * an intent with another action, or an intent without a state extra is ignored.
	 */
	private void initTelephonyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		telephonyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}

				if (!intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					return;
				}

				if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
					return;
				}

				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					sendStartCallButton();
				} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					sendStartCallButton();
				} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					sendEndCallButton();
				}
			}
		};
		mActivityInterface.getActivity().registerReceiver(telephonyReceiver, intentFilter);
	}

	private void initNetworkReceiver() {
		// connectivity manager
		connectivityManager = (ConnectivityManager) mActivityInterface.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The null check stops a second call from registering a second receiver.
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Uses the currently active network from ConnectivityManager and ignores the
					// broadcast's own extras.
					updateConnectionInfo(connectivityManager.getActiveNetworkInfo());
				}
			};
			mActivityInterface.getActivity().registerReceiver(networkReceiver, intentFilter);
		}

	}

	private void updateConnectionInfo(NetworkInfo info) {
		String connectionType = getConnectionInfo(info);
		if (connectionType.equals("none")) {
			sendOffline();
		} else {
			sendOnline(connectionType);
		}
	}

	/**
	 * Returns "none" when there is no active network or it is not connected; otherwise returns the
	 * type name from CommonUtils.getType, which sendOnline passes to the page.
	 */
	private String getConnectionInfo(NetworkInfo info) {

		String connectionTypeString = "none";

		if (info == null) {
			return connectionTypeString;
		}
		if (info.isConnected()) {
			connectionTypeString = CommonUtils.getType(info);
		}

		return connectionTypeString;
	}

	// 通知返回键被点击
	private void sendBackButtonResult() {
		// Each sender wraps a SUCCESS AppResult with an empty message or the given text and sends
		// it to a named hdJsConn function with the same third argument, "1".
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn." + POST_ACTION_BACK_BUTTON, "1");
	}

	// 通知系统已唤起(resume)
	private void sendResumeResult() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.resume", "1");
	}

	// 通知系统已暂停(pause)
	private void sendPauseResult() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.pause", "1");
	}

	// 通知电话已挂断
	private void sendEndCallButton() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.endCallButton", "1");
	}

	// 通知电话被接听/来电
	private void sendStartCallButton() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.startCallButton", "1");
	}

	// 通知系统的菜单按钮被点击
	private void sendMenuButton() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.menuButton", "1");
	}

	// 通知网络已断开
	private void sendOffline() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.offline", "1");
	}

	// 通知网络已连接
	private void sendOnline(String msg) {
		// The message is the connection type string produced by getConnectionInfo.
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, msg);
		mWebView.sendPluginResult(appResult, "hdJsConn.online", "1");
	}

	// 通知键盘的高度发生变化
	private void sendKeyboard(String msg) {
		// The message is the string payload that arrived with the keyboard id in onMessage.
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, msg);
		mWebView.sendPluginResult(appResult, "hdJsConn.keyboard", "1");
	}

	// 通知系统横竖屏切换
	private void sendRotation(String msg) {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, msg);
		mWebView.sendPluginResult(appResult, "hdJsConn.rotation", "1");
	}

	// 通知系统搜索按钮被点击
	private void sendSearchButton() {
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, "");
		mWebView.sendPluginResult(appResult, "hdJsConn.searchButton", "1");
	}

	// 通知音量键被点击
	private void sendVolumeButton(String msg) {
		// The message is the string payload that arrived with the volumeButton id in onMessage.
		AppResult appResult = new AppResult(AppResult.Status.SUCCESS, msg);
		mWebView.sendPluginResult(appResult, "hdJsConn.volumeButton", "1");
	}

}
