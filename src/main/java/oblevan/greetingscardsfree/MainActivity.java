/*
 * Runs an image search screen in one of three modes read from the launching intent: wallpapers,
 * quotes or greetings. A query typed in the search bar or picked from a preset list is first
 * checked against a word list. It then goes to whichever searcher DataConfig enables, and the URLs
 * that searcher reports through onComplete are shown one at a time in a Fresco view. forward and
 * backward move currentPage and start a load; the shared controller listener then sets activePage,
 * re-enables the buttons and prefetches the next image, or retries in the same direction on
 * failure. Share, wallpaper and save each begin with saveFileBeforeUsing, which copies the cached
 * encoded image of activePage into a numbered file under Pictures/shared_greetings, and then hand
 * that file to other apps through a FileProvider URI.
 */
package oblevan.greetingscardsfree;

import oblevan.greetingscards.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * The one onComplete(Object, Error) below receives the result from whichever searcher runSearch
 * starts, so all three search sources feed the same display path.
 */
public class MainActivity extends BaseActivity implements ImageSearcher.Callback, BingSearcher.Callback, ImageAPISearcher
        .Callback {

    /** Main Variables */
    private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

    /**
     * Tells single from double clicks only by the time since the previous click, so the first
     * click of a pair always fires onSingleClick before the second fires onDoubleClick.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        /**
         * Window in milliseconds; two clicks at 1000 and 1250 ms are 250 apart, under 300, so the
         * second counts as a double click.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();

            // lastClickTime starts at 0, so the very first click always has a gap far above 300
            // and is treated as single.
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }

            // Updated on every click, not only on singles, so a fast triple click at 0, 200 and
            // 400 ms after a pause gives single, double, double.
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);
    }

    /**
     * Terms that make runSearch reject a query when one appears as a whole word; they are compiled
     * into regular expressions without flags, so matching is case sensitive.
     */
    private String[] wordFilter = {"anus", "ass", "asshole", "ass hole", "bastard", "bitch", "blowjob", "blow job", "boobs",
            "cock", "clit", "cunt", "cum", "dick", "dildo", "fag", "masturbate", "motherfucker", "mother fucker",
            "nigga", "nigger",
            "penis", "pussy", "sex", "tit", "whore", "bitch", "xxx", "fatass", "fuck", "porn", "gay", "lesbian", "shemale", "butt",
            "prostitute"};
    /**
     * False until the first successful onComplete, so the swipe hint is shown once per activity
     * instance.
     */
    Boolean notFirstSearch;
    /**
     * imagesUrl holds the URLs from the latest onComplete and stays null before the first result;
     * read it only through imagesUrlLength and imageByIndex, which tolerate null and bad indexes.
     */
    private String searchHint, searchMode, imagesUrl[];
    /**
     * Preset queries for the current mode, offered by the dialog behind the search icon; only the
     * three known modes assign it.
     */
    private String[] list;
    /**
     * Preferences file and key that hold the launch counter deciding when the rate dialog appears.
     */
    private static final String APP_SAVED_VALUES = "saved_values";
    private static final String APP_COUNTER_RATE = "counter_rate";
    /**
     * The two visibility fields decide, per mode, whether selectBtn or editBtn is shown once
     * results arrive: wallpapers shows select and hides edit, and the other modes do the reverse.
     */
    private Integer counterRate = 1, nonWallpaperVisibility, wallpaperVisibility;
    /**
     * Passed to each searcher; only wallpapers mode sets it to true.
     */
    private Boolean verticalOnly;
    private SharedPreferences saved_values;
    /**
     * Stores "counter", the running number used in share file names, so names keep growing across
     * launches.
     */
    SharedPreferences imageCounter;
    SharedPreferences.Editor imageCounterEditor;
    private Button fordBtn, bacBtn, saveBtn, selectBtn, shareButton, editBtn;
    private SimpleDraweeView draweeView;
    private TextView textLineOne, textLineTwo, textViewSwipe, textViewEg;

    private ImageSearcher imageSearcher;
    private MySearchView searchView;
    private ProgressDialog progress;
    private ProgressBar progressBar;

    /**
     * One listener instance is attached to every controller built in onComplete, forward and
     * backward, so its callbacks always react to the latest load.
     */
    ControllerListener draweeControllerListener;

    /**
     * currentPage is the index being requested and activePage the index last shown successfully;
     * activePage is -1 from each new result set until its first image appears.
     */
    private int activePage, currentPage;

    /**
     * Direction of the last navigation; null until the first onComplete, and used to pick the
     * retry direction and whether to prefetch.
     */
    Boolean goingForward;

    /** Number of retries after a failed image load */
    private Integer attempt = 0;


    /**
     * Last share file number handed out, loaded from imageCounter in onCreate and increased by
     * saveFileBeforeUsing.
     */
    int num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Short timeouts (1 s to connect, 3 s to read) make a slow image fail quickly, so
        // onFailure can move on to the next one.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        // Fresco is initialised before setContentView, because the layout inflates a
        // SimpleDraweeView, which needs an initialised Fresco.
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, okHttpClient)
                .build());

        // The defaults match greetings mode; each mode block below overrides what differs.
        notFirstSearch = false;
        searchHint = "";
        String title = "Warmly \nGreetings";
        String egSearch = getResources().getString(R.string.egGreetings);
        verticalOnly = false;
        wallpaperVisibility = View.GONE;
        nonWallpaperVisibility = View.VISIBLE;
        // The launching intent must carry "search_mode"; if the extra is missing, equals is called
        // on null and throws NullPointerException.
        searchMode = this.getIntent().getStringExtra("search_mode");
        // Wallpapers mode asks only for vertical images and swaps which of selectBtn and editBtn
        // will be visible.
        if (searchMode.equals("wallpapers")) {
            list = getResources().getStringArray(R.array.wallpapers);
            searchHint = getResources().getString(R.string.search_hint_wallpaper);
            egSearch = getResources().getString(R.string.egWallpapers);
            verticalOnly = true;
            wallpaperVisibility = View.VISIBLE;
            nonWallpaperVisibility = View.GONE;
            title = "Warmly \nWallpapers";
        }
        if (searchMode.equals("quotes")) {
            list = getResources().getStringArray(R.array.quotes);
            searchHint = getResources().getString(R.string.search_hint_quotes);
            egSearch = getResources().getString(R.string.egQuotes);
            verticalOnly = false;
            title = "Warmly \nQuotes";
        }
        if (searchMode.equals("greetings")) {
            list = getResources().getStringArray(R.array.greetings);
            searchHint = getResources().getString(R.string.search_hint_greetings);
            egSearch = getResources().getString(R.string.egGreetings);
            verticalOnly = false;
            title = "Warmly \nGreetings";
        }

        // Must come after the mode is chosen and Fresco is initialised, and before any
        // findViewById call below.
        setContentView(R.layout.activity_main);


        draweeControllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                // A success resets the retry budget, so the limit of ten in onFailure counts
                // consecutive failures only.
                attempt = 0;

                // activePage moves only here, so share, save and select act on the image actually
                // on screen, not on one still loading.
                activePage = currentPage;

                // With 5 URLs and currentPage 3, 3 < 4 shows the forward button and, when moving
                // forward, prefetches index 4 into the disk cache; at currentPage 4 the button is
                // hidden.
                if (currentPage < imagesUrlLength() - 1) {
                    fordBtn.setEnabled(true);
                    fordBtn.setClickable(true);
                    fordBtn.setVisibility(View.VISIBLE);
                    if (goingForward) {
                        ImageRequest futureRequest = ImageRequest.fromUri(Uri.parse(imageByIndex(currentPage + 1)));
                        Fresco.getImagePipeline().prefetchToDiskCache(futureRequest, false);
                    }
                } else {
                    fordBtn.setEnabled(false);
                    fordBtn.setClickable(false);
                    fordBtn.setVisibility(View.INVISIBLE);
                }

                if (currentPage > 0) {
                    bacBtn.setEnabled(true);
                    bacBtn.setClickable(true);
                    bacBtn.setVisibility(View.VISIBLE);
                } else {
                    bacBtn.setEnabled(false);
                    bacBtn.setClickable(false);
                    bacBtn.setVisibility(View.INVISIBLE);
                }

                // These four actions were disabled when the load began; only enabled state is
                // restored here, since onComplete already set their visibility.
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
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // No navigation has started yet, so there is no direction to retry in.
                if (goingForward == null) return;
                // A retry moves again in the same direction, skipping the failed image: if index 2
                // fails going forward, forward requests 3. At either end nothing new loads, and
                // forward or backward just re-enables what applies.
                if (attempt < 10) {
                    attempt++;
                    if (goingForward) forward();
                    else backward();
                } else {
                    // After ten consecutive failures the user is told and no further move is made.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLoading), Toast
                            .LENGTH_LONG).show();
                }

            }

            @Override
            public void onRelease(String id) {
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onSubmit(String id, Object callerContext) {

            }
        };

        // Navigation starts at the first result once onComplete runs.
        currentPage = 0;
        fordBtn = findViewById(R.id.forwardBtn);
        bacBtn = findViewById(R.id.backwardBtn);
        shareButton = findViewById(R.id.shareBtn);
        selectBtn = findViewById(R.id.selectBtn);
        editBtn = findViewById(R.id.editBtn);
        saveBtn = findViewById(R.id.saveBtn);

        draweeView = findViewById(R.id.imageViewPreview);

        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        ProgressBarDrawable pbDrawable = new ProgressBarDrawable();
        // The hierarchy draws a progress bar while each image downloads.
        hierarchy.setProgressBarImage(pbDrawable);

        // A double tap on the image opens the editor through select; a single tap does nothing.
        draweeView.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {

            }

            @Override
            public void onDoubleClick(View v) {
                select();
            }
        });

        // Every touch on the image goes to gestureDetector, whose fling handler performs swipe
        // navigation.
        draweeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // createFromAsset throws if the font file is missing from assets.
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/NightOfTheDragons.ttf");
        textLineOne = findViewById(R.id.textView6);
        textLineOne.setTypeface(titleFont);
        textLineOne.setText(title);
        textViewSwipe = findViewById(R.id.textView11);
        textViewEg = findViewById(R.id.textView5);
        textViewEg.setText(egSearch);
        textLineTwo = findViewById(R.id.textView7);

        progressBar = findViewById(R.id.progressBar);

        // Until a search returns, the image, the navigation buttons and every action button are
        // hidden and disabled, and only the example text shows.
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

        // Both arrow buttons use the same methods as the swipe gestures.
        fordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                forward();

            }
        });

        bacBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                backward();

            }
        });

        // Without write permission, an explanatory dialog comes first; Continue starts the runtime
        // request, and on a grant wallpapers mode sets the wallpaper while other modes open the
        // editor. A denial does nothing.
        selectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater factory = getLayoutInflater();
                    View dialogView = factory.inflate(R.layout.dialog_permission, null);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog alert = dialogBuilder.create();
                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            Dexter.withActivity(MainActivity.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            if (searchMode.equals("wallpapers")) {
                                                textViewSwipe.setVisibility(View.GONE);
                                                setImageAsWallpaper();
                                            } else {
                                                select();
                                            }
                                        }

                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                                                         permission, PermissionToken token) {
                                            // Goes straight on to the system permission prompt
                                            // without a further explanation.
                                            token.continuePermissionRequest();
                                        }

                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        }
                                    }).check();
                        }
                    });
                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    if (searchMode.equals("wallpapers")) {
                        textViewSwipe.setVisibility(View.GONE);
                        setImageAsWallpaper();
                    } else {
                        select();
                    }
                }
            }
        });

        // Runs the same permission flow and the same mode-dependent action as selectBtn.
        editBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater factory = getLayoutInflater();
                    View dialogView = factory.inflate(R.layout.dialog_permission, null);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog alert = dialogBuilder.create();
                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            Dexter.withActivity(MainActivity.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            if (searchMode.equals("wallpapers")) {
                                                textViewSwipe.setVisibility(View.GONE);
                                                setImageAsWallpaper();
                                            } else {
                                                select();
                                            }
                                        }

                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                                                         permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }

                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        }
                                    }).check();
                        }
                    });
                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    if (searchMode.equals("wallpapers")) {
                        textViewSwipe.setVisibility(View.GONE);
                        setImageAsWallpaper();
                    } else {
                        select();
                    }
                }

            }
        });

        // Same permission flow, but a grant saves a copy of the image to the device.
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater factory = getLayoutInflater();
                    View dialogView = factory.inflate(R.layout.dialog_permission, null);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog alert = dialogBuilder.create();
                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            Dexter.withActivity(MainActivity.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            textViewSwipe.setVisibility(View.GONE);
                                            saveImageOnDevice();

                                        }

                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                                                         permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }

                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        }
                                    }).check();
                        }
                    });
                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    textViewSwipe.setVisibility(View.GONE);
                    saveImageOnDevice();
                }
            }
        });

        // isActive is set true while the user types or touches the bar and false once a search
        // runs or results arrive.
        searchView = findViewById(R.id.searchView);
        searchView.isActive = true;

        //Customize text and hint text color
        TextView searchText = searchView.findViewById(R.id.search_src_text);
        // Only the text size and colours are changed; the hint text is the one chosen for the mode
        // in onCreate.
        searchText.setTextSize(19);
        searchText.setTextColor(Color.parseColor("#c51162"));
        searchText.setHintTextColor(Color.parseColor("#4fc51162"));
        searchText.setHint(searchHint);

        // Move the magnifying glass icon to the end of the search bar
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        // Removing the icon and adding it back places it last in its parent, at the end of the
        // bar.
        ViewGroup linearLayoutSearchView = (ViewGroup) searchIcon.getParent();
        linearLayoutSearchView.removeView(searchIcon);
        linearLayoutSearchView.addView(searchIcon);

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the list dialog opens; getCurrentFocus can return
                // null, and the resulting NullPointerException is caught and ignored.
                InputMethodManager inputManager = (InputMethodManager)

                        getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true submits the query, which goes through onQueryTextSubmit and
                        // so into runSearch.
                        searchView.setQuery(list[which], true);
                    }
                });

                dialog.show();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the SearchView's own submit handling in place.
                runSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchView.isActive = true;
                return false;
            }
        });

        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchView.isActive = true;
                return false;
            }
        });


        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#363636"));
        }

        num = 0;
        imageCounter = getSharedPreferences("greetings", Context.MODE_PRIVATE);
        imageCounterEditor = imageCounter.edit();
        // Restores the last used share number, so a new launch does not reuse an older file name.
        num = imageCounter.getInt("counter", 0);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // imageByIndex returns an empty string when nothing is shown (activePage is -1) or
                // there are no results, so sharing is skipped.
                if (imageByIndex(activePage).isEmpty()) {
                    return;
                }
                if (imageByIndex(activePage).isEmpty()) {
                    return;
                }

                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater factory = getLayoutInflater();
                    View dialogView = factory.inflate(R.layout.dialog_permission, null);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog alert = dialogBuilder.create();
                    Button buttonContinue = dialogView.findViewById(R.id.buttonContinue);
                    buttonContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            Dexter.withActivity(MainActivity.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            share();
                                        }

                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest
                                                                                                         permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }

                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                        }
                                    }).check();
                        }
                    });
                    Button buttonNotNow = dialogView.findViewById(R.id.buttonNotNow);
                    buttonNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    share();
                }
            }
        });

        //Rate

        saved_values = getSharedPreferences(APP_SAVED_VALUES, Context.MODE_PRIVATE);
        // Launch counter for the rate dialog: the first launch finds no key and stores 1, later
        // launches store 2 and then 3, and the fourth sees 3, shows the dialog and stores 1, so
        // the dialog appears every third launch from the fourth on.
        Boolean needToLaunch = false;
        // Get stored values if any
        if (saved_values.contains(APP_COUNTER_RATE)) {
            counterRate = saved_values.getInt(APP_COUNTER_RATE, 0);
        } else {
            // Otherwise assign default and update the counter
            counterRate = 0;
        }

        if (counterRate >= 3) {
            needToLaunch = true;
            counterRate = 1;
        } else {
            counterRate++;
        }
        SharedPreferences.Editor editor = saved_values.edit();
        editor.putInt(APP_COUNTER_RATE, counterRate);
        editor.apply();

        if (needToLaunch) {
            RateHelper rateHelper = new RateHelper(this);
            rateHelper.showRateDialog();
        }

        // Opens the search field expanded when the screen first appears.
        searchView.onActionViewExpanded();
    }

    private void share() {

        // saveFileBeforeUsing increases num and writes greetings<num>.png, so the path rebuilt
        // below with the same num points to the new file.
        if (!saveFileBeforeUsing())
            return;
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath
                () + "/shared_greetings";
        File folder = new File(filePath);
        File file = new File(folder, "greetings" + String.valueOf(num) + ".png");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        // The authority is the package name plus ".provider" and must match a provider declared
        // for it, or getUriForFile throws.
        Uri myfileUri = FileProvider.getUriForFile(MainActivity.this,
                getApplicationContext().getPackageName() + ".provider", file);
        // Gives the chosen receiving app read access to the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_STREAM, myfileUri);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareCoverImage)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // For request code 1, an empty or denied result shows a dialog that cannot be
            // cancelled, and its only button closes this activity.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.writeFilesTitle)).setMessage(getResources()
                            .getString(R.string.writeFilesBody)).setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.writeFilesButton), new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MainActivity.this.finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The main function which starts the imageSearcher to fetch the
     * appropriate Images for the query entered by the user and initializes
     * the required components to display the same.
     *
     * @param query
     */
    private void runSearch(String query) {


        // An empty submit is ignored and leaves the current results in place.
        if (query.isEmpty())
            return;

        for (int i = 0; i < wordFilter.length; i++) {
            // Each term must sit between start, end or a non-word character: "ass" matches "my
            // ass" but not "class", since the "l" before it is a word character.
            Pattern p = Pattern.compile("(?:^|\\W)" + wordFilter[i] + "(?:$|\\W)");
            Matcher m = p.matcher(query);
            if (m.find()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string
                        .noImagesFound), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The previous image is cleared and the intro text hidden before loading; clearing
        // Fresco's caches also means saveFileBeforeUsing can only find images loaded after this
        // search.
        draweeView.setImageURI("");
        textLineTwo.setVisibility(View.GONE);
        textLineOne.setVisibility(View.GONE);
        draweeView.setVisibility(View.VISIBLE);
        searchView.clearFocus();
        searchView.isActive = false;
        Fresco.getImagePipeline().clearCaches();

        // Indeterminate and without a title; onComplete, the timer below or onDestroy closes it.
        progress = ProgressDialog.show(this, "", getResources().getString(R.string.loadingImages), true);

        // The flags are checked in this order and the first true one picks the source, so only one
        // searcher runs per query.
        if (DataConfig.useScraping) {
            imageSearcher = new ImageSearcher(query, MainActivity.this, verticalOnly);
            imageSearcher.execute();
        } else if (DataConfig.useSerpsbot) {
            new ImageAPISearcher(query, MainActivity.this, verticalOnly).execute();
        } else if (DataConfig.useBing) {
            new BingSearcher(query, MainActivity.this, verticalOnly).execute();
        } else {
            // No search source enabled: just close the progress dialog
            Handler handler = new Handler();
            // With no source enabled, the dialog just closes after 2000 ms and no results arrive.
            handler.postDelayed(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                }
            }, 2000);
        }
    }

    /**
     * Reset variables when it comes back to the current Activity
     */
    @Override
    protected void onResume() {
        // Marks the bar active again when the user returns from another screen.
        searchView.isActive = true;
        super.onResume();
    }

    /**
     * Delete the files used internally for sharing (!= saving)
     *
     * @param folder
     */
    void delete(File folder) {
        // Recurses into subfolders; if listFiles returns null, the loop throws, and
        // saveFileBeforeUsing's outer catch turns that into the error toast.
        if (folder.isDirectory()) {
            File[] listFiles = folder.listFiles();
            for (File file : listFiles) {
                delete(file);
            }
        } else {
            // Deletes only files whose name contains "greetings" and whose path ends in "png", so
            // ".nomedia" and other files stay.
            if (folder.getName().contains("greetings") && folder.getAbsolutePath().endsWith("png")) {
                folder.delete();
            }
        }
    }

    /**
     * Create Menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_drawer, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Action bar
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) button acts like the back button; the call then still falls through to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onComplete(Object imagesUrl, Error exception) {
        // A null result means the service failed and an empty array means no matches; both close
        // the dialog and keep the old state. Any non-null result must be a String[], or the cast
        // throws.
        if (imagesUrl == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R
                    .string.server_is_down), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
            return;
        } else if (((String[]) imagesUrl).length == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R
                    .string.noImagesFound), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
            return;
        }
        // The new result set replaces the old one; all actions stay disabled until the listener
        // reports the first image.
        this.imagesUrl = (String[]) imagesUrl;
        dismissProgressDialog();
        textLineOne.setVisibility(View.GONE);
        textLineTwo.setVisibility(View.GONE);
        fordBtn.setEnabled(false);
        fordBtn.setClickable(false);
        fordBtn.setVisibility(View.INVISIBLE);

        bacBtn.setEnabled(false);
        bacBtn.setClickable(false);
        bacBtn.setVisibility(View.INVISIBLE);

        selectBtn.setEnabled(false);
        selectBtn.setClickable(false);
        // Visibility comes from the mode set in onCreate, so only one of select and edit is ever
        // shown.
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

        if (notFirstSearch) {
            textViewSwipe.setVisibility(View.GONE);
        } else {
            textViewSwipe.setVisibility(View.VISIBLE);
            notFirstSearch = true;
        }

        textViewEg.setVisibility(View.GONE);
        searchView.clearFocus();
        searchView.isActive = false;
        // -1 blocks select and share until the first image is displayed, even though currentPage
        // already points at index 0.
        activePage = -1;
        currentPage = 0;

        // Set to true so a failure on the first image retries forward, toward index 1.
        goingForward = true;

        Uri uri = Uri.parse(imageByIndex(currentPage));
        draweeView.setController(
                Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setControllerListener(draweeControllerListener)
                        .build());

    }

    /**
     * At the last index it only clamps and re-enables controls; otherwise it advances one index
     * and starts a load, with the buttons disabled until the listener runs.
     */
    private void forward() {
        textViewSwipe.setVisibility(View.GONE);
        // With 5 URLs and currentPage 4 it clamps to 4; with no results the length is 0, so
        // currentPage becomes -1 until onComplete resets it to 0.
        if (currentPage >= imagesUrlLength() - 1) {
            currentPage = imagesUrlLength() - 1;
            fordBtn.setEnabled(false);
            fordBtn.setClickable(false);
            fordBtn.setVisibility(View.INVISIBLE);
            // Only re-enables actions if some image is on screen; with activePage -1 they stay
            // disabled.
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
        } else {
            if (currentPage != imagesUrlLength() - 1) {

                currentPage++;
                // Every action and both arrows are disabled while the next image loads, so nothing
                // acts on activePage mid-load and the controller is not replaced by double taps.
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

                // Tells the listener to prefetch the next image and tells onFailure to keep moving
                // forward.
                goingForward = true;

                Uri uri = Uri.parse(imageByIndex(currentPage));
                draweeView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setUri(uri)
                                .setControllerListener(draweeControllerListener)
                                .build());
            }
        }
    }

    /**
     * Mirror of forward: above index 0 it steps back and loads; at 0 it clamps and re-enables
     * whatever applies.
     */
    private void backward() {
        textViewSwipe.setVisibility(View.GONE);
        if (currentPage > 0) {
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

            // Backward moves do not prefetch, and failures keep stepping back.
            goingForward = false;

            Uri uri = Uri.parse(imageByIndex(currentPage));
            draweeView.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)

                            .setControllerListener(draweeControllerListener)
                            .build());

        } else {

            bacBtn.setEnabled(false);
            bacBtn.setClickable(false);
            bacBtn.setVisibility(View.INVISIBLE);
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
            // Shows the forward arrow again when more images follow index 0.
            if (currentPage < imagesUrlLength() - 1) {
                fordBtn.setEnabled(true);
                fordBtn.setClickable(true);
                fordBtn.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Opens the editor with the displayed image's URL and the mode as extras; it returns early
     * when no image has been shown or there are no results.
     */
    private void select() {
        if (activePage == -1 || imagesUrlLength() == 0 || imagesUrlLength() < activePage || imageByIndex(activePage) ==
                null)
            return;

        Intent intent = new Intent(getApplicationContext(), PhotoEditActivity.class);
        intent.putExtra("current_url", imageByIndex(activePage));
        intent.putExtra("search_mode", searchMode);
        startActivity(intent);

    }


    /**
     * The counter is bumped and committed synchronously before anything is written, so a file name
     * is never reused, even if the copy below fails. Old greetings*.png files are deleted first,
     * which leaves at most one share file in the folder, plus .nomedia. Gives whether the share
     * file was written, and tells the user when it was not.
     */
    boolean saveFileBeforeUsing() {
        try {

            // The counter is increased before the folder is cleared, so the new name never matches
            // a leftover file.
            num++;
            imageCounterEditor.putInt("counter", num);
            imageCounterEditor.commit();

            // Share files live in the public Pictures folder under shared_greetings.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .getAbsolutePath() + "/shared_greetings";
            final File folder = new File(filePath);
            if (!folder.exists()) {
                // If the folder cannot be created, the write below fails, the partial file is
                // removed and the method reports failure.
                folder.mkdirs();
            }

            delete(folder);

            File file1 = new File(folder, "greetings" + String.valueOf(num) + ".png");

            // The cache key is derived from the displayed URL the same way Fresco keys the
            // request, so the lookup finds the bytes downloaded for display. These encoded bytes
            // are copied unchanged whatever their format, so the .png name does not describe the
            // content.
            ImageRequest myImageRequest = ImageRequest.fromUri(imageByIndex(activePage));

            DefaultCacheKeyFactory defaultCacheKeyFactory = DefaultCacheKeyFactory.getInstance();
            // false selects the main disk cache key, which is the cache queried next.
            final boolean isSmallRequest = false;
            CacheKey cacheKey = defaultCacheKeyFactory.getEncodedCacheKey(myImageRequest, isSmallRequest);
            // If the image is not in the main disk cache, no file is written and the method ends
            // with the error toast.
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                final FileBinaryResource resource = (FileBinaryResource) ImagePipelineFactory.getInstance()
                        .getMainFileCache().getResource(cacheKey);
                File cachedImage = resource.getFile();
                // Opened outside the inner try, so a failure here skips the cleanup there and
                // lands in the outer catch.
                InputStream in = new FileInputStream(cachedImage);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file1);
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial copy is removed, so the callers find no file.
                    file1.delete();
                } finally {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (out != null) out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A .nomedia file tells media scanners to skip the folder, so share files do not show
            // up in galleries; a failure here is only logged.
            try {
                File nomedia = new File(folder, ".nomedia");
                nomedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Success depends only on the file existing, which the inner catch prevents after a
            // failed copy.
            if (file1.exists())
                return true;

        } catch (Exception e) {
        }
        Toast.makeText(MainActivity.this, getResources().getString(R.string.errorSaving),
                Toast.LENGTH_SHORT).show();
        return false;
    }


    /**
     * Sets the image through another app: it acts only when share or save is clickable and
     * visible, which happens only once an image has loaded, then writes the share file and offers
     * an ACTION_ATTACH_DATA chooser for it.
     */
    void setImageAsWallpaper() {
        if (!((shareButton.isClickable() && shareButton.getVisibility() == View.VISIBLE) || (saveBtn.isClickable() &&
                saveBtn.getVisibility() == View.VISIBLE)))
            return;

        if (imageByIndex(activePage).isEmpty()) {
            return;
        }
        if (!saveFileBeforeUsing())
            return;
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/shared_greetings";
        File folder = new File(filePath);
        File file = new File(folder, "greetings" + String.valueOf(num) + ".png");

        Uri myfileUri = FileProvider.getUriForFile(MainActivity.this,
                getApplicationContext().getPackageName() + ".provider", file);

        // The content URI with a read grant lets the chosen app open the file.
        intent.setDataAndType(myfileUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.setAs)));
    }

    /**
     * Keeps a lasting copy: it runs under the same button guard, writes the share file, then
     * copies it into Pictures/Warmly Greetings under a name built from the time to the second.
     */
    void saveImageOnDevice() {


        if (!((shareButton.isClickable() && shareButton.getVisibility() == View.VISIBLE) || (saveBtn.isClickable() &&
                saveBtn.getVisibility() == View.VISIBLE)))
            return;

        if (imageByIndex(activePage).isEmpty()) {
            return;
        }
        if (!saveFileBeforeUsing())
            return;
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/shared_greetings";
        File sharedFolder = new File(filePath);
        File sharedFile = new File(sharedFolder, "greetings" + String.valueOf(num) + ".png");

        String filePath2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/Warmly Greetings";
        File folder2 = new File(filePath2);
        if (!folder2.exists()) {
            folder2.mkdirs();
        }

        // Names follow GreetingCard_yyyy_MM_dd_HHmmss.png, so two saves within the same second get
        // the same name, and copyFile overwrites the first.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
        File file2 = new File(folder2, "GreetingCard_" + timeStamp + ".png");

        try {
            // A failed copy shows the error toast and skips scanning, so no success message
            // appears.
            copyFile(sharedFile, file2);
        } catch (IOException e) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.errorSaving),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The file path is handed to the media scanner so the copy appears in galleries; the
            // scan callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]
                    {file2.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            Uri uri = FileProvider.getUriForFile(MainActivity.this,
                    getApplicationContext().getPackageName() + ".provider",
                    file2);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri).addFlags(Intent
                    .FLAG_GRANT_READ_URI_PERMISSION));
            // The toast tells the user only the file name, not the folder.
            Toast.makeText(MainActivity.this, getResources().getString(R.string.fileSaved) + " " + file2.getName(),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.errorSaving),
                    Toast.LENGTH_SHORT).show();
        }


    }

    /*Gesture*/
    public boolean onSwipeLeft() {
        // A swipe to the left shows the next image.
        forward();
        return true;
    }

    public boolean onSwipeRight() {
        // A swipe to the right shows the previous image.
        backward();
        return true;
    }

    /**
     * Only horizontal flings count; scrolls and double taps are left unhandled here, and double
     * taps on the image go to the DoubleClickListener instead.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {


        /**
         * Distance in pixels and speed in pixels per second: a fling with dx -150, dy 20 and vx
         * -400 is horizontal, beats both limits of 100, and with dx below 0 calls onSwipeLeft.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false from onDown leaves touch handling to the view and its click
            // listener.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            // Any exception, for example from a missing start event, is logged and the fling
            // counts as not handled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Vertical-leaning flings are ignored, so scrolling motions never change the
                // image.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSwipeRight();
                        } else {
                            result = onSwipeLeft();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Left unhandled here; a double tap reaches select through the click listener.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the base class.
        super.onBackPressed();
    }

    /**
     * Callable at any time, including when no dialog was ever created or it is already closed.
     */
    private void dismissProgressDialog() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity goes away so its window is not left attached to
        // a destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Creates missing parent folders and the target, then copies the source's full size through
     * file channels; both channels are closed in finally even when the copy throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        // Opening a FileOutputStream truncates an existing target, so an older file with that name
        // is replaced.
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

    private int imagesUrlLength() {
        // Returns 0 when no result has arrived, which keeps the comparisons in forward, backward
        // and the listener valid.
        if (imagesUrl == null) return 0;
        return imagesUrl.length;
    }

    private String imageByIndex(int index) {
        // Returns an empty string for a null array, an empty array or an out-of-range index; with
        // 5 URLs, both 5 and -1 give an empty string. Callers check isEmpty instead of catching
        // exceptions.
        if (imagesUrl == null) return "";
        if (imagesUrl.length == 0 || index < 0 || index > imagesUrl.length - 1) return "";
        return imagesUrl[index];
    }

    /**
     * An empty override; pointer capture changes are not handled here.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
