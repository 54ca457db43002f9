/*
 * An immutable holder of one list row's label, path and icon, ordered by label so that lists can
 * be sorted before display.
 */
package com.zalledex.ringpod.filebrowser.list;

import android.graphics.drawable.Drawable;

/**
 * One row of a browser list: the text shown, the path it stands for and its icon. Items sort by
 * their text, ignoring case, so the "." and ".." navigation entries come before the "/name"
 * entries of a folder.
 */
public class BrowserItem implements Comparable<BrowserItem> {
    private final String text;
    private final String path;
    private final Drawable icon;

    public BrowserItem(String text, String path, Drawable icon) {
        this.text = text;
        this.path = path;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public String getPath() {
        return path;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int compareTo(BrowserItem other) {
        // Texts that tie ignoring case fall back to case-sensitive order, so "Music" and "music"
        // get a fixed order and 0 means the texts are identical.
        int result = text.compareToIgnoreCase(other.text);
        return result != 0 ? result : text.compareTo(other.text);
    }
}
