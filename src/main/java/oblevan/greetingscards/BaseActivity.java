package oblevan.greetingscards;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every screen starts from here, so each one shows the language that LocaleManager stored.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
