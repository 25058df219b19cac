/*
 * Lets the user lay a caption over a downloaded picture and save the two as one PNG. onCreate
 * shows the picture at the "current_url" extra and copies every change in the caption field into
 * the overlay TextView. savePicture reads that overlay text back, finds the picture's encoded
 * bytes in Fresco's main disk cache, draws the text onto a mutable copy and writes it under
 * Pictures. Saving depends on the picture having already reached that cache, and on the overlay
 * holding the caption.
 */
package oblevan.greetingscards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * The editor: shows the picture at the "current_url" extra with the typed text over it, and saves
 * the two together as a PNG in Pictures/Warmly Greetings.
 */
public class PhotoEditActivity extends BaseActivity {

    /**
     * Set once in onCreate; savePicture uses it again to build the cache key of the shown picture.
     */
    private String currentUrl;
    private TextView textOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);

        currentUrl = getIntent().getStringExtra("current_url");

        SimpleDraweeView photoView = findViewById(R.id.imageViewPhoto);
        photoView.setImageURI(Uri.parse(currentUrl));

        textOverlay = findViewById(R.id.textViewOverlay);
        EditText caption = findViewById(R.id.editTextCaption);
        caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit replaces the overlay text, so the overlay always holds the whole
                // caption that savePicture draws.
                textOverlay.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePicture();
            }
        });
    }

    /**
     * Draws the text near the bottom of the picture that Fresco's disk cache holds for currentUrl
     * and writes the result under the name that MainActivity.saveImageOnDevice() uses.
     */
    void savePicture() {
        try {
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(currentUrl), false);
            // The key is built the same way for the same URL, so it finds the file that the
            // preview's download stored. If the picture is not in the cache the lookup fails, and
            // the catch below shows errorSaving.
            File source = ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
            // decodeFile gives an immutable bitmap; the copy with isMutable true is one that a
            // Canvas can draw on.
            Bitmap picture = BitmapFactory.decodeFile(source.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text height scales with the picture: one 640 px tall gets 64 px text.
            paint.setTextSize(picture.getHeight() / 10f);
            paint.setShadowLayer(4, 0, 0, Color.BLACK);
            // The text is centred on the baseline at 90% of the height: a 480x640 picture puts it
            // at x 240, y 576. An empty caption draws nothing.
            new Canvas(picture).drawText(textOverlay.getText().toString(), picture.getWidth() / 2f, picture.getHeight() * 0.9f, paint);

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Warmly Greetings");
            // The result of mkdirs is not checked; when a plain file already takes this name, the
            // stream below throws and the catch reports errorSaving.
            dir.mkdirs();
            // The name has one-second precision, so two saves in the same second get the same file
            // name.
            String timestamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new java.util.Date());
            File destFile = new File(dir, "GreetingCard_" + timestamp + ".png");

            FileOutputStream outputStream = new FileOutputStream(destFile);
            try {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                // The finally closes the stream even when compress throws.
                outputStream.close();
            }
            Toast.makeText(this, getResources().getString(R.string.fileSaved) + " " + destFile.getName(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.errorSaving), Toast.LENGTH_SHORT).show();
        }
    }
}
