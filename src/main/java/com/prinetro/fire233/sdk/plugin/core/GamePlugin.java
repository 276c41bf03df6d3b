/*
 * Base class for plugins, with do-nothing defaults so that a plugin overrides only the hooks it
 * uses.
 */
package com.prinetro.fire233.sdk.plugin.core;

import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;

import org.json.JSONException;

/**
 * 插件基类: GamePluginManager sets mWebView and mActivityInterface, then calls pluginInitialize
 */
public class GamePlugin {

    /**
     * Both fields hold the same object and stay null until the plugin is added.
     */
    protected GameWebViewDelegate mWebView;
    protected GameWebViewDelegate mActivityInterface;

    public void pluginInitialize() {
    }

    // false: the plugin doesn't take the action
    public boolean execute(String action, String data, GamePluginCallbackContext callbackContext) throws JSONException {
        // This default false makes GameBridge answer the page with a no plugin action error.
        return false;
    }

    public Object syncExecute(String action, String data, GamePluginCallbackContext callbackContext) throws JSONException {
        // The null default is returned to the page as null, with no error sent.
        return null;
    }

    /**
     * Called on every plugin for each postResult, and GamePluginManager ignores the return value.
     */
    public Object onPostResult(String action, GamePluginResult pluginResult) {
        return null;
    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onResume(boolean multitasking) {
    }

    public void onPause(boolean multitasking) {
    }

    public void onDestroy() {
    }
}
