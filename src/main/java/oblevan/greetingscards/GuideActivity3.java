/*
 * Third guide screen: it shows its layout, hides the top "pro" icon and darkens the status bar.
 * The back row closes the screen, the settings icon opens MenuActivity on top of it, and both "got
 * it" views go on to GuideActivity4. Going forward also finishes this screen, so Back from the
 * next screen skips it.
 */
package oblevan.greetingscards;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuideActivity3 extends BaseActivity {

    private LinearLayout gotItLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide3);

        LinearLayout back = findViewById(R.id.ln_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView pro = findViewById(R.id.top_pro);
        // The icon is removed from layout with GONE, not just made invisible, so it takes no space
        // in the top bar.
        pro.setVisibility(View.GONE);


        ImageView settings = findViewById(R.id.top_settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity3.this, MenuActivity.class));
            }
        });

        gotItLayout = findViewById(R.id.got_it_layout);

        FrameLayout gotIt = findViewById(R.id.ln_step);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity3.this, GuideActivity4.class));
                // finish() comes after startActivity so this step leaves the back stack once the
                // next guide screen is launched.
                finish();
            }
        });

        gotItLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity3.this, GuideActivity4.class));
                finish();
            }
        });


        // Window.setStatusBarColor exists only from API 21 (LOLLIPOP), so older devices keep their
        // default colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#363636"));
        }




    }
}
