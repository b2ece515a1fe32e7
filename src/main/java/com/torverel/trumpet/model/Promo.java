package com.torverel.trumpet.model;

/**
 * One promo of another app, read from res/raw/promos.json.
 */
public class Promo {

    private final String id;
    private final String title;
    private final String packageName;
    private final int templateId;
    private final String backgroundImage;

    public Promo(String id, String title, String packageName, int templateId, String backgroundImage) {
        this.id = id;
        this.title = title;
        this.packageName = packageName;
        this.templateId = templateId;
        this.backgroundImage = backgroundImage;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * A uri Glide can load, e.g. an android.resource:// uri of a drawable.
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }
}
