/*
 * Reads an image file path from the "path" extra, decodes the file into the image view, and on the
 * share button sends that file through a chooser as a content URI from the app's FileProvider. The
 * path field is set in onCreate before the click listener is attached, so shareImage always sees
 * it. The up arrow just finishes the activity.
 */
package com.dorranex.autocutout.cutpastephoto.Activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.dorranex.autocutout.cutpastephoto.R;

import java.io.File;

/**
 * Shows the image that MainEditActivity saved (the "path" extra) and shares it.
 */
public class ShareActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate and read again by shareImage when the button is tapped.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = findViewById(R.id.share_toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // The file is decoded at full size; if it cannot be decoded, the image view is left empty.
        path = getIntent().getStringExtra("path");
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
    }

    /**
     * Other apps get the file through the app's FileProvider, with read access granted.
     */
    private void shareImage() {
        // The authority is the package name plus ".fileprovider" and must match the provider the
        // app declares; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is fixed as JPEG, whatever the file actually holds.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever activity lies below on the back stack; the call to
            // super still runs afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
