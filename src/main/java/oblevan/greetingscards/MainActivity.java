/*
 * Runs a keyword image search in one of three modes (wallpapers, quotes or greetings, picked by
 * the search_mode intent extra), then shows the result URLs one at a time in a Fresco drawee view
 * and lets the user share, save, edit or set the shown image as wallpaper. runSearch screens the
 * query, shows a progress dialog and starts one searcher; the searcher's result reaches
 * onComplete, which stores the URL array and loads index 0. forward and backward move currentPage
 * and build a new controller, and the shared controller listener sets activePage and re-enables
 * the buttons only once an image has finished loading. Share, wallpaper and save each first call
 * saveFileBeforeUsing, which copies the cached bytes of activePage's URL into a scratch file named
 * from the persisted counter num, and then they rebuild that same path to hand the file on through
 * a FileProvider URI.
 */
package oblevan.greetingscards;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * The searchers started in runSearch are passed this activity as their callback, and onComplete
 * takes their result as an Object that it casts to a String array of image URLs.
 */
public class MainActivity extends BaseActivity implements ImageSearcher.Callback, ImageAPISearcher.Callback,
        BingSearcher.Callback, DataForSEOAPISearcher.Callback {

    /**
     * Preferences file that holds only the APP_COUNTER_RATE launch counter used to decide when the
     * rate dialog appears.
     */
    private SharedPreferences saved_values;
    private static final String APP_SAVED_VALUES = "saved_values";
    private static final String APP_COUNTER_RATE = "counter_rate";
    /**
     * Cycles 1, 2, 3 across launches: onCreate increments it, and a launch that reads 3 or more
     * resets it to 1 and shows the rate dialog.
     */
    private Integer counterRate = 1;

    /**
     * Chosen per search mode in onCreate from the matching DataConfig value.
     */
    private String adUnitID = "";

    /**
     * Fed by the drawee view's touch listener; horizontal flings detected by GestureListener
     * become forward or backward moves.
     */
    private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
    /**
     * Counts consecutive load failures in onFailure; reset to 0 whenever an image finishes
     * loading, and the retries stop once it reaches 10.
     */
    private Integer attempt = 0;
    /**
     * Read once from the intent; the values "wallpapers", "quotes" and "greetings" choose the
     * suggestion list, hint, titles, searcher orientation and which of the select or edit buttons
     * is shown.
     */
    private String searchMode = "";
    /**
     * list holds the suggestion strings shown in the picker; imagesUrl holds the last search
     * result and stays null until the first onComplete.
     */
    private String[] list, imagesUrl;
    private String searchHint = "";

    ControllerListener draweeControllerListener;
    private SimpleDraweeView draweeView;
    private Button fordBtn, bacBtn, shareButton, selectBtn, editBtn, saveBtn;
    private TextView textViewSwipe, textViewEg, textLineOne, textLineTwo;
    private ProgressBar progressBar;
    private ImageSearcher imageSearcher;
    private ProgressDialog progress;
    private MySearchView searchView;
    /**
     * currentPage is the index most recently requested for display, while activePage is the index
     * whose image last finished loading, or -1 after a new result set arrives and before its first
     * image loads; every action button works on activePage.
     */
    private int currentPage, activePage;
    /**
     * goingForward stays null until the first result set arrives, and afterwards records the
     * direction of the last move, which decides prefetching and which way a failed load retries;
     * verticalOnly is passed to every searcher and is true only in wallpaper mode.
     */
    private Boolean notFirstSearch = false, verticalOnly, goingForward;
    /**
     * Persisted under "counter" in the "greetings" preferences; each scratch copy increments it,
     * so the scratch file is always greetings<num>.png with the current value.
     */
    int num;
    SharedPreferences imageCounter;
    SharedPreferences.Editor imageCounterEditor;
    /**
     * Applied in onComplete so that wallpaper mode shows the select button and hides edit, and the
     * other modes do the reverse.
     */
    private Integer wallpaperVisibility, nonWallpaperVisibility;

    /**
     * A query that contains any of these entries as a separate word or phrase is refused in
     * runSearch with the no-images message and no search is started.
     */
    private String[] wordFilter = {
            "anus","ass","asshole","ass hole","bastard","bitch","blowjob","blow job","boobs","cock","clit","cunt","cum","dick","dildo",
            "fag","masturbate","motherfucker","mother fucker","nigga","nigger","penis","pussy", "sex","tit","whore",
            "bitch","xxx","fatass","fuck","porn","gay","lesbian","shemale","butt","prostitute"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco has to be initialized before setContentView inflates the SimpleDraweeView, so
        // this block comes first.
        super.onCreate(savedInstanceState);

        // With a 1 second connect and 3 second read timeout, a slow image host fails quickly, and
        // onFailure then skips to the next image instead of leaving the viewer stalled.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        ImagePipelineConfig imagePipelineConfig = OkHttpImagePipelineConfigFactory.newBuilder(this,
                okHttpClient).build();

        Fresco.initialize(this,imagePipelineConfig);

        // These defaults are the greetings values, so a mode string that matches none of the three
        // checks below keeps the greetings title, example text and ad unit but leaves list and
        // searchHint unset.
        adUnitID = DataConfig.sdkx_native_greetings;
        String pageTitle = "Warmly\nGreetings";
        String egText = getResources().getString(R.string.egGreetings);
        verticalOnly = false;

        wallpaperVisibility = View.GONE;
        nonWallpaperVisibility = View.VISIBLE;

        Intent intent = getIntent();
        // The intent must carry search_mode, because the equals calls below dereference it
        // directly.
        searchMode = intent.getStringExtra("search_mode");

        // The three checks are independent ifs rather than an else chain; since the values differ,
        // at most one of them applies.
        if (searchMode.equals("wallpapers"))
        {
            list = getResources().getStringArray(R.array.wallpapers);
            searchHint = getResources().getString(R.string.search_hint_wallpaper);

            adUnitID = DataConfig.sdkx_native_wallpapers;

            pageTitle = "Warmly\nWallpapers";
            egText = getResources().getString(R.string.egWallpapers);
            verticalOnly = true;

            wallpaperVisibility = View.VISIBLE;
            nonWallpaperVisibility = View.GONE;
        }

        if (searchMode.equals("quotes"))
        {
            list = getResources().getStringArray(R.array.quotes);
            searchHint = getResources().getString(R.string.search_hint_quotes);

            adUnitID = DataConfig.sdkx_native_quotes;

            pageTitle = "Warmly\nQuotes";
            egText = getResources().getString(R.string.egQuotes);
            verticalOnly = false;

        }

        if (searchMode.equals("greetings"))
        {
            list = getResources().getStringArray(R.array.greetings);
            searchHint = getResources().getString(R.string.search_hint_greetings);

            adUnitID = DataConfig.sdkx_native_greetings;

            pageTitle = "Warmly\nGreetings";
            egText = getResources().getString(R.string.egGreetings);
            verticalOnly = false;

        }

        // The layout is set only after the mode is known, because the views filled in below use
        // the mode's title and example text.
        setContentView(R.layout.activity_main);

        LinearLayout back = findViewById(R.id.ln_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.finish();
            }
        });

        // Every controller built in onComplete, forward and backward shares this listener, so the
        // button state and activePage are always updated from here once a load finishes.
        draweeControllerListener = new BaseControllerListener<ImageInfo>()
        {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                // On success the failure count restarts, and activePage becomes the index that
                // actually loaded, so actions act on the visible image rather than on a page still
                // being requested.
                attempt = 0;
                activePage = currentPage;

                // Example with 5 URLs: at currentPage 2 the check 2 < 4 passes, the forward button
                // shows, and when moving forward index 3 is prefetched; at currentPage 4 the check
                // fails and the forward button is hidden.
                if (currentPage < imagesUrlLength() - 1) {

                    fordBtn.setEnabled(true);
                    fordBtn.setClickable(true);
                    fordBtn.setVisibility(View.VISIBLE);

                    if (goingForward)
                    {
                        int index = currentPage + 1;
                        ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(imageByIndex(index)));
                        // Prefetching into the disk cache also matters for saving, because
                        // saveFileBeforeUsing reads its bytes from the same main disk cache.
                        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, false);
                    }

                } else {

                    fordBtn.setEnabled(false);
                    fordBtn.setClickable(false);
                    fordBtn.setVisibility(View.INVISIBLE);
                }

                // At the first image the back button stays visible but disabled, unlike the
                // forward button, which turns invisible at the last image.
                if (currentPage <= 0) {

                    bacBtn.setEnabled(false);
                    bacBtn.setClickable(false);
                    bacBtn.setVisibility(View.VISIBLE);

                } else {
                    bacBtn.setEnabled(true);
                    bacBtn.setClickable(true);
                    bacBtn.setVisibility(View.VISIBLE);
                }

                selectBtn.setEnabled(true);
                selectBtn.setClickable(true);

                editBtn.setEnabled(true);
                editBtn.setClickable(true);

                saveBtn.setEnabled(true);
                saveBtn.setClickable(true);

                shareButton.setEnabled(true);
                shareButton.setClickable(true);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {

                // A null goingForward means no result set has been loaded yet, so failures from
                // any earlier load are ignored.
                if (goingForward == null)
                    return;

                // A failed image is skipped, not reloaded: each retry calls forward or backward
                // again, which moves currentPage one more step in the same direction. Example:
                // with goingForward true, failures at indices 3 and 4 lead to loading index 5.
                // When the move reaches an end of the list, forward or backward loads nothing, so
                // no further failure arrives and the retries stop there.
                if (attempt < 10) {
                    attempt++;
                    if (goingForward) {
                        forward();
                    } else {
                        backward();
                    }
                } else {
                    // After 10 consecutive skips the user gets the loading error toast, and the
                    // buttons stay disabled as forward or backward left them.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLoading), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onRelease(String id) {

            }
        };

        currentPage = 0;
        fordBtn = findViewById(R.id.forwardBtn);
        bacBtn = findViewById(R.id.backwardBtn);
        shareButton = findViewById(R.id.shareBtn);
        selectBtn = findViewById(R.id.selectBtn);
        editBtn = findViewById(R.id.editBtn);
        saveBtn = findViewById(R.id.saveBtn);

        draweeView = findViewById(R.id.imageViewPreview);

        // Draws a progress bar inside the drawee while an image downloads.
        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        hierarchy.setProgressBarImage(new ProgressBarDrawable());

        // Double tapping the image opens the editor through select, while single taps do nothing;
        // DoubleClickListener also reports the first tap of a pair as a single tap.
        draweeView.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                select();
            }

            @Override
            public void onSingleClick(View v) { }
        });

        // Returning the detector's result leaves the down event unconsumed, because
        // GestureListener.onDown returns false, so the view's click listener still gets taps while
        // flings are detected here.
        draweeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The custom font applies only to the page title line.
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/NightOfTheDragons.ttf");

        textLineOne = findViewById(R.id.textView6);
        textLineOne.setTypeface(myCustomFont);
        textLineOne.setText(pageTitle);

        textViewSwipe = findViewById(R.id.textView11);
        textViewEg = findViewById(R.id.textView5);
        textViewEg.setText(egText);
        textLineTwo = findViewById(R.id.textView7);

        progressBar = findViewById(R.id.progressBar);
        // Until the first results arrive, the image and every action and arrow button stay hidden
        // and disabled, and only the example text is visible.
        progressBar.setVisibility(View.GONE);
        draweeView.setVisibility(View.GONE);

        fordBtn.setEnabled(false);
        fordBtn.setClickable(false);
        fordBtn.setVisibility(View.GONE);

        bacBtn.setEnabled(false);
        bacBtn.setClickable(false);
        bacBtn.setVisibility(View.GONE);

        shareButton.setEnabled(false);
        shareButton.setClickable(false);
        shareButton.setVisibility(View.GONE);

        selectBtn.setEnabled(false);
        selectBtn.setClickable(false);
        selectBtn.setVisibility(View.GONE);

        editBtn.setEnabled(false);
        editBtn.setClickable(false);
        editBtn.setVisibility(View.GONE);

        saveBtn.setEnabled(false);
        saveBtn.setClickable(false);
        saveBtn.setVisibility(View.GONE);

        textViewSwipe.setVisibility(View.GONE);
        textViewEg.setVisibility(View.VISIBLE);

        fordBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forward();
            }
        });

        bacBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backward();
            }
        });

        // The select button is visible only in wallpaper mode, where it sets the wallpaper; the
        // non-wallpaper branch opens the editor. If the media permission is missing, a custom
        // dialog is shown first, and the action runs only after the permission is granted.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (checkPermissions())
                {
                    if (searchMode.equals("wallpapers"))
                    {
                        textViewSwipe.setVisibility(View.GONE);
                        setImageAsWallpaper();
                    }
                    else
                    {
                        select();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    builder.setView(dialogView);

                    AlertDialog alert = builder.create();
                    // A transparent window background lets the rounded look of the
                    // dialog_permission layout show instead of the default dialog frame.
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                            // The requested permission depends on the API level in the same way as
                            // checkPermissions: READ_MEDIA_IMAGES from API 33 on,
                            // WRITE_EXTERNAL_STORAGE below that. A denial does nothing, so the
                            // user stays on the current image.
                            Dexter.withContext(MainActivity.this)
                                    .withPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {

                                            if (searchMode.equals("wallpapers"))
                                            {
                                                textViewSwipe.setVisibility(View.GONE);
                                                setImageAsWallpaper();
                                            }
                                            else
                                            {
                                                select();
                                            }
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) { }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                            // Continuing the token lets the system permission
                                            // prompt appear without any extra rationale screen.
                                            permissionToken.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        });

        // The edit button, shown outside wallpaper mode, runs exactly the same permission check
        // and branches as the select button.
        editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (checkPermissions())
                {
                    if (searchMode.equals("wallpapers"))
                    {
                        textViewSwipe.setVisibility(View.GONE);
                        setImageAsWallpaper();
                    }
                    else
                    {
                        select();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    builder.setView(dialogView);

                    AlertDialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                            Dexter.withContext(MainActivity.this)
                                    .withPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {

                                            if (searchMode.equals("wallpapers"))
                                            {
                                                textViewSwipe.setVisibility(View.GONE);
                                                setImageAsWallpaper();
                                            }
                                            else
                                            {
                                                select();
                                            }
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) { }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                            permissionToken.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        });

        // Saving needs the same media permission and runs saveImageOnDevice either at once or
        // after a grant from the Dexter request.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                boolean permissionGranted = checkPermissions();

                if (permissionGranted)
                {
                    textViewSwipe.setVisibility(View.GONE);
                    saveImageOnDevice();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    builder.setView(dialogView);

                    AlertDialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                            Dexter.withContext(MainActivity.this)
                                    .withPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                            textViewSwipe.setVisibility(View.GONE);
                                            saveImageOnDevice();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) { }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                            permissionToken.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        });

        searchView = findViewById(R.id.searchView);

        // The isActive flag is set true here, whenever the query text changes and on resume, and
        // false once a search starts or results arrive.
        searchView.isActive = true;

        TextView searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setTextColor(Color.parseColor("#FFFFFF"));
        searchText.setTextSize(18);

        searchText.setTypeface(searchText.getTypeface(), Typeface.BOLD);
        searchText.setHintTextColor(Color.parseColor("#50FAFAFA"));
        searchText.setHint(searchHint);

        // Removing the magnifier icon and adding it back puts it last in its parent's child order;
        // it is then looked up again by id and given a click listener.
        ImageView v = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        ViewGroup g = (ViewGroup) v.getParent();
        g.removeView(v);
        g.addView(v);

        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard before the picker opens; getCurrentFocus can return null when
                // nothing has focus, and the resulting NullPointerException is caught and ignored.
                InputMethodManager inputManager = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
                catch (NullPointerException e) {}

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                // Choosing a suggestion sets it as the query with submit true, which fires
                // onQueryTextSubmit and so runs the search.
                builder.setItems(list, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        searchView.setQuery(list[which], true);
                    }
                });

                // The picker fills 85% of the screen height, for example 1700 px on a 2000 px
                // display, and the layout is applied after show because the dialog window is only
                // sized then.
                int height = (int)(getResources().getDisplayMetrics().heightPixels*0.85);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);

                Window window = alertDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                // Clearing the dim flag leaves the screen behind the bottom-anchored picker
                // undimmed.
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves the SearchView to do its default submit handling after
                // the search starts.
                runSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchView.isActive = true;
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#363636"));
        }

        num = 0;

        // num is loaded from preferences so that scratch file numbering continues across launches
        // instead of restarting at 0.
        imageCounter = getSharedPreferences("greetings", MODE_PRIVATE);
        imageCounterEditor = imageCounter.edit();
        num = imageCounter.getInt("counter",0);

        shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Nothing is shared when no image is at activePage; imageByIndex gives "" for -1,
                // an out-of-range index or a null result set.
                if (imageByIndex(activePage).isEmpty())
                    return;

                if (checkPermissions())
                {
                    share();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    builder.setView(dialogView);

                    AlertDialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                            Dexter.withContext(MainActivity.this)
                                    .withPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                            share();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) { }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                            permissionToken.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.show();
                }
            }
        });

        saved_values = getSharedPreferences(APP_SAVED_VALUES,MODE_PRIVATE);

        // Example: with no stored value the counter becomes 0 and is then incremented to 1; later
        // launches give 2, then 3, and the fourth launch reads 3, resets to 1 and shows the rate
        // dialog, which then repeats every third launch.
        if (saved_values.contains(APP_COUNTER_RATE))
            counterRate = saved_values.getInt(APP_COUNTER_RATE, 0);
        else
            counterRate = 0;

        boolean showDialog = false;

        if (counterRate >= 3) {
            counterRate = 1;
            showDialog = true;
        } else {
            counterRate++;
        }

        SharedPreferences.Editor editor = saved_values.edit();
        editor.putInt(APP_COUNTER_RATE, counterRate);
        editor.apply();

        if (showDialog == true) {
            RateHelper rateHelper = new RateHelper(this);
            rateHelper.showRateDialog();
        }

        // Expands the search view so the text field is open as soon as the screen appears.
        searchView.onActionViewExpanded();

        ImageView imageViewPro = findViewById(R.id.top_pro);
        imageViewPro.setVisibility(View.GONE);

        ImageView imageViewSettings = findViewById(R.id.top_settings);
        imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this,MenuActivity.class);
                startActivity(intent);
            }
        });

        // A KEYWORD extra submits the query at once, running the search, and clearing focus keeps
        // the keyboard from covering the results.
        String keyword = getIntent().getStringExtra("KEYWORD");

        if (keyword != null) {

            searchView.setQuery(keyword, true);
            searchView.clearFocus();
        }
    }

    /**
     * Checks the same permission that the Dexter requests ask for, chosen by API level, so the
     * buttons skip the dialog only when that exact permission is already held.
     */
    private Boolean checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED;

        } else {

            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;

        }
    }

    /**
     * The write of greetings<num>.png must succeed first; because saveFileBeforeUsing has just
     * incremented num, rebuilding the name here points to the file it wrote. The FileProvider
     * authority is the package name plus ".provider", and the read grant flag lets the receiving
     * app open the content URI.
     */
    private void share() {

        if (!saveFileBeforeUsing())
            return;

        String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/shared_greetings";
        File dir = new File(picDir);

        File image = new File(dir, "greetings" + num + ".png");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        Uri imageURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", image);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);

        MainActivity.this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareCoverImage)));
    }

    /**
     * Handles only request code 1: if it is denied, a dialog that cannot be cancelled is shown,
     * and its only button closes the activity; every other request code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (!(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(getResources().getString(R.string.writeFilesTitle))
                            .setMessage(getResources().getString(R.string.writeFilesBody))
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.writeFilesButton), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MainActivity.this.finish();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An empty query is ignored. The filter runs before any screen change, so a refused query
     * leaves the current results on display.
     */
    private void runSearch(String searchKeyword) {

        if (searchKeyword.isEmpty())
            return;

        for (int i = 0; i < wordFilter.length; i++) {

            // Each entry must be bounded by the start or end of the query or by a non-word
            // character, so an entry inside a longer word does not match while one set off by
            // spaces or punctuation does. Matching is case-sensitive, and the entries are used as
            // regex text as they stand.
            Pattern pattern = Pattern.compile("(?:^|\\W)" + wordFilter[i] + "(?:$|\\W)");
            Matcher matcher = pattern.matcher(searchKeyword);
            boolean found = false;

            // The loop stops at the first match, so it only records whether a match exists.
            while (matcher.find()) {
                found = true;
                break;
            }

            if (found == true) {

                String noImagesFound = getResources().getString(R.string.noImagesFound);
                Toast.makeText(getApplicationContext(), noImagesFound, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Setting an empty URI clears the previous image before the new results load.
        draweeView.setImageURI("");
        textLineTwo.setVisibility(View.GONE);
        textLineOne.setVisibility(View.GONE);
        draweeView.setVisibility(View.VISIBLE);
        searchView.clearFocus();
        searchView.isActive = false;

        // Clears the memory and disk caches, so images from earlier results are no longer cached
        // and saves work only on images loaded after this search.
        Fresco.getImagePipeline().clearCaches();

        String mywait = getResources().getString(R.string.loadingImages);
        progress = ProgressDialog.show(this, "", mywait, true);

        // The searcher is chosen by DataConfig flags in a fixed order: scraping first, then
        // DataForSEO, then Serpsbot, then Bing. Each one is given this activity as its callback.
        if (DataConfig.useScraping) {
            imageSearcher = new ImageSearcher(searchKeyword, this, verticalOnly);
            imageSearcher.execute();
        } else {
            if (DataConfig.useDataForSEO) {
                DataForSEOAPISearcher dataForSEOAPISearcher = new DataForSEOAPISearcher(searchKeyword, this, verticalOnly);
                dataForSEOAPISearcher.execute();
            } else if (DataConfig.useSerpsbot) {
                ImageAPISearcher imageAPISearcher = new ImageAPISearcher(searchKeyword, this, verticalOnly);
                imageAPISearcher.execute();
            } else if (DataConfig.useBing) {
                BingSearcher bingSearcher = new BingSearcher(searchKeyword, this, verticalOnly);
                bingSearcher.execute();
            } else {
                // With no searcher enabled, nothing calls onComplete, and the progress dialog is
                // simply dismissed after 2 seconds on the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        // Restores the active flag whenever the screen returns to the foreground, such as after
        // the editor or a chooser closes.
        searchView.isActive = true;
        super.onResume();
    }

    /**
     * Walks the directory tree recursively and deletes only files whose name contains "greetings"
     * and whose path ends with "png", so the .nomedia marker and the directories themselves are
     * kept.
     */
    void delete(File f) {

        if (f.isDirectory()) {

            for (File c : f.listFiles()) {

                delete(c);
            }

        } else if (f.getName().contains("greetings")) {

            if (f.getAbsolutePath().endsWith("png")) {
                f.delete();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_drawer, menu);
        return true;
    }

    /**
     * The toolbar home item runs the same path as the back key, and the item is still passed on to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null result shows the server-down message, and an empty array shows the no-images message;
     * both dismiss the progress dialog and leave any earlier results in imagesUrl unused. The
     * error argument is not read here.
     */
    @Override
    public void onComplete(Object result, Error error) {

        imagesUrl = (String[]) result;

        if (imagesUrl == null)
        {
            String serverIsDown = getResources().getString(R.string.server_is_down);
            Toast.makeText(getApplicationContext(), serverIsDown, Toast.LENGTH_LONG).show();
            dismissProgressDialog();
        }
        else
        {
            if (imagesUrlLength() == 0)
            {
                String noImagesFound = getResources().getString(R.string.noImagesFound);
                Toast.makeText(getApplicationContext(), noImagesFound, Toast.LENGTH_LONG).show();
                dismissProgressDialog();
            }
            else
            {
                dismissProgressDialog();

                textLineOne.setVisibility(View.GONE);
                textLineTwo.setVisibility(View.GONE);

                // Every button is shown (select or edit depending on mode) but kept disabled until
                // onFinalImageSet fires for the first image.
                fordBtn.setEnabled(false);
                fordBtn.setClickable(false);
                fordBtn.setVisibility(View.INVISIBLE);

                bacBtn.setEnabled(false);
                bacBtn.setClickable(false);
                bacBtn.setVisibility(View.INVISIBLE);

                selectBtn.setEnabled(false);
                selectBtn.setClickable(false);
                selectBtn.setVisibility(wallpaperVisibility);

                editBtn.setEnabled(false);
                editBtn.setClickable(false);
                editBtn.setVisibility(nonWallpaperVisibility);

                saveBtn.setEnabled(false);
                saveBtn.setClickable(false);
                saveBtn.setVisibility(View.VISIBLE);

                shareButton.setEnabled(false);
                shareButton.setClickable(false);
                shareButton.setVisibility(View.VISIBLE);

                // Both branches hide the swipe hint; the flag only records that a result set has
                // been shown once.
                if (notFirstSearch) {
                    textViewSwipe.setVisibility(View.GONE);
                } else {
                    textViewSwipe.setVisibility(View.GONE);
                    notFirstSearch = true;
                }

                textViewEg.setVisibility(View.GONE);

                searchView.clearFocus();
                searchView.isActive = false;

                // Setting activePage to -1 stops actions on the old result set until index 0
                // loads, and setting goingForward to true makes a failed first image skip forward.
                activePage = -1;
                currentPage = 0;
                goingForward = true;
                Uri imageUri = Uri.parse(imageByIndex(currentPage));
                draweeView.setController(Fresco.newDraweeControllerBuilder().setUri(imageUri).setControllerListener(draweeControllerListener).build());
            }
        }
    }

    /**
     * Example with 3 URLs: from currentPage 1 it moves to 2, disables every button and loads index
     * 2, and the listener re-enables the buttons once the load finishes. At currentPage 2 it loads
     * nothing; it clamps the index, hides the forward button, restores the action buttons if an
     * image has loaded, and enables the back button when there is more than one image.
     */
    private void forward() {

        textViewSwipe.setVisibility(View.GONE);

        if (currentPage < imagesUrlLength() - 1) {

            if (currentPage != imagesUrlLength() - 1)
            {
                currentPage++;

                selectBtn.setEnabled(false);
                selectBtn.setClickable(false);

                editBtn.setEnabled(false);
                editBtn.setClickable(false);

                saveBtn.setEnabled(false);
                saveBtn.setClickable(false);

                shareButton.setEnabled(false);
                shareButton.setClickable(false);

                bacBtn.setEnabled(false);
                bacBtn.setClickable(false);

                fordBtn.setEnabled(false);
                fordBtn.setClickable(false);

                goingForward = true;
                Uri imageUri = Uri.parse(imageByIndex(currentPage));
                draweeView.setController(Fresco.newDraweeControllerBuilder().setUri(imageUri).setControllerListener(draweeControllerListener).build());
            }
        }
        else
        {
            // Clamping also covers a fling before any results: with a length of 0, currentPage
            // becomes -1 and activePage stays unset, so no button is enabled.
            currentPage = imagesUrlLength() - 1;

            fordBtn.setEnabled(false);
            fordBtn.setClickable(false);
            fordBtn.setVisibility(View.INVISIBLE);

            if (activePage != -1) {

                selectBtn.setEnabled(true);
                selectBtn.setClickable(true);

                editBtn.setEnabled(true);
                editBtn.setClickable(true);

                saveBtn.setEnabled(true);
                saveBtn.setClickable(true);

                shareButton.setEnabled(true);
                shareButton.setClickable(true);
            }

            if (currentPage > 0) {

                bacBtn.setEnabled(true);
                bacBtn.setClickable(true);
                bacBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirror of forward: above index 0 it decrements and loads with every button disabled until
     * the listener re-enables them, and at index 0 it only restores the button state without
     * loading.
     */
    private void backward() {

        textViewSwipe.setVisibility(View.GONE);

        if (currentPage <= 0) {
            bacBtn.setEnabled(false);
            bacBtn.setClickable(false);
            bacBtn.setVisibility(View.VISIBLE);

            currentPage = 0;

            if (activePage != -1) {

                selectBtn.setEnabled(true);
                selectBtn.setClickable(true);

                editBtn.setEnabled(true);
                editBtn.setClickable(true);

                saveBtn.setEnabled(true);
                saveBtn.setClickable(true);

                shareButton.setEnabled(true);
                shareButton.setClickable(true);
            }

            if (currentPage < imagesUrlLength() - 1) {

                fordBtn.setEnabled(true);
                fordBtn.setClickable(true);
                fordBtn.setVisibility(View.VISIBLE);
            }

        } else {

            currentPage--;

            selectBtn.setEnabled(false);
            selectBtn.setClickable(false);

            editBtn.setEnabled(false);
            editBtn.setClickable(false);

            saveBtn.setEnabled(false);
            saveBtn.setClickable(false);

            shareButton.setEnabled(false);
            shareButton.setClickable(false);

            bacBtn.setEnabled(false);
            bacBtn.setClickable(false);

            fordBtn.setEnabled(false);
            fordBtn.setClickable(false);

            // Marks the move as backward, so a failed load keeps stepping toward index 0 and no
            // prefetch happens.
            goingForward = false;
            Uri imageUri = Uri.parse(imageByIndex(currentPage));
            draweeView.setController(Fresco.newDraweeControllerBuilder().setUri(imageUri).setControllerListener(draweeControllerListener).build());
        }
    }

    /**
     * Opens PhotoEditActivity with the URL of the last loaded image and the current mode, but only
     * after some image has loaded, since activePage is -1 before that.
     */
    private void select() {

        if ((activePage != -1) && (imagesUrlLength() != 0)) {

            if ((imagesUrlLength() >= activePage) && imageByIndex(activePage) != null) {

                Intent openPhotosActivity = new Intent(getApplicationContext(), PhotoEditActivity.class);
                openPhotosActivity.putExtra("current_url", imageByIndex(activePage));
                openPhotosActivity.putExtra("search_mode",searchMode);
                startActivity(openPhotosActivity);
            }
        }
    }

    /** Gives whether the scratch copy was written, and tells the user when it was not. */
    boolean saveFileBeforeUsing() {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The counter is raised and written with commit, which blocks until it is stored,
            // before the file is written, so each call produces a new name; for example, num 7
            // becomes 8 and the target is greetings8.png.
            num++;

            imageCounterEditor.putInt("counter", num);
            imageCounterEditor.commit();

            String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/shared_greetings";

            File dir = new File(picDir);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Clears earlier greetings*.png scratch copies, so this directory holds only the file
            // about to be written.
            delete(dir);

            File image = new File(dir, "greetings" + num + ".png");

            // The cache key is built from the activePage URL string with the default factory,
            // matching how the viewer's request for that URL was stored.
            ImageRequest imageRequest = ImageRequest.fromUri(imageByIndex(activePage));
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, false);

            // The bytes come from Fresco's main disk cache, keyed by the same URL string the
            // viewer loaded. When that key is absent, no image file is written and the callers
            // stop.
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {

                // The main file cache resource is cast to FileBinaryResource to get the on-disk
                // cache file to read from.
                File imageFile = ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
                inputStream = new FileInputStream(imageFile);

                // Copies in 1024-byte chunks until read() returns -1 at the end of the stream. Both
                // streams are closed, and a partial copy removed, if opening or copying fails.
                try {
                    outputStream = new FileOutputStream(image);
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    image.delete();

                } finally {
                    try {
                        inputStream.close();
                        if (outputStream != null) outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // A .nomedia file in the folder tells the Android media scanner to skip it, so
                // scratch copies do not show up in galleries.
                File nomedia = new File(dir, ".nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Success is judged only by the scratch file existing; a missing cache entry, a failed
            // copy or any exception reaching the outer catch ends with the error toast and false.
            if (image.exists())
                return true;

        } catch (Exception e) { }
        Toast.makeText(this, getResources().getString(R.string.errorSaving), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Runs only while the share or save button is clickable and visible, which onFinalImageSet
     * sets after an image has loaded. It then writes the scratch copy and offers it through an
     * ACTION_ATTACH_DATA chooser, where the receiving app can use it, for example as wallpaper.
     */
    void setImageAsWallpaper() {

        if ((shareButton.isClickable() && shareButton.getVisibility() == View.VISIBLE) || (saveBtn.isClickable() && saveBtn.getVisibility() == View.VISIBLE))
        {
            if (imageByIndex(activePage).isEmpty())
                return;

            if (!saveFileBeforeUsing())
                return;

            Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);

            String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/shared_greetings";
            File dir = new File(picDir);
            File image = new File(dir, "greetings" + num + ".png");

            // The same FileProvider authority as in share; the read grant lets the chosen app open
            // the scratch file.
            Uri imageURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", image);
            setAs.setDataAndType(imageURI, "image/*");
            setAs.putExtra("mimeType", "image/*");
            setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            MainActivity.this.startActivity(Intent.createChooser(setAs, getResources().getString(R.string.setAs)));
        }
    }

    /**
     * Saving goes through the scratch copy: once saveFileBeforeUsing has written
     * greetings<num>.png, that file is copied into the "Warmly Greetings" folder under Pictures
     * with a time-based name. The cache bytes are never written straight to the public folder.
     */
    void saveImageOnDevice() {

        if ((shareButton.isClickable() && shareButton.getVisibility() == View.VISIBLE) || (saveBtn.isClickable() && saveBtn.getVisibility() == View.VISIBLE))
        {
            if (imageByIndex(activePage).isEmpty())
                return;

            if (!saveFileBeforeUsing())
                return;

            String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/shared_greetings";
            File sourceFile = new File(picDir, "greetings" + num + ".png");

            String picDirTarget = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Warmly Greetings";
            File dirTarget = new File(picDirTarget);
            if (!dirTarget.exists()) {
                dirTarget.mkdirs();
            }

            // The pattern gives names of the form GreetingCard_ followed by year, month and day
            // joined by underscores and a six-digit hours-minutes-seconds time, using the device's
            // local time zone.
            String timestamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new java.util.Date());
            String name = "GreetingCard_" + timestamp + ".png";
            File destFile = new File(dirTarget, name);

            try {
                copyFile(sourceFile, destFile);
            } catch (IOException e) {
                Toast.makeText(this, getResources().getString(R.string.errorSaving), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Asks the media scanner to index the saved file so galleries list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(this, new String[]{destFile.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) { }
                        });

                Uri imageURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", destFile);
                // Also sends the older scan-file broadcast, using a FileProvider URI with read
                // permission granted; any exception from scanning or broadcasting shows the error
                // toast in place of the success message.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageURI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                String savedFile = getResources().getString(R.string.fileSaved) + " " + destFile.getName();
                Toast.makeText(this, savedFile, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                String errorSaving = getResources().getString(R.string.errorSaving);
                Toast.makeText(this, errorSaving, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates missing parent directories and an empty destination, then copies the source's full
     * size through file channels starting at position 0. Both channels are closed in the finally
     * block even if the transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {

            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());

        } finally {

            if (source != null) {
                source.close();
            }

            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Only clearly horizontal flings count: the horizontal distance must beat the vertical one and
     * exceed 100 px, and the horizontal speed must exceed 100 px/s. Example: a fling from x 300 to
     * x 120 with a 20 px vertical drift gives diffX of -180, a left swipe, so forward runs.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false here keeps the down event unconsumed, so the drawee view's own click
            // handling still receives taps.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            // Any exception while reading the events is logged, and the fling is reported as not
            // handled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > Math.abs(diffY)) {

                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

                        if (diffX > 0) {
                            result = onSwipeRight();
                        } else {
                            result = onSwipeLeft();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * A left swipe moves to the next image, and reports the fling as handled.
     */
    public boolean onSwipeLeft() {

        forward();

        return true;
    }

    /**
     * A right swipe moves to the previous image, and reports the fling as handled.
     */
    public boolean onSwipeRight() {

        backward();

        return true;
    }

    /**
     * Two clicks within 300 ms count as a double click; the first click of the pair still fires
     * onSingleClick. Because lastClickTime updates on every click, clicks at 1000, 1200 and 1400
     * ms give one single click followed by two double clicks.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA)
                onDoubleClick(v);
            else
                onSingleClick(v);
            lastClickTime = clickTime;
        }

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * progress is null before the first search, hence the null check; it is also a no-op when the
     * dialog is already closed.
     */
    private void dismissProgressDialog() {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Closes any open progress dialog before the activity is destroyed, so the dialog does not
     * outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Treats a missing result set as empty, so the navigation checks work before the first search
     * completes.
     */
    private int imagesUrlLength() {

        if (imagesUrl == null)
            return 0;

        return imagesUrl.length;
    }

    /**
     * Gives "" instead of throwing when there is no result set or pos is out of range; for
     * example, with 3 URLs, positions -1 and 3 both give "" and only 0 to 2 return a URL.
     */
    private String imageByIndex(int pos) {

        if (imagesUrl == null)
            return "";
        else
        {
            if ((imagesUrl.length != 0) && (pos >= 0) && (pos <= imagesUrl.length - 1))
                return imagesUrl[pos];
            else
                return "";
        }
    }
}
