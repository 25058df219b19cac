package oblevan.greetingscards;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.drawee.view.SimpleDraweeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.function.BooleanSupplier;

import imageservices.ImageServiceStub;

/**
 * What the tests share: the image services' stand-in, with every address setting pointed at it,
 * and a wait that lets the main looper run while background work finishes.
 */
class Stand {

    static ImageServiceStub startImageServices() throws Exception {
        ImageServiceStub stub = new ImageServiceStub(new File("stubs/pictures"), 0);
        DataConfig.useScraping = DataConfig.useDataForSEO = DataConfig.useSerpsbot = DataConfig.useBing = true;
        DataConfig.imageSearchPageUrl = stub.address() + "/search";
        DataConfig.dataForSEOUrl = stub.address() + "/v3/serp/google/images/live/advanced";
        DataConfig.serpsbotUrl = stub.address() + "/v2/google/images";
        ImageSearcher.host = DataForSEOAPISearcher.host = ImageAPISearcher.host = BingSearcher.host = stub.address();
        return stub;
    }

    static MainActivity openMain(String searchMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("search_mode", searchMode);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The searchers get no answer at this address. */
    static final String CLOSED = "http://127.0.0.1:1";

    /** Opens MainActivity in the search mode and submits the query. */
    static MainActivity searched(String searchMode, String query) {
        MainActivity activity = openMain(searchMode);
        search(activity, query);
        return activity;
    }

    static void search(Activity activity, String query) {
        ((MySearchView) activity.findViewById(R.id.searchView)).setQuery(query, true);
    }

    /** Waits until a picture has loaded and the action buttons are enabled; gives its address. */
    static String shownPicture(Activity activity) throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.shareBtn).isEnabled());
        return ((SimpleDraweeView) activity.findViewById(R.id.imageViewPreview)).getController().toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
