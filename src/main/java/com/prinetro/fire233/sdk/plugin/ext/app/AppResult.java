/*
 * Result type for the App plugin; it adds nothing to GamePluginResult.
 */
package com.prinetro.fire233.sdk.plugin.ext.app;

import com.prinetro.fire233.sdk.plugin.core.GamePluginResult;

/**
 * App 插件的结果
 */
public class AppResult extends GamePluginResult {

    public AppResult(Status status, String message) {
        super(status, message);
    }
}
