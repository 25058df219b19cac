/*
 * Shows the menu and routes each of its five entries through one click listener. Three entries
 * open MainActivity, each with a "search_mode" extra that names its mode, and the other two open
 * the language screen and the guide.
 */
package oblevan.greetingscards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's menu: the three search modes, the language choice and the guide.
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.menu_greetings).setOnClickListener(this);
        findViewById(R.id.menu_quotes).setOnClickListener(this);
        findViewById(R.id.menu_wallpapers).setOnClickListener(this);
        findViewById(R.id.menu_language).setOnClickListener(this);
        findViewById(R.id.menu_guide).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids are compared in turn; a click on any other view does nothing.
        if (view.getId() == R.id.menu_greetings) {
            openSearch("greetings");
        } else if (view.getId() == R.id.menu_quotes) {
            openSearch("quotes");
        } else if (view.getId() == R.id.menu_wallpapers) {
            openSearch("wallpapers");
        } else if (view.getId() == R.id.menu_language) {
            startActivity(new Intent(this, LanguageActivity.class));
        } else if (view.getId() == R.id.menu_guide) {
            startActivity(new Intent(this, GuideActivity2.class));
        }
    }

    /**
     * The mode string is the only extra, and the receiving screen reads it back under the same
     * "search_mode" key.
     */
    private void openSearch(String searchMode) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("search_mode", searchMode);
        startActivity(intent);
    }
}
