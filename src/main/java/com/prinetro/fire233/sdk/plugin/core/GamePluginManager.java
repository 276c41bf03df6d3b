/*
 * Holds the plugins by service name and broadcasts the activity's events to each one, in the order
 * they were added. Every plugin shares the manager's delegate to reach the activity and the page.
 */
package com.prinetro.fire233.sdk.plugin.core;

import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件管理: the plugins by service, and the activity's events handed to each of them
 */
public class GamePluginManager {

    private GameWebViewDelegate mWebView;
    private Map<String, GamePlugin> mPlugins = new LinkedHashMap<String, GamePlugin>();

    public GamePluginManager(GameWebViewDelegate webView) {
        mWebView = webView;
    }

    public void addPlugin(String service, GamePlugin plugin) {
        // The fields are set before pluginInitialize so initialization can already use the
        // delegate.
        plugin.mWebView = mWebView;
        plugin.mActivityInterface = mWebView;
        // Adding under an existing name replaces the earlier plugin, which then gets no further
        // events and no onDestroy.
        mPlugins.put(service, plugin);
        plugin.pluginInitialize();
    }

    public GamePlugin getPlugin(String service) {
        return mPlugins.get(service);
    }

    public GameWebViewDelegate getWebView() {
        return mWebView;
    }

    public void postMessage(String id, Object data) {
        // onMessage return values are ignored. A plugin that throws stops the broadcast for every
        // plugin after it.
        for (GamePlugin plugin : mPlugins.values()) {
            plugin.onMessage(id, data);
        }
    }

    public void postResult(String action, GamePluginResult pluginResult) {
        for (GamePlugin plugin : mPlugins.values()) {
            plugin.onPostResult(action, pluginResult);
        }
    }

    public void onResume(boolean multitasking) {
        for (GamePlugin plugin : mPlugins.values()) {
            plugin.onResume(multitasking);
        }
    }

    public void onPause(boolean multitasking) {
        for (GamePlugin plugin : mPlugins.values()) {
            plugin.onPause(multitasking);
        }
    }

    public void onDestroy() {
        for (GamePlugin plugin : mPlugins.values()) {
            plugin.onDestroy();
        }
    }
}
