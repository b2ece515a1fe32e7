/*
 * Wraps the app's default SharedPreferences behind static getters and setters. Typed values go
 * through Key objects that carry a name, a value class and a default, and getValue and putValue
 * choose the matching SharedPreferences call by that class. Other flags and string sets use plain
 * string keys directly. init must run before any other method, since every method reads the static
 * preferences field, and init also upgrades stored data to prefs version 2.
 */
package app.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class Prefs {
    // Stores the prefs schema version; it reads 0 when nothing has been written yet.
    private static final Key<Integer> versionKey = new Key<>("PREFS_VERSION", Integer.class, 0);

    public static final Key<String> playingSoundsKey = new Key<>("PLAYING_SOUNDS", String.class, "");
    public static final Key<Boolean> proVersionPurchasedKey = new Key<>("IS_PRO_VERSION_PURCHASED", Boolean.class, false);
    public static final Key<Long> timerStartedKey = new Key<>("TIMER_STARTED_TIME", Long.class, 0L);
    public static final Key<Long> timerDurationKey = new Key<>("TIMER_DURATION_IN_MILLIS", Long.class, 0L);
    // Its default is null, so getValue returns null until a language is chosen, which LocaleHelper
    // uses to tell "no choice" apart.
    public static final Key<String> preselectedLanguageKey = new Key<>("PRESELECTED_LANG",String.class, null);
    public static final Key<Boolean> welcomeScreenShownKey = new Key<>("WAS_WELCOME_SCREEN_SHOWN", Boolean.class, false);
    public static final Key<Boolean> freshInstallPromoShownKey = new Key<>("FRESH_INSTALL_UPGRADE_PROMO_SHOWN", Boolean.class, false);
    private static final Key<Long> upgradeDisplayCountKey = new Key<>("KEY_UPGRADE_SCREEN_DISPLAY_COUNT",Long.class, 0L);
    public static final Key<Boolean> upgradeScreenClosedKey = new Key<>("KEY_FLAG_UPGRADE_SCREEN_CLOSED",Boolean.class, false);

    private static final String KEY_PERMANENTLY_DENIED_PERMISSIONS = "KEY_PERMANENTLY_DENIED_PERMISSIONS";
    private static final String KEY_WHATS_NEW_DISPLAYED_ = "KEY_WHATS_NEW_DISPLAYED_";
    private static final String KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION = "KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION";
    private static final String KEY_OWNED_PURCHASES = "KEY_OWNED_PURCHASES";
    private static final String KEY_IS_FORCE_PLAY_PASS = "KEY_IS_FORCE_PLAY_PASS";
    private static final String KEY_HAS_PLAY_PASS = "KEY_HAS_PLAY_PASS";

    private static SharedPreferences preferences;

    public static void addPermanentlyDeniedPermissions(@NonNull @Size(min = 1L) String... permissions) {
        Set<String> currentPermissions = getPermanentlyDeniedPermissions();
        // The store returns null when the set was never written.
        if (currentPermissions == null) {
            currentPermissions = new HashSet<>();
        }
        // A copy: the store's own set, changed in place, would compare equal and not be written.
        currentPermissions = new HashSet<>(currentPermissions);

        currentPermissions.addAll(Arrays.asList(permissions));
        // Writes the merged set, so earlier denied permissions are kept and repeats collapse in
        // the set.
        setPermanentlyDeniedPermissions(currentPermissions);

    }

    public static void init(Context appContext) {
        if (preferences == null) {
            // Only the first call takes effect and runs the migration; later calls are ignored.
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            migrateIfNeeded();
        }
    }

    private static void migrateIfNeeded() {
        int version = getValue(versionKey);
        // Any version other than 2 is rewritten to 2: a fresh install at 0 only gets the version
        // stamp, while version 1 also gets the welcome flag.
        boolean needsMigration = version != 2;
        if (needsMigration) {
            if (version == 1) {
                //users coming from the previous prefs version are marked as having seen the welcome screen
                putValue(welcomeScreenShownKey, true);
            }
            putValue(versionKey, 2);
        }
    }

    public static <T> T getValue(Key<T> key) {

        // Classes are compared by identity, so only Boolean, String, Integer and Long keys are
        // readable and anything else throws.
        if (key.getType() == Boolean.class) {
            // The stored value or the key's default is cast to the key's class, so a Key<Boolean>
            // returns a Boolean.
            return key.getType().cast(preferences.getBoolean(key.getName(), (Boolean) key.getDefaultValue()));
        }else if (key.getType() == String.class){
            return key.getType().cast(preferences.getString(key.getName(), (String) key.getDefaultValue()));
        }
        else if (key.getType() == Integer.class){
            return key.getType().cast(preferences.getInt(key.getName(), (Integer) key.getDefaultValue()));
        }
        else if (key.getType() == Long.class) {
            return key.getType().cast(preferences.getLong(key.getName(), (Long) key.getDefaultValue()));
        }
        else {
            throw new IllegalArgumentException("Unsupported key class");
        }
    }


    public static void setPermanentlyDeniedPermissions(@Nullable Set<String> permissions) {
        SharedPreferences.Editor edit = preferences.edit();
        // Passing null to putStringSet removes the entry, so a later read returns null.
        edit.putStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, permissions);
        edit.apply();
    }


    public static void setWhatsNewDisplayed(int versionCode) {
        // One flag per version code, so "what's new" for version 42 is stored as
        // KEY_WHATS_NEW_DISPLAYED_ followed by 42.
        preferences.edit().putBoolean(KEY_WHATS_NEW_DISPLAYED_ + versionCode, true).apply();
    }

    public static <T> void putValue(Key<T> key, T value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A failed cast or unsupported class is only logged; apply still runs, so any other
        // pending edits are written and this key keeps its old value.
        try {
            if (key.getType() == Boolean.class) {
                editor.putBoolean(key.getName(), (Boolean) value);
            }
            else if (key.getType() == String.class) {
                // A null String removes the key, so its next read returns the key's default.
                editor.putString(key.getName(), (String) value);
            }
            else if (key.getType() == Integer.class) {
                editor.putInt(key.getName(), (Integer) value);
            }
            else if (key.getType() == Long.class) {
                editor.putLong(key.getName(), (Long) value);
            }
            else {
                throw new IllegalArgumentException("Unsupported key class key");
            }
        } catch (Exception e) {
            Log.e("Prefs writing failed", e.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getValue right after sees the new value.
        editor.apply();
    }

    public static boolean isUpgradeScreenClosed() {
        return getValue(Prefs.upgradeScreenClosedKey);
    }

    public static long getNextNotificationPermissionRequestSession() {
        // Returns 0 when no session number has been stored.
        return preferences.getLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, 0);
    }

    @Nullable
    public static Set<String> getOwnedPurchases() {
        // Returns null, not an empty set, when nothing was ever stored.
        return preferences.getStringSet(KEY_OWNED_PURCHASES, null);
    }

    public static Set<String> getPermanentlyDeniedPermissions() {
        return preferences.getStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, null);
    }

    public static long getUpgradeDisplayCount() {
        return getValue(upgradeDisplayCountKey);
    }

    public static boolean hasPlayPass() {
        // The forced flag counts as having the pass even when the stored pass flag is false.
        return preferences.getBoolean(KEY_HAS_PLAY_PASS, false) || isForcePlayPass();
    }

    public static boolean isWhatsNewDisplayed(int versionCode) {
        return preferences.getBoolean(KEY_WHATS_NEW_DISPLAYED_ + versionCode, false);
    }

    public static void incrementUpgradeDisplayCount() {
        long upgradeDisplayCount = getUpgradeDisplayCount();
        // Reads and then writes the count in two steps; starting from the default 0, the first
        // call stores 1.
        putValue(upgradeDisplayCountKey, upgradeDisplayCount + 1);
    }
    public static boolean isForcePlayPass() {
        return preferences.getBoolean(KEY_IS_FORCE_PLAY_PASS, false);
    }

    public static boolean isPro() {
        // True if the pro purchase flag is set or either play pass flag is set.
        return getValue(proVersionPurchasedKey) || hasPlayPass();
    }

    public static void setUpgradeScreenClosed(boolean isClosed) {
        Prefs.putValue(Prefs.upgradeScreenClosedKey, isClosed);
    }
    public static void setForcePlayPass(boolean isForcePlayPass) {
        preferences.edit().putBoolean(KEY_IS_FORCE_PLAY_PASS, isForcePlayPass)
            .apply();
    }
    public static void setHasPlayPass(boolean hasPass) {
        preferences.edit().putBoolean(KEY_HAS_PLAY_PASS, hasPass)
            .apply();
    }

	  public static void setNextNotificationPermissionRequestSession(long nextRequestAppSession) {
        preferences.edit().putLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, nextRequestAppSession)
            .apply();
    }


    public static void setOwnedPurchases(@Nullable Set<String> values) {
        preferences.edit().putStringSet(KEY_OWNED_PURCHASES, values)
            .apply();
    }


    // Ties a preference name to its value class and default, so typed reads and writes of one
    // setting always use the same name and type.
    public static class Key<T> {

        private String name;
        private Class<T> type;

        public Key(String name, Class<T> type, T def) {
            this.name = name;
            this.type = type;
            defaultValue = def;
        }

        public Class<T> getType() {
            return type;
        }

        public T getDefaultValue() {
            return defaultValue;
        }

        public String getName() {
            return name;
        }

        private T defaultValue;

    }

}
