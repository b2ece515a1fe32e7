package app.host

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.Size
import androidx.core.content.ContextCompat
import com.torverel.ivorysdk.core.Ivory_Java

/**
 * Requests user permission to show notifications, if necessary.
 */
object NotificationPermission {
    /**
     * Requests permission to show notifications via [Activity.requestPermissions], if they haven't
     * been granted. This will immediately check whether [hasPermission] and whether we have been
     * prompted before. If not permission has been granted and the permission hasn't been permanently
     * denied, requests permission to show notifications.
     *
     * @param activity [Activity] to use
     * @return true, if permission has been requested, false otherwise
     */
    @SuppressLint("InlinedApi")
    @JvmStatic
    fun requestIfNeeded(activity: Activity): Boolean {
        if (hasPermission(activity)) {
            // permission has been granted already.
            return false
        }

        // !! throws when the launch-count metric is null. Launches before the stored session are
        // skipped.
        val lastLaunchSession = Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        val nextPromptSession = Prefs.getNextNotificationPermissionRequestSession()
        if (lastLaunchSession!! < nextPromptSession) {
            return false
        }

        // Request permission only if a rationale should be shown or it hasn't been permanently denied
        val shouldShowRationale = shouldShowRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
        if (shouldShowRationale || !wasPreviouslyDenied(Manifest.permission.POST_NOTIFICATIONS)) {
            // The next prompt is allowed five launches later. For example, a prompt at launch 12
            // allows the next one from launch 17.
            Prefs.setNextNotificationPermissionRequestSession(lastLaunchSession + 5L)
            AnalyticsEvents.logPushPrompt()
            // Reached only on Android 13+, because hasPermission returns true earlier on older
            // versions.
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PUSH_PROMPT
            )

            return true
        }

        return false
    }

    /**
     * Returns whether we have permission to show notifications. Only checks the permission on
     * Android 13+. On all other Androids, this will always return true
     *
     * @param context [Context] to use
     * @return true if we have permission to show notifications, false otherwise.
     */
    @JvmStatic
    public fun hasPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.TIRAMISU) {
            // SDK < Tiramisu
            true
        } else {
            // SDK >= Tiramisu
            allGranted(context, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun allGranted(context: Context, @Size(min = 1) vararg permissions: String): Boolean {
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Call from [Activity.onRequestPermissionsResult] to record permissions which have been
     * permanently denied. Once permissions have been recorded as permanently denied, they will
     * not be asked for again.
     *
     * @param activity [Activity] to use
     * @param requestCode the request code that was used when requesting the permission
     * @param permissions the requested permissions. Never null.
     * @param grantResults the grant results for the corresponding permissions
     */
    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        // Pairs each grant result with its permission and groups permissions by result. zip stops
        // at the shorter array.
        val byResult = grantResults
                .zip(permissions)
                .groupBy({ it.first }, { it.second })

        val granted = byResult[PackageManager.PERMISSION_GRANTED] ?: emptyList()
        val denied = byResult[PackageManager.PERMISSION_DENIED] ?: emptyList()

        // Record permanent denial...
        val permanentDenialRecord = denied
                .filter { permission ->
                    // ... if we can't show a permission request rationale anymore
                    !activity.shouldShowRequestPermissionRationale(permission)
                }
        // Recorded for every request code, not only PUSH_PROMPT.
        if (permanentDenialRecord.isNotEmpty()) {
            permanentDenialRecord.toTypedArray().let { permissions ->
                Prefs.addPermanentlyDeniedPermissions(*permissions)
            }
        }

        // Analytics reports the state after the dialog, so a grant made elsewhere also counts as
        // allow.
        if (PUSH_PROMPT == requestCode) {
            if (hasPermission(activity)) {
                AnalyticsEvents.logPushPromptAllow()
            } else {
                AnalyticsEvents.logPushPromptNotEnabled()
            }
        }
    }

    /**
     * Returns whether we should show a rationale for a given permission.
     *
     * @param activity [Activity] to use
     * @param permissions the permissions to check
     * @return true if Android feels that we should explain to the user why we need them,
     *  false otherwise.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun shouldShowRationale(activity: Activity, @Size(min = 1) vararg permissions: String): Boolean {
        return permissions.any { permission ->
            activity.shouldShowRequestPermissionRationale(permission)
        }
    }

    /**
     * Returns whether permissions have been permanently denied by the user.
     *
     * @param permissions the requested permission to query
     * @return true if any of the given permissions has been permanently denied
     */
    private fun wasPreviouslyDenied(@Size(min = 1) vararg permissions: String): Boolean =
            Prefs.getPermanentlyDeniedPermissions()?.let { denied ->
                // Check whether any of the permissions has been denied in the past
                permissions.any { it in denied }
            } ?: false

    /**
     * Request code for notification permission.
     */
    private const val PUSH_PROMPT: Int = 1
}
