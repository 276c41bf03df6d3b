/*
 * Turns calls from the page into plugin calls. The service name picks the plugin from
 * GamePluginManager, and a GamePluginCallbackContext built from the callback id carries any answer
 * or error back to the page. jsExecSync runs on the caller's own thread and hands the plugin's
 * value back directly.
 */
package com.prinetro.fire233.sdk.plugin.core;

import android.util.Log;

/**
 * 页面调用 -> 插件: hands (service, action, callback id, data) to the plugin registered for the service
 */
public class GameBridge {

    private GamePluginManager mPluginManager;

    public GameBridge(GamePluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    // 异步调用: runs the plugin's execute on the UI thread
    public void jsExec(final String service, final String action, final String callbackId, final String data) {
        mPluginManager.getWebView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GamePluginCallbackContext callbackContext = new GamePluginCallbackContext(callbackId, mPluginManager.getWebView());
                GamePlugin plugin = mPluginManager.getPlugin(service);
                try {
                    // A missing plugin and execute returning false both answer the page with an
                    // error such as "App.foo: no plugin action". Thrown exceptions also become
                    // errors instead of escaping the UI thread.
                    if (plugin == null || !plugin.execute(action, data, callbackContext)) {
                        sendError(callbackContext, service, action, "no plugin action");
                    }
                } catch (Exception e) {
                    sendError(callbackContext, service, action, String.valueOf(e));
                }
            }
        });
    }

    // 同步调用: the plugin's value is returned to the page
    public String jsExecSync(String service, String action, String callbackId, String data) {
        GamePluginCallbackContext callbackContext = new GamePluginCallbackContext(callbackId, mPluginManager.getWebView());
        GamePlugin plugin = mPluginManager.getPlugin(service);
        if (plugin == null) {
            sendError(callbackContext, service, action, "no plugin action");
            return null;
        }
        try {
            Object result = plugin.syncExecute(action, data, callbackContext);
            // A null from syncExecute reaches the page as null, with no error callback. Any other
            // value is turned into a string.
            return result == null ? null : String.valueOf(result);
        } catch (Exception e) {
            sendError(callbackContext, service, action, String.valueOf(e));
            return null;
        }
    }

    private void sendError(GamePluginCallbackContext callbackContext, String service, String action, String message) {
        Log.i("sss", "jsExec " + service + "." + action + ": " + message);
        // Sent with type "0", so the page receives it through hdJsConn.callback under the call's
        // id.
        callbackContext.sendPluginResult(new GamePluginResult(GamePluginResult.Status.ERROR, service + "." + action + ": " + message));
    }
}
