/*
 * Holds one tickable entry of a selection dialog. Its kind, label, key and icon are fixed at
 * construction; only the ticked state changes afterwards.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * An entry of the report's selection dialog (a scan kind or an app) that the user ticks.
 */
public class AppItem {
    private final int type;
    private final String name;
    private final String key;
    private final Drawable icon;
    /**
     * The only mutable field: setSelected changes it as the user ticks the row, and isSelected
     * reads it back.
     */
    private boolean selected;

    public AppItem(int type, String name, String key, Drawable icon, boolean selected) {
        this.type = type;
        this.name = name;
        this.key = key;
        this.icon = icon;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
