/*
 * Language picker. Each language row, when tapped, saves its code through LocaleManager on the
 * application context. It then relaunches SplashActivity as the root of a fresh task and ends the
 * process, because onClick always passes restartProcess = true. The back row just closes the
 * picker. Activities are created again from the splash screen in a new process, with no state left
 * over from the old one.
 */
package oblevan.greetingscards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class  LanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Up navigation in the action bar behaves exactly like the Back key.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initView();
    }

    private void initView(){
        LinearLayout back = findViewById(R.id.ln_back);
        TextView tv_en = findViewById(R.id.tv_en);
        TextView tv_de = findViewById(R.id.tv_de);
        TextView tv_es = findViewById(R.id.tv_es);
        TextView tv_fr = findViewById(R.id.tv_fr);
        TextView tv_it = findViewById(R.id.tv_it);
        TextView tv_pt = findViewById(R.id.tv_pt);
        TextView tv_ru = findViewById(R.id.tv_ru);
        TextView tv_uk = findViewById(R.id.tv_uk);
        TextView tv_hi = findViewById(R.id.tv_hi);


        back.setOnClickListener(this);
        tv_en.setOnClickListener(this);
        tv_de.setOnClickListener(this);
        tv_es.setOnClickListener(this);
        tv_fr.setOnClickListener(this);
        tv_it.setOnClickListener(this);
        tv_pt.setOnClickListener(this);
        tv_ru.setOnClickListener(this);
        tv_uk.setOnClickListener(this);
        tv_hi.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each row id maps to a two-letter language code, e.g. tv_uk sends "uk". Clicks from any
        // other view are ignored.
        if (view.getId() == R.id.ln_back) {
            finish();
        } else if (view.getId() == R.id.tv_en) {
            setNewLocale("en", true);
        } else if (view.getId() == R.id.tv_de) {
            setNewLocale("de", true);
        } else if (view.getId() == R.id.tv_es) {
            setNewLocale("es", true);
        } else if (view.getId() == R.id.tv_fr) {
            setNewLocale("fr", true);
        } else if (view.getId() == R.id.tv_it) {
            setNewLocale("it", true);
        } else if (view.getId() == R.id.tv_pt) {
            setNewLocale("pt", true);
        } else if (view.getId() == R.id.tv_ru) {
            setNewLocale("ru", true);
        } else if (view.getId() == R.id.tv_uk) {
            setNewLocale("uk", true);
        } else if (view.getId() == R.id.tv_hi) {
            setNewLocale("hi", true);
        }
    }

    /**
     * The locale is saved before the splash screen is started, so the relaunched app sees the new
     * value. Always returns true.
     */
    private boolean setNewLocale(String locale, boolean restartProcess) {
        LocaleManager.setNewLocale(this.getApplicationContext(), locale);
        Intent i = new Intent(this, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so no
        // screen built with the old language stays behind.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        if (restartProcess) {
            // System.exit runs after startActivity has been queued; the pending splash launch then
            // starts in a new process.
            System.exit(0);
        } else {
            Toast.makeText(this, "Activity restarted", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
