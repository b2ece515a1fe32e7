// Stand-in for the maker's platform SDK (Ivory, not available here): the platform side of it.
// It tracks the current activity with activity lifecycle callbacks, grants consent at once (no
// consent server) and shows a plain privacy center dialog.
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class PlatformHelper {

    public static PlatformHelper Instance = new PlatformHelper();

    /** The application, read when this singleton is created; Ivory_Java uses it as its context. */
    final Application application;

    private Activity currentActivity;

    private PlatformHelper() {
        application = currentApplication();
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    /** The last created or resumed activity that is not destroyed, or null. */
    public Activity GetActivity() {
        return currentActivity;
    }

    /** No consent server: every consent category is granted, then the callback runs. */
    public void StartConsentProcess(ConsentCallback callback) {
        Ivory_Java.Instance.Consents.grantAll();
        callback.invoke(true);
    }

    /** Shows the consent state on the current activity; does nothing without one. */
    public void ShowPrivacyCenter() {
        Activity activity = currentActivity;
        if (activity == null) {
            return;
        }
        Ivory_Java.ConsentStatus status =
                Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance);
        String message = status == Ivory_Java.ConsentStatus.ConsentGiven
                ? "Consent is granted."
                : "Consent has not been given yet.";
        new AlertDialog.Builder(activity)
                .setTitle(Ivory_Java.ConsentHelper.GetPrivacyCenterText())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public interface ConsentCallback {

        void invoke(boolean consentGiven);
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
