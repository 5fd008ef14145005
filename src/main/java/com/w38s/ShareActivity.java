/*
 * Fills a receipt layout from intent extras, captures that layout as a bitmap, saves it as a PNG
 * and returns its URI to the caller. onCreate fills the views from the Receipt and text extras. It
 * then posts a task that runs after layout, when the content has real dimensions; the task draws
 * the content and passes the bitmap to saveBitmap. The activity finishes right after, setting
 * RESULT_OK with an "image_uri" extra only when saving succeeded.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hpulsa.android.R;
import com.w38s.model.Receipt;
import com.app.network.CustomToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareActivity extends Activity {
    Receipt details;
    String header;
    String footer;
    String fileName;
    String price;
    boolean printLogo;

    /**
     * Writes the PNG to shared storage and returns a URI for it, or null when no output stream
     * could be opened. On Android 10 and later it inserts a MediaStore image entry under
     * Pictures/<package name>. On older versions it writes a file in a <package name> folder at
     * the root of external storage.
     */
    private Uri saveBitmap(String fileName, Bitmap bitmap) {
        FileOutputStream imageStream = null;
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());
            // insert may return null; then both uri and stream stay null and the method returns
            // null.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    imageStream = (FileOutputStream) resolver.openOutputStream(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On older versions the folder is created if it is missing; if that fails, an error
            // toast is shown and null is returned.
            File rootDir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + fileName);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                CustomToast.makeToast(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                return null;
            }
            // An existing file with the same name is deleted, so the new image replaces it.
            if (file.exists()) {
                file.delete();
            }
            try {
                imageStream = new FileOutputStream(file);
                // This URI is built from the plain file path, so it has no scheme, unlike the
                // content URI on newer versions.
                uri = Uri.parse(file.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Compression and close run only when both a stream and a URI exist; errors from flush or
        // close are only logged.
        if (imageStream != null && uri != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            try {
                imageStream.flush();
                imageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result depends only on the stream having been opened, not on compress succeeding.
        return imageStream != null ? uri : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        price = getIntent().getStringExtra("harga");
        // The logo is shown only when "print_logo" is true; it defaults to false.
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        details = (Receipt) getIntent().getSerializableExtra("data");
        setContentView(R.layout.transaction_details_share);
        if (!printLogo) {
            findViewById(R.id.logo).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.header)).setText(header);
        ((TextView) findViewById(R.id.date)).setText(details.getDate());
        ((TextView) findViewById(R.id.title)).setText(details.getTitle());
        if (details.getSubtitle() == null || details.getSubtitle().isEmpty()) {
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.subtitle)).setText(details.getSubtitle());
        }
        LinearLayout body = findViewById(R.id.body);
        // Each row is a two-element array of label and value. The value's "{HARGA}" placeholder is
        // replaced by the "harga" extra, so "Rp {HARGA}" with "10.000" shows "Rp 10.000".
        for (int i = 0; i < details.getRows().size(); i++) {
            View view = View.inflate(this, R.layout.share_list, null);
            ((TextView) view.findViewById(R.id.text)).setText(details.getRows().get(i)[0]);
            ((TextView) view.findViewById(R.id.text2)).setText(details.getRows().get(i)[1].replace("{HARGA}", price));
            body.addView(view);
        }
        // When the serial number is empty the whole serial number row is hidden.
        if (details.getSerialNumber().isEmpty()) {
            ((LinearLayout) findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(details.getSerialNumberLabel());
            ((TextView) findViewById(R.id.sn)).setText(details.getSerialNumber());
        }
        // An empty footer extra hides the footer view; the receipt's own footer text goes to the
        // message view either way.
        if (footer.isEmpty()) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.footer)).setText(footer);
        }
        ((TextView) findViewById(R.id.message)).setText(details.getFooter());
        final LinearLayout content = findViewById(R.id.content);
        // Posting delays the capture until after the first layout pass, when the content's width
        // and height are known; in onCreate they would still be zero.
        content.post(new Runnable() {
            @Override
            public void run() {
                content.setDrawingCacheEnabled(true);
                // The bitmap is sized to the laid-out content and filled by drawing the view onto
                // a Canvas.
                Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                content.draw(canvas);
                content.setDrawingCacheEnabled(false);
                Intent data = new Intent();
                // When saveBitmap returns null the caller gets RESULT_CANCELED and no image.
                Uri uri = saveBitmap(fileName, bitmap);
                if (uri != null) {
                    data.putExtra("image_uri", uri.toString());
                    setResult(RESULT_OK, data);
                }
                // The activity finishes in every case; the caller learns from the result code
                // whether an image was produced.
                finish();
            }
        });
    }
}
