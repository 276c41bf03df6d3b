/*
 * Keeps the list of action names each service offers and renders them all as JSON.
 */
package com.prinetro.fire233.sdk.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件Action列表
 */
public class GamePluginConfig {

    private static Map<String, ArrayList<String>> activeActions = new LinkedHashMap<String, ArrayList<String>>();

    public static synchronized void registerAction(String service, ArrayList<String> actions) {
        // A second registration for the same service replaces its earlier list.
        activeActions.put(service, actions);
    }

    // {"service": ["action", ...]}
    public static synchronized String getActiveActions() {
        // For example, App with [exit, share] gives {"App":["exit","share"]}. A JSONException
        // returns the object filled only up to that point.
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, ArrayList<String>> entry : activeActions.entrySet()) {
                object.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
