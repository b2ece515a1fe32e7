package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.host.LocaleHelper;

/**
 * Base of every screen: the base context is wrapped with the saved language, so each screen
 * follows it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }
}
