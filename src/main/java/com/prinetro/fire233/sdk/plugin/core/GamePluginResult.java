/*
 * Pairs a success or error status with a message and renders both as the JSON the page receives.
 */
package com.prinetro.fire233.sdk.plugin.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件返回给页面的结果
 */
public class GamePluginResult {

    public enum Status {
        SUCCESS, ERROR
    }

    private Status status;
    private String message;

    public GamePluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public String toJSONString() {
        JSONObject object = new JSONObject();
        try {
            // ERROR with "App.x: no plugin action" gives {"status":"error","message":"App.x: no
            // plugin action"}. A null message leaves the key out, because put with null removes
            // it.
            object.put("status", status.name().toLowerCase());
            object.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
