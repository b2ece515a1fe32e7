// Stand-in for the link resolver of the maker's notifications SDK (not available here):
// opens http(s) payloads in a browser.
package n9;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class a_2 {

    /** An ACTION_VIEW intent for an http or https payload, else null. */
    public static Intent b(Context context, String payload) {
        Uri uri = Uri.parse(payload);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
