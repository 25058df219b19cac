/*
 * Checks with Robolectric what MainActivity does with a shown picture: save, share, set as
 * wallpaper, edit, the storage-permission dialogs, and the same save failure on the free edition's
 * screen. Each test gets a MainActivity that has searched and shows a picture from the image
 * services that Stand starts. It then clicks a button and checks the files under the public
 * Pictures folder, the intent inside the started chooser, the latest toast or the latest dialog.
 * setUp puts Pictures under external storage, and tearDown stops the services and clears
 * FileProvider's static root cache so that each test's new folders are read again.
 */
package oblevan.greetingscards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import imageservices.ImageServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PictureActionsTest {

    /**
     * The public Pictures folder of this test, taken after setUp moves it under external storage.
     */
    private File pictures;
    private ImageServiceStub stub;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped in tearDown.
        stub = Stand.startImageServices();
        // As on a device, Pictures lies in the external storage that the provider's paths name.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // This must come after the redirect above, or it would name a folder outside the
        // provider's paths.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @After
    public void tearDown() throws Exception {
        stub.stop();
        // The provider keeps each authority's roots in a static cache, while each test gets new
        // folders: the next test's provider reads them anew.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void saveWritesThePictureToWarmlyGreetings() throws Exception {
        // The last argument grants READ_MEDIA_IMAGES first, so the save runs without the
        // permission dialog.
        MainActivity activity = searched("greetings", "good night", true);
        activity.findViewById(R.id.saveBtn).performClick();

        File[] saved = new File(pictures, "Warmly Greetings").listFiles();
        assertEquals(1, saved.length);
        // Digits match the name's timestamp pattern: year, month and day joined by underscores,
        // then a six-digit time.
        assertTrue(saved[0].getName().matches("GreetingCard_\\d{4}_\\d{2}_\\d{2}_\\d{6}\\.png"));
        // Equal bytes show that the downloaded file is copied as it is, not decoded and encoded
        // again.
        assertArrayEquals(Files.readAllBytes(new File("stubs/pictures/good-night-moon.png").toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals(activity.getString(R.string.fileSaved) + " " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveThatCannotWriteSaysSo() throws Exception {
        // Pictures must exist before createNewFile can place the blocking file in it.
        pictures.mkdirs();
        // A file stands where the folder should be.
        assertTrue(new File(pictures, "Warmly Greetings").createNewFile());
        MainActivity activity = searched("greetings", "good night", true);
        activity.findViewById(R.id.saveBtn).performClick();
        assertEquals(activity.getString(R.string.errorSaving), ShadowToast.getTextOfLatestToast());

        // The free edition's screen as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The free edition's screen is built straight from an intent carrying the same search
        // mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), oblevan.greetingscardsfree.MainActivity.class).putExtra("search_mode", "greetings");
        Activity free = Robolectric.buildActivity(oblevan.greetingscardsfree.MainActivity.class, intent).setup().get();
        Stand.search(free, "good night");
        // This waits for the picture to show, so that save has a downloaded file to work on.
        Stand.shownPicture(free);
        // Clearing the toasts makes the next check see only the free screen's own save.
        ShadowToast.reset();
        free.findViewById(R.id.saveBtn).performClick();
        // Both editions report the failure with the same string resource.
        assertEquals(activity.getString(R.string.errorSaving), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAProviderAddressWhoseNumberKeepsCounting() throws Exception {
        Intent first = chosen(searched("greetings", "good night", true), R.id.shareBtn, Intent.ACTION_SEND);
        assertEquals("image/*", first.getType());
        Uri firstUri = first.getParcelableExtra(Intent.EXTRA_STREAM);
        // On a fresh install the counter starts at 1, giving greetings1.png under
        // shared_greetings.
        assertEquals("content://oblevan.greetingscards.provider/shared_greetings/greetings1.png", firstUri.toString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/pictures/good-night-moon.png").toPath()),
                Files.readAllBytes(new File(pictures, "shared_greetings/greetings1.png").toPath()));

        // A new launch goes on from the stored counter; the folder keeps only the newest file.
        Intent second = chosen(searched("quotes", "love quotes", true), R.id.shareBtn, Intent.ACTION_SEND);
        // The second search happens in a new launch of the screen, and the stored counter moves on
        // to 2.
        assertEquals("content://oblevan.greetingscards.provider/shared_greetings/greetings2.png",
                second.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertFalse(new File(pictures, "shared_greetings/greetings1.png").exists());
    }

    @Test
    public void selectInWallpapersModeOffersThePictureAsWallpaper() throws Exception {
        Intent setAs = chosen(searched("wallpapers", "sunset wallpaper", true), R.id.selectBtn, Intent.ACTION_ATTACH_DATA);
        // The wallpaper action puts the address in the intent's data, not in EXTRA_STREAM, and any
        // counter value is accepted.
        assertTrue(setAs.getData().toString().matches("content://oblevan\\.greetingscards\\.provider/shared_greetings/greetings\\d+\\.png"));
        assertEquals("image/*", setAs.getType());
    }

    @Test
    public void providerAnswersWithTheFileColumnsAndData() throws Exception {
        Intent share = chosen(searched("greetings", "good night", true), R.id.shareBtn, Intent.ACTION_SEND);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);

        // A null projection asks for the provider's default columns.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("greetings1.png", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            // The reported size must equal the shared file's length, compared as a string.
            assertEquals(String.valueOf(new File(pictures, "shared_greetings/greetings1.png").length()), cursor.getString(cursor.getColumnIndexOrThrow("_size")));
            // The test also requires a _data column alongside the name and size columns.
            assertTrue(cursor.getColumnIndex("_data") >= 0);
        }
    }

    @Test
    public void editOpensTheEditorWhoseSaveWritesTheTextOverThePicture() throws Exception {
        MainActivity activity = searched("greetings", "good night", true);
        activity.findViewById(R.id.editBtn).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("current_url").endsWith("/pictures/good-night-moon.png"));
        // The editor gets both the picture's URL and the search mode.
        assertEquals("greetings", edit.getStringExtra("search_mode"));

        // A double tap on the picture opens the editor too.
        activity.findViewById(R.id.imageViewPreview).performClick();
        // Two quick clicks count as a double tap and start the editor a second time.
        activity.findViewById(R.id.imageViewPreview).performClick();
        assertEquals(PhotoEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The editor is built from the captured intent, so it loads the same URL that is already
        // cached.
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.editTextCaption)).setText("Sleep well");
        // Setting the caption goes through the TextWatcher, which copies the text to the overlay.
        assertEquals("Sleep well", ((TextView) editor.findViewById(R.id.textViewOverlay)).getText().toString());
        editor.findViewById(R.id.buttonSave).performClick();

        File[] saved = new File(pictures, "Warmly Greetings").listFiles();
        assertEquals(activity.getString(R.string.fileSaved) + " " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap original = BitmapFactory.decodeFile("stubs/pictures/good-night-moon.png");
        // The same width shows that the text was drawn onto a copy of the picture, not onto a
        // resized one.
        assertEquals(original.getWidth(), picture.getWidth());
        // The text stands in the band below the moon, where the original is one colour.
        int changed = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 50; y < picture.getHeight(); y++) {
                // This first checks that the original is one colour in every checked pixel, equal
                // to the pixel at (0, 63). So any pixel that differs in the saved picture comes
                // from the drawn text.
                assertEquals(original.getPixel(0, 63), original.getPixel(x, y));
                if (picture.getPixel(x, y) != original.getPixel(x, y)) changed++;
            }
        }
        // More than ten changed pixels proves the caption was drawn in that band.
        assertTrue(changed > 10);
    }

    @Test
    public void withoutPermissionTheDialogAsksAndTheActionRunsOnceGranted() throws Exception {
        // READ_MEDIA_IMAGES is not granted, so save shows the explanation dialog first.
        MainActivity activity = searched("greetings", "good night", false);

        activity.findViewById(R.id.saveBtn).performClick();
        AlertDialog notNow = ShadowAlertDialog.getLatestAlertDialog();
        notNow.findViewById(R.id.buttonNotNow).performClick();
        assertFalse(notNow.isShowing());
        // Not now closes the dialog and nothing is saved; listFiles is null because the folder was
        // never created.
        assertNull(new File(pictures, "Warmly Greetings").listFiles());

        activity.findViewById(R.id.saveBtn).performClick();
        // Continue hands the request to Dexter, which opens its own permission activity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonContinue).performClick();
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity permissionScreen = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionScreen).getLastRequestedPermission();
        // Only READ_MEDIA_IMAGES is asked for.
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The grant must be in place before the result arrives, so that the pending save finds the
        // permission.
        permissionScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The save runs after the grant without blocking this thread, so this polls until the
        // folder exists.
        Stand.waitFor(() -> new File(pictures, "Warmly Greetings").listFiles() != null);
        assertEquals(1, new File(pictures, "Warmly Greetings").listFiles().length);
    }

    @Test
    public void aDeniedRequestOneShowsTheDialogThatClosesTheScreen() {
        MainActivity activity = Stand.openMain("greetings");
        // The result is fed straight in with request code 1 and a denial, without any dialog
        // before it.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.writeFilesTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work that the click posted, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Grants the permission before the screen is built so that its checks see it. It then waits
     * until a picture is shown, since most actions need the downloaded file.
     */
    private static MainActivity searched(String searchMode, String query, boolean permitted) throws InterruptedException {
        if (permitted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity activity = Stand.searched(searchMode, query);
        Stand.shownPicture(activity);
        return activity;
    }

    /** Clicks the button and gives the intent inside the chooser that it started. */
    private static Intent chosen(Activity activity, int button, String action) {
        activity.findViewById(button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chosen action travels inside the chooser as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        // The read grant flag lets the app that receives the intent open the content URI.
        assertNotEquals(0, inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return inner;
    }
}
