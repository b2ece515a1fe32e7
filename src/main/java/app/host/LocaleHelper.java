/*
 * Decides which locale the app runs in and applies it to contexts. A language the user picked is
 * stored in Prefs and takes precedence; without one, the device locale is used if Language knows
 * it, otherwise US English. The chosen Locale is cached in a static field and cleared whenever a
 * new language is saved. The language dialog lists every Language value, saves the pick, logs it
 * and recreates the activity so the new locale is applied.
 */
package app.host;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.applovin.sdk.R;

import java.util.Locale;

import localization.Language;
import analytics.AnalyticsEvent;

public class LocaleHelper {
    private static Locale cachedLocale = null;

    /**
     * Gives the string resource holding the display name of the current language.
     */
    public static int getLanguageResId() {
        return getLanguageResIdFor(getSavedLanguage());
    }

    private static int getLanguageResIdFor(String lang) {
        Language language = Language.fromCode(lang);
        if (language == null) {
            // Codes that Language does not recognise show the English name instead of failing.
            language = Language.ENGLISH;
        }

        return language.getNameResId();
    }

    public static String getSavedLanguage() {
        String lang = Prefs.getValue(Prefs.preselectedLanguageKey);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            // With no saved choice the device language code is returned even if Language does not
            // support it; only an empty device code falls back to the default language's code.
            if (lang == null || lang.equals("")) {
                lang = DEFAULT_LANGUAGE.getCode();
            }
        }
        return lang;
    }

    public static Locale getLocale() {
        if (cachedLocale == null) {
            String lang = Prefs.getValue(Prefs.preselectedLanguageKey);
            if (lang != null) {
                // A saved value wins over the device locale even when the device language is
                // supported.
                cachedLocale = parseLocale(lang);
            } else {
                if (isDeviceLanguageSupported()) {
                    cachedLocale = Locale.getDefault();
                } else {
                    cachedLocale = DEFAULT_LOCALE;
                }
            }
        }
        // Stays cached until saveLanguage clears it, so later changes to the device locale are not
        // picked up in between.
        return cachedLocale;
    }

    private static Locale parseLocale(String lang) {
        Locale newLocale = DEFAULT_LOCALE;
        // "pt_BR" becomes Locale("pt", "BR") and "de" becomes Locale("de"); a value with three or
        // more parts keeps the US default.
        String[] parts = lang.split("_");
        if (parts.length == 1) {
            newLocale = new Locale(parts[0]);
        } else if (parts.length == 2) {
            newLocale = new Locale(parts[0], parts[1]);
        }
        return newLocale;
    }

    private static boolean isDeviceLanguageSupported() {
        Locale deviceLocale = Locale.getDefault();
        String lang = deviceLocale.getLanguage();
        String country = deviceLocale.getCountry();

        Language language = Language.fromCode(lang);
        if (language != null) {
            return true;
        }

        // Language and country are joined with no separator, so a device set to pt and BR is
        // looked up as "ptBR".
        Language languageWithCountry = Language.fromCode(lang + "" + country);
        if (languageWithCountry != null) {
            return true;
        }
        return false;
    }

    public static Context wrapContext(Context context) {
        // With no saved language the context is returned untouched, so the system locale stays in
        // force.
        return hasSavedLanguage() ? applyLocale(context, getLocale()) : context;
    }

    private static void saveLanguage(String language) {
        // The cache is cleared first so the next getLocale call reads the new value.
        cachedLocale = null;
        Prefs.putValue(Prefs.preselectedLanguageKey, language);
    }

    private static Context applyLocale(Context context, Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return applyLocaleApi24(context, locale);
        }
        return applyLocaleLegacy(context, locale);
    }

    public static void showLanguageDialog(final Activity activity) {
        String savedLanguage = getSavedLanguage();

        final Language[] languages = Language.values();
        final String[] languageNames = new String[languages.length];
        // If the saved language matches no Language code, the first entry is shown as selected.
        int preselectedIndex = 0;
        for (int i = 0; i < languages.length; i++) {
            String languageCode = languages[i].getCode();
            // Each entry is the language's localized name read from the activity's resources.
            languageNames[i] = activity.getResources().getString(getLanguageResIdFor(languageCode));

            if (languageCode.equals(savedLanguage)) {
                preselectedIndex = i;
            }
        }

        // The dialog theme comes from the imported R class, while the title below comes from the
        // app's own R.
        AlertDialog.Builder adb = new AlertDialog.Builder(activity, R.style.Base_Theme_AppCompat_Light_Dialog);
        adb.setTitle(app.host.R.string.language_select_dialog_title);
        adb.setSingleChoiceItems(languageNames, preselectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Language selectedLanguage = languages[which];
                // The choice is saved before the activity is recreated, so the new activity picks
                // it up when its context is wrapped.
                LocaleHelper.setLanguage(selectedLanguage.getCode());

                AnalyticsEvents.logEventWithParams(AnalyticsEvent.LANG_SELECTED, selectedLanguage.getCode());
                activity.recreate();
            }
        });

        Dialog d = adb.create();
        d.show();

        // Logged right after show, regardless of whether the user goes on to choose.
        AnalyticsEvents.logEvent(AnalyticsEvent.LANG_DIALOG_SHOWN);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context applyLocaleApi24(Context context, Locale locale) {
        // Both paths also change the process-wide default Locale, so code that formats with
        // Locale.getDefault follows the chosen language.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // The config is applied to a new context, and that new context is what the caller must
        // use.
        return context.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation") private static Context applyLocaleLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        // Older versions change the existing Resources in place, so the same context comes back
        // with its configuration already updated.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }

    static void setLanguage(String language) {
        saveLanguage(language);
    }

    public static boolean hasSavedLanguage() {
        String language = Prefs.getValue(Prefs.preselectedLanguageKey);
        return language != null;
    }

    private static final Locale DEFAULT_LOCALE = Locale.US;
    private static final Language DEFAULT_LANGUAGE = Language.ENGLISH;
}
