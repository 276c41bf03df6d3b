/*
 * Holds a desktop shortcut's name, page URL and logo URL.
 */
package com.prinetro.fire233.sdk.model;

/**
 * 桌面快捷方式
 */
public class ShortCutData {
    public String name;
    public String url;
    public String logoUrl;
}
