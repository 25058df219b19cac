package oblevan.greetingscards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

import imageservices.ImageServiceStub;

/**
 * The app's start under Robolectric (see the README): starts the image services' stand-in,
 * launches SplashActivity, follows it to the screen it opens, prints that screen's texts and writes
 * a picture of it to target/screen.png. With -Dsearch=words it then opens Greetings, searches for
 * the words and shows the result the same way in target/search.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ImageServiceStub services = Stand.startImageServices();
        System.out.println("Image services stand-in: " + services.address());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        show(screen, "target/screen.png");

        String query = System.getProperty("search");
        if (query != null) {
            screen.findViewById(R.id.menu_greetings).performClick();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().visible().get();
            Stand.search(main, query);
            System.out.println("Picture shown: " + Stand.shownPicture(main).replaceAll(".*(http[^}, ]*).*", "$1"));
            show(main, "target/search.png");
        }
        services.stop();
    }

    private static void show(Activity screen, String file) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        printTexts(root);

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco's fade-in starts at the first draw: a second one, a second later on the paused
        // clock, shows the picture.
        root.draw(new Canvas(picture));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
