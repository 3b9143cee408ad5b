package com.beldario.appid910.start;

/**
 * One promoted item: its text, the link or package it opens, how it opens (type) and its icon.
 * The icon without background and the colour that AppPromoHelper passes are not shown.
 */
public class PopUpItem {

    public String title;
    public String subtitle;
    public String link;
    public int type;
    public int iconRes;

    public PopUpItem(String title, String subtitle, String link, int type, int iconRes, int noBgRes, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.type = type;
        this.iconRes = iconRes;
    }
}
