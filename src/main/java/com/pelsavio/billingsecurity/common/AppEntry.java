/*
 * A mutable holder for one listed app; the constructor stores its first argument as name and its
 * second as label.
 */
package com.pelsavio.billingsecurity.common;

import android.graphics.drawable.Drawable;

public class AppEntry {

    public String name;
    public String label;
    public Drawable icon;

    public AppEntry(String pname, String name, Drawable icon){
        this.name = pname;
        this.label = name;
        this.icon = icon;
    }
    public AppEntry(){
    }
}
