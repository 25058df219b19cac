/*
 * Checks with Robolectric the navigation and the smaller screens. It covers the menu entries and
 * top-bar icons, the language picker and its relaunch, the guide steps, the rating dialog
 * schedule, and the back key in MainActivity's search field. Screens are built one by one. What a
 * click opened is read from the shadow's next started intent, and the target screen is not run.
 * The rating test depends on the count of MainActivity openings being kept from one Stand.openMain
 * call to the next within the test.
 */
package oblevan.greetingscards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void menuEntriesAndSettingsIconsOpenTheirScreens() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        int[] entries = {R.id.menu_greetings, R.id.menu_quotes, R.id.menu_wallpapers, R.id.menu_language, R.id.menu_guide};
        // The three arrays line up by index: entry i must open screen i with mode i, and null
        // marks entries that carry no mode.
        String[] screens = {"MainActivity", "MainActivity", "MainActivity", "LanguageActivity", "GuideActivity2"};
        String[] modes = {"greetings", "quotes", "wallpapers", null, null};
        for (int i = 0; i < entries.length; i++) {
            menu.findViewById(entries[i]).performClick();
            // Each call takes the intent off the queue, so every loop turn checks only the intent
            // from its own click.
            Intent opened = shadowOf(menu).getNextStartedActivity();
            assertEquals("oblevan.greetingscards." + screens[i], opened.getComponent().getClassName());
            assertEquals(modes[i], opened.getStringExtra("search_mode"));
        }

        // These four screens share the top bar: its settings icon opens the menu, the pro icon is
        // hidden, and ln_back finishes the screen.
        for (Activity screen : new Activity[] {Stand.openMain("quotes"), Robolectric.buildActivity(GuideActivity2.class).setup().get(),
                Robolectric.buildActivity(GuideActivity3.class).setup().get(), Robolectric.buildActivity(GuideActivity4.class).setup().get()}) {
            screen.findViewById(R.id.top_settings).performClick();
            assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertEquals(View.GONE, screen.findViewById(R.id.top_pro).getVisibility());
            screen.findViewById(R.id.ln_back).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void eachLanguageIsStoredAndShownAfterTheRelaunch() {
        int[] entries = {R.id.tv_en, R.id.tv_de, R.id.tv_es, R.id.tv_fr, R.id.tv_it, R.id.tv_pt, R.id.tv_ru, R.id.tv_uk, R.id.tv_hi};
        // The greeting at index i is what a newly built menu must show after language entry i is
        // picked.
        String[] greetings = {"Greetings", "Grüße", "Saludos", "Vœux", "Auguri", "Saudações", "Поздравления", "Привітання", "शुभकामनाएँ"};
        // The JVM's own manager is saved here and put back in the finally below, so other tests
        // keep it.
        SecurityManager system = System.getSecurityManager();
        // The screen ends the process after the relaunch: here that exit is refused instead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Allowing every other permission check leaves the exit as the only thing refused.
            @Override
            public void checkPermission(Permission permission) { }
        });
        try {
            for (int i = 0; i < entries.length; i++) {
                LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
                try {
                    language.findViewById(entries[i]).performClick();
                } catch (SecurityException exit) {
                    // When the exit happens it must carry status 0; a click that does not exit
                    // skips this check.
                    assertEquals("exit 0", exit.getMessage());
                }
                Intent relaunch = shadowOf(language).getNextStartedActivity();
                assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
                // The flags must be exactly these two, with no others set.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());

                // A menu built after the pick shows the new language, since BaseActivity applies
                // the stored one when the menu's context is attached.
                MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
                assertEquals(greetings[i], ((TextView) menu.findViewById(R.id.menu_greetings)).getText().toString());
            }
        } finally {
            System.setSecurityManager(system);
        }

        // After the loop the stored language is Hindi, the last entry, and back must still finish
        // the screen.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.ln_back).performClick();
        assertTrue(language.isFinishing());
    }

    @Test
    public void guideLeadsStepByStepAndItsLastStepCloses() {
        // Both the step area and the got-it area lead from step 2 to 3 and from 3 to 4, and each
        // closes the screen it was clicked on.
        for (int target : new int[] {R.id.ln_step, R.id.got_it_layout}) {
            GuideActivity2 second = Robolectric.buildActivity(GuideActivity2.class).setup().get();
            second.findViewById(target).performClick();
            assertTrue(second.isFinishing());
            Intent third = shadowOf(second).getNextStartedActivity();
            assertEquals(GuideActivity3.class.getName(), third.getComponent().getClassName());

            GuideActivity3 thirdScreen = Robolectric.buildActivity(GuideActivity3.class, third).setup().get();
            thirdScreen.findViewById(target).performClick();
            assertTrue(thirdScreen.isFinishing());
            assertEquals(GuideActivity4.class.getName(), shadowOf(thirdScreen).getNextStartedActivity().getComponent().getClassName());
        }

        GuideActivity4 last = Robolectric.buildActivity(GuideActivity4.class).setup().get();
        last.findViewById(R.id.ln_step).performClick();
        // On the last step the step area neither closes the screen nor opens another; only got-it
        // closes it.
        assertFalse(last.isFinishing());
        assertNull(shadowOf(last).getNextStartedActivity());
        last.findViewById(R.id.got_it_layout).performClick();
        assertTrue(last.isFinishing());
    }

    @Test
    public void ratingDialogShowsOnTheFourthOpeningAndEveryThirdAfter() {
        // Openings 1 to 3 show no dialog. The fourth shows it, and after that every third one
        // does: 4, 7, 10.
        for (int opening = 1; opening <= 3; opening++) {
            Stand.openMain("greetings");
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        MainActivity fourth = Stand.openMain("greetings");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fourth.getString(R.string.rateTitle), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(fourth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=oblevan.greetingscards", store.getDataString());

        // Resetting clears the latest dialog, so the null check below covers only openings 5 and
        // 6.
        ShadowAlertDialog.reset();
        Stand.openMain("greetings");
        Stand.openMain("greetings");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The seventh opening shows the dialog again, and its Later button only closes it.
        Stand.openMain("greetings");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
    }

    @Test
    public void backKeyReleaseInTheSearchFieldGoesBackUnlessItHidesTheKeyboard() {
        MainActivity activity = Stand.openMain("wallpapers");
        MySearchView searchView = activity.findViewById(R.id.searchView);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A tap on the field focuses it and shows the keyboard. Robolectric's activity answers
        // getCurrentFocus() with what a test tells it.
        View field = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        keyboard.showSoftInput(field, 0);

        // With the field focused and the keyboard shown, the back press only hides the keyboard,
        // so the screen stays.
        searchView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        searchView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // With nothing focused no keyboard is hidden.
        shadowOf(activity).setCurrentFocus(null);
        // With no focused view a back release hides nothing and goes back, finishing the screen.
        searchView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
