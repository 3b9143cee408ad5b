/*
 * Plain mutable holder for one promoted entry, filled once through its constructor and then read
 * directly through its public fields.
 */
package com.beldario.appid910.start;

/**
 * One promoted item: its text, the link or package it opens, how it opens (type), its icon, its
 * icon without background and its own colour.
 */
public class PopUpItem {

    public String title;
    public String subtitle;
    public String link;
    public int type;
    public int iconRes;
    public int noBgRes;
    public int color;

    /**
     * Copies each argument into the field of the same name; nothing is checked, so null strings
     * are kept as given.
     */
    public PopUpItem(String title, String subtitle, String link, int type, int iconRes, int noBgRes, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.type = type;
        this.iconRes = iconRes;
        this.noBgRes = noBgRes;
        this.color = color;
    }
}
