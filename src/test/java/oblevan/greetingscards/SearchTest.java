/*
 * Runs MainActivity searches under Robolectric against a local HTTP server that answers as the
 * results page, DataForSEO, Serpsbot and Bing, and serves the pictures it finds. Before each test,
 * Stand.startImageServices starts a new server on a free port, switches every source on and points
 * every address at that server. Tests then switch sources off in DataConfig, or point addresses at
 * Stand.CLOSED, to choose which source may answer. The shown picture's address proves which source
 * answered. Answers arrive on background threads, so each check goes through Stand.waitFor, which
 * idles the main looper and polls.
 */
package oblevan.greetingscards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import imageservices.ImageServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * A new server per test, so its port and every address built from it differ between tests.
     */
    private ImageServiceStub stub;

    @Before
    public void setUp() throws Exception {
        // Also sets every DataConfig switch back to true and every host back to this server,
        // undoing static changes left by the previous test.
        stub = Stand.startImageServices();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void greetingsSearchShowsTheFirstPictureAndItsActions() throws Exception {
        MainActivity activity = Stand.searched("greetings", "happy birthday");

        // The server keeps pictures whose file names hold every query word, sorted by name. For
        // "happy birthday", balloons sorts before cake, so balloons is the first of the two
        // results.
        assertTrue(Stand.shownPicture(activity).contains("/pictures/happy-birthday-balloons.png"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forwardBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editBtn).getVisibility());
        // In greetings mode the select button stays hidden and the edit button shows.
        assertEquals(View.GONE, activity.findViewById(R.id.selectBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView5).getVisibility());
    }

    @Test
    public void quotesSearchShowsItsPicture() throws Exception {
        MainActivity activity = Stand.searched("quotes", "love quotes");

        assertTrue(Stand.shownPicture(activity).contains("/pictures/love-quotes-heart.png"));
    }

    @Test
    public void wallpapersSearchAsksForVerticalPicturesOnly() throws Exception {
        MainActivity activity = Stand.searched("wallpapers", "nature wallpaper");

        // The wide lake picture matches the words but is left out: the forest is the only result.
        assertTrue(Stand.shownPicture(activity).contains("/pictures/nature-wallpaper-forest.png"));
        // Forest sorts before lake either way, so this is the check that proves the vertical-only
        // filter: with a single result there is nothing to go forward to.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.forwardBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editBtn).getVisibility());

        // DataForSEO, then Serpsbot, as the first source.
        DataConfig.useScraping = false;
        // The switches persist between passes: first DataForSEO is the first source still on,
        // then, once it is switched off, Serpsbot. Each must send its own vertical-only parameter.
        for (boolean dataForSEO : new boolean[] {true, false}) {
            DataConfig.useDataForSEO = dataForSEO;
            activity = Stand.searched("wallpapers", "nature wallpaper");
            assertTrue(Stand.shownPicture(activity).contains("/pictures/nature-wallpaper-forest.png"));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.forwardBtn).getVisibility());
        }
    }

    @Test
    public void runSearchPicksTheFirstSourceThatIsOn() throws Exception {
        // Only the source that runSearch should pick answers, so a result proves that it ran.
        onlyAnswering("page");
        assertTrue(searchGreetings().contains("happy-birthday"));

        DataConfig.useScraping = false;
        onlyAnswering("dataForSEO");
        assertTrue(searchGreetings().contains("happy-birthday"));

        // The switches build up: scraping and DataForSEO are both off now.
        DataConfig.useDataForSEO = false;
        onlyAnswering("serpsbot");
        assertTrue(searchGreetings().contains("happy-birthday"));

        DataConfig.useSerpsbot = false;
        onlyAnswering("bing");
        // onlyAnswering closes every Bing host, so the host that BingSearcher uses is reopened
        // here.
        BingSearcher.host = stub.address();
        assertTrue(searchGreetings().contains("happy-birthday"));
    }

    @Test
    public void eachSearcherFallsBackWhenTheSourceBeforeItFails() throws Exception {
        // ImageSearcher: the results page, then DataForSEO, then Serpsbot, then Bing.
        for (String source : new String[] {"dataForSEO", "serpsbot", "bing"}) {
            // The results page is closed on every pass, so the searcher has to move past it to the
            // named source.
            onlyAnswering(source);
            // The Bing host that ImageSearcher uses is opened only on the Bing pass, so the
            // earlier passes cannot be answered by Bing.
            ImageSearcher.host = source.equals("bing") ? stub.address() : Stand.CLOSED;
            assertTrue(source, searchGreetings().contains("happy-birthday"));
        }
        // Bing is tried also when the sources before it are off.
        DataConfig.useDataForSEO = DataConfig.useSerpsbot = false;
        // The last pass left Bing answering and ImageSearcher.host open, so only the fallback can
        // produce this result.
        assertTrue(searchGreetings().contains("happy-birthday"));
        // Switched back on so the DataForSEOAPISearcher part below starts with Serpsbot available.
        DataConfig.useDataForSEO = DataConfig.useSerpsbot = true;

        // DataForSEOAPISearcher: Serpsbot, then Bing.
        DataConfig.useScraping = false;
        for (String source : new String[] {"serpsbot", "bing"}) {
            onlyAnswering(source);
            // The same pattern for the Bing host that DataForSEOAPISearcher uses: it is open only
            // on the Bing pass.
            DataForSEOAPISearcher.host = source.equals("bing") ? stub.address() : Stand.CLOSED;
            assertTrue(source, searchGreetings().contains("happy-birthday"));
        }
        DataConfig.useSerpsbot = false;
        assertTrue(searchGreetings().contains("happy-birthday"));
        DataConfig.useSerpsbot = true;

        // ImageAPISearcher: Bing.
        DataConfig.useDataForSEO = false;
        onlyAnswering("bing");
        ImageAPISearcher.host = stub.address();
        assertTrue(searchGreetings().contains("happy-birthday"));
    }

    @Test
    public void aSourceThatAnswersAfterAFailedOneLeavesNoError() throws Exception {
        onlyAnswering("bing");
        DataForSEOAPISearcher.host = ImageAPISearcher.host = stub.address();
        // Each callback writes its own slot, and the wait ends once both slots are filled.
        Object[][] outcomes = new Object[2][];
        new DataForSEOAPISearcher("happy birthday", (result, error) -> outcomes[0] = new Object[] {result, error}, false).execute();
        new ImageAPISearcher("happy birthday", (result, error) -> outcomes[1] = new Object[] {result, error}, false).execute();
        Stand.waitFor(() -> outcomes[0] != null && outcomes[1] != null);

        for (Object[] outcome : outcomes) {
            // Both "happy birthday" pictures arrive, and the error stays null even though the
            // closed DataForSEO and Serpsbot addresses failed first.
            assertEquals(2, ((String[]) outcome[0]).length);
            assertNull(outcome[1]);
        }
    }

    @Test
    public void aContainerImageWithoutItsListIsSkippedNotTheWholePage() throws Exception {
        String picture = stub.address() + "/pictures/good-night-moon.png";
        // ID1's container image has no data-src, and its script entry lacks the closing "]]" that
        // ID2's entry has. ID2's standalone image links to the thumbnail, and its entry maps ID2
        // to the picture.
        byte[] html = ("<div data-id=\"ID1\"><a><div><img class=\"rg_i\"></div></a></div>\n"
                + "<img class=\"rg_i\" data-src=\"" + stub.address() + "/images?q=tbn:ID2&amp;usqp=CAU\">\n"
                + "<script>\n[\"ID1\",[\"http://thumbnail\",0,0]\",\n[\"ID2\",[\"" + picture + "\",0,0]],\n</script>").getBytes();
        // A separate server on a free loopback port that returns this page for any path.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        DataConfig.imageSearchPageUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/search";
        // Only scraping stays on, so any result has to come from this page.
        DataConfig.useDataForSEO = DataConfig.useSerpsbot = DataConfig.useBing = false;

        assertTrue(searchGreetings().contains(picture));
        Object[] free = new Object[1];
        new oblevan.greetingscardsfree.ImageSearcher("good night", (result, error) -> free[0] = result, false).execute();
        Stand.waitFor(() -> free[0] != null);
        // Exactly one address: ID1 adds nothing, and ID2 is still read.
        assertArrayEquals(new String[] {picture}, (String[]) free[0]);
        page.stop(0);
    }

    @Test
    public void pickingASuggestionRunsThatSearch() throws Exception {
        MainActivity activity = Stand.openMain("greetings");
        // Tapping the search icon opens an alert dialog listing suggestions; clickOnItem counts
        // from zero.
        activity.findViewById(androidx.appcompat.R.id.search_mag_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        assertTrue(Stand.shownPicture(activity).contains("/pictures/merry-christmas-tree.png"));
    }

    @Test
    public void keywordExtraSearchesAtOnce() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("search_mode", "quotes");
        // The KEYWORD extra runs the search when the activity starts, with no query submitted.
        intent.putExtra("KEYWORD", "life quotes");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertTrue(Stand.shownPicture(activity).contains("/pictures/life-quotes-road.png"));
    }

    @Test
    public void buttonsAndSwipesPageThroughThePictures() throws Exception {
        MainActivity activity = Stand.searched("greetings", "happy birthday");
        // Waits for the first picture before the back button is checked.
        Stand.shownPicture(activity);
        assertFalse(activity.findViewById(R.id.backwardBtn).isEnabled());

        activity.findViewById(R.id.forwardBtn).performClick();
        assertTrue(Stand.shownPicture(activity).contains("happy-birthday-cake.png"));
        // Cake is the last of the two results, so forward hides.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.forwardBtn).getVisibility());

        activity.findViewById(R.id.backwardBtn).performClick();
        assertTrue(Stand.shownPicture(activity).contains("happy-birthday-balloons.png"));

        // A negative distance drags right to left and moves forward; a positive one moves back.
        swipe(activity, -300);
        assertTrue(Stand.shownPicture(activity).contains("happy-birthday-cake.png"));
        swipe(activity, 300);
        assertTrue(Stand.shownPicture(activity).contains("happy-birthday-balloons.png"));
    }

    @Test
    public void aPictureThatFailsToLoadIsSkipped() throws Exception {
        MainActivity activity = Stand.searched("greetings", "good morning");

        assertTrue(Stand.shownPicture(activity).contains("good-morning-sunrise.png"));
        // Back is enabled, so sunrise is not the first result: the picture before it failed to
        // load and was passed over.
        assertTrue(activity.findViewById(R.id.backwardBtn).isEnabled());
    }

    @Test
    public void blockedWordsAndEmptyQueriesStartNoSearch() throws Exception {
        // An empty query is submitted first; the blocked query then goes to the same activity.
        MainActivity activity = Stand.searched("greetings", "");
        Stand.search(activity, "sex wallpaper");

        assertEquals(activity.getString(R.string.noImagesFound), ShadowToast.getTextOfLatestToast());
        // No dialog was ever created, which shows that no search started.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView5).getVisibility());
    }

    @Test
    public void noMatchAndFailingSourcesEachSayWhy() throws Exception {
        MainActivity activity = Stand.searched("greetings", "zebra crossing");
        // No file name holds both words, so every source answers with an empty list, which arrives
        // asynchronously.
        Stand.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.noImagesFound), ShadowToast.getTextOfLatestToast());

        // Stopping the server leaves every address refusing connections.
        stub.stop();
        Stand.search(activity, "happy birthday");
        Stand.waitFor(() -> activity.getString(R.string.server_is_down).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog shown during the search is dismissed once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Points every address but the named source's at a closed port; Bing's hosts are all closed. */
    private void onlyAnswering(String source) {
        DataConfig.imageSearchPageUrl = source.equals("page") ? stub.address() + "/search" : Stand.CLOSED;
        DataConfig.dataForSEOUrl = source.equals("dataForSEO") ? stub.address() + "/v3/serp/google/images/live/advanced" : Stand.CLOSED;
        DataConfig.serpsbotUrl = source.equals("serpsbot") ? stub.address() + "/v2/google/images" : Stand.CLOSED;
        // All four Bing host fields are closed, so each caller opens the one it needs afterwards.
        // A name that matches no source closes everything.
        ImageSearcher.host = DataForSEOAPISearcher.host = ImageAPISearcher.host = BingSearcher.host = Stand.CLOSED;
    }

    private String searchGreetings() throws InterruptedException {
        MainActivity activity = Stand.searched("greetings", "happy birthday");
        // The controller's text includes the image address, which is why callers use contains.
        return Stand.shownPicture(activity);
    }

    private static void swipe(MainActivity activity, float distance) {
        View picture = activity.findViewById(R.id.imageViewPreview);
        long start = SystemClock.uptimeMillis();
        // All three events share one down time, keep y at 100 and move x from 150 by the full
        // distance over 40 ms, so -300 ends at x = -150.
        picture.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 150, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 150 + distance / 2, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 150 + distance, 100, 0));
    }
}
