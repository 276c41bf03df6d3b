// Stand-in for Bytedance's GameReportHelper (an ad-attribution service, not served by any
// registry): it only logs the events that the app reports.
package com.bytedance.applog.game;

import android.util.Log;

public class GameReportHelper {

	public static void onEventRegister(String method, boolean isSuccess) {
		Log.i("sss", "GameReportHelper register: " + method + ", " + isSuccess);
	}

	public static void onEventPurchase(String type, String name, String id, int num, String channel,
			String currency, boolean isSuccess, int amount) {
		Log.i("sss", "GameReportHelper purchase: " + name + ", " + amount + " " + currency + ", " + isSuccess);
	}
}
