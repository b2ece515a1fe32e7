package localization;

import net.zentetor.babysleep.R;

/**
 * The languages the app offers in its language dialog.
 */
public enum Language {
    ENGLISH("en", R.string.language_english),
    GERMAN("de", R.string.language_german),
    SPANISH("es", R.string.language_spanish),
    FRENCH("fr", R.string.language_french);

    private final String code;
    private final int nameResId;

    Language(String code, int nameResId) {
        this.code = code;
        this.nameResId = nameResId;
    }

    public String getCode() {
        return code;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * Returns the language with the given code, or null when no language has it.
     */
    public static Language fromCode(String code) {
        for (Language language : values()) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        return null;
    }
}
