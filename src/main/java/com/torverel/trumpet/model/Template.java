package com.torverel.trumpet.model;

/**
 * Template ids a promo can name; the carousel shows every template as a small cell.
 */
public final class Template {

    public static final int TEMPLATE_1 = 1;

    private Template() {
    }
}
