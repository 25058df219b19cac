/*
 * Follows app startup under Robolectric, with no server: the splash screen starts MenuActivity,
 * and the intent it started is used to build the menu. Each menu entry's intent is then used to
 * build a MainActivity, which is checked for its mode's title, search hint and example text.
 */
package oblevan.greetingscards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMenuWhoseEntriesOpenTheSearchModes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The next started intent is read once, so each click's intent is read straight after that
        // click.
        Intent menuIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_greetings).performClick();
        MainActivity greetings = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Warmly\nGreetings", ((TextView) greetings.findViewById(R.id.textView6)).getText().toString());
        assertEquals(greetings.getString(R.string.search_hint_greetings),
                ((TextView) greetings.findViewById(androidx.appcompat.R.id.search_src_text)).getHint().toString());

        // The same menu instance is reused, and the next intent comes from this click.
        menu.findViewById(R.id.menu_wallpapers).performClick();
        MainActivity wallpapers = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Warmly\nWallpapers", ((TextView) wallpapers.findViewById(R.id.textView6)).getText().toString());
        // The wallpapers mode also fills textView5 with its example text.
        assertEquals(wallpapers.getString(R.string.egWallpapers), ((TextView) wallpapers.findViewById(R.id.textView5)).getText().toString());
    }
}
