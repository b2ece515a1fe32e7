package com.torverel.trumpet.model;

/**
 * The host app as Trumpet knows it.
 */
public class App {

    private final String name;
    private final String packageName;
    private final boolean adFree;
    private final String country;
    private final String language;

    /**
     * @param adFree true exactly when the host app cannot show ads.
     */
    public App(String name, String packageName, boolean adFree, String country, String language) {
        this.name = name;
        this.packageName = packageName;
        this.adFree = adFree;
        this.country = country;
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAdFree() {
        return adFree;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }
}
