/*
 * Shows one step of the guide. The back row closes it, and the settings icon opens MenuActivity on
 * top. Tapping either the step area or the got-it layout opens GuideActivity3 and finishes this
 * screen, so going back from the next step skips this one.
 */
package oblevan.greetingscards;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuideActivity2 extends BaseActivity {

    private LinearLayout gotItLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide2);

        LinearLayout ln_back = findViewById(R.id.ln_back);
        ln_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView top_pro = findViewById(R.id.top_pro);
        // The pro icon is hidden here.
        top_pro.setVisibility(View.GONE);

        ImageView top_settings = findViewById(R.id.top_settings);
        top_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is not finished, so returning from the menu comes back here.
                startActivity(new Intent(GuideActivity2.this,MenuActivity.class));
            }
        });

        gotItLayout = findViewById(R.id.got_it_layout);
        final FrameLayout frameLayout = findViewById(R.id.ln_step);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners do the same thing, so the whole step area acts like the got-it
                // button.
                startActivity(new Intent(GuideActivity2.this,GuideActivity3.class));
                finish();
            }
        });
        gotItLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity2.this,GuideActivity3.class));
                finish();
            }
        });
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#363636"));
        }
    }
}
