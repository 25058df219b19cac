package oblevan.greetingscards;

import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: opens the menu and closes itself.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }
}
