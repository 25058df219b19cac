/*
 * Final guide screen, with the same top bar as the earlier steps: the back row closes it, the
 * "pro" icon is hidden and the settings icon opens MenuActivity. The got_it_layout view closes the
 * guide. Because GuideActivity3 finishes itself when it opens this screen, closing here returns to
 * whatever was below the guide in the task.
 */
package oblevan.greetingscards;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuideActivity4 extends BaseActivity {

    private LinearLayout gotItLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide4);

        LinearLayout back = findViewById(R.id.ln_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        ImageView pro = findViewById(R.id.top_pro);
        pro.setVisibility(View.GONE);

        ImageView settings = findViewById(R.id.top_settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity4.this, MenuActivity.class));
            }
        });

        gotItLayout = findViewById(R.id.got_it_layout);

        FrameLayout gotIt = findViewById(R.id.ln_step);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        gotItLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only finishing here is needed; no further guide screen is started.
                finish();
            }
        });


        // setStatusBarColor needs API 21, hence the version guard; the colour matches the other
        // guide screens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#363636"));
        }



    }
}
