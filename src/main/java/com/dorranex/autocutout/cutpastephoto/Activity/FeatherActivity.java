package com.dorranex.autocutout.cutpastephoto.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorranex.autocutout.cutpastephoto.R;
import com.dorranex.autocutout.cutpastephoto.Utility.AppState;

/**
 * Softens the edges of the cut result that EraserActivity left in AppState.sharedBitmap. Done
 * hands the feathered result on to MainEditActivity through AppState.bitmap; back returns to
 * EraserActivity. Both pass the image URI on as the intent data.
 */
public class FeatherActivity extends AppCompatActivity {
    private ImageView featherImage;
    private Bitmap featheredBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feather);

        Toolbar toolbar = findViewById(R.id.feather_toolbar);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.icon_back);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feather);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        featherImage = findViewById(R.id.feather_image);
        showFeathered(0);

        ((SeekBar) findViewById(R.id.feather_seekbar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        showFeathered(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    /**
     * The alpha of the cut result is blurred by the amount, and the image is then kept only where
     * that blurred alpha is (SRC_IN), so its edges fade inwards. Amount 0 keeps the cut as it is.
     */
    private void showFeathered(int amount) {
        Bitmap cut = AppState.sharedBitmap;
        featheredBitmap = cut;
        if (amount > 0) {
            featheredBitmap = Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(featheredBitmap);
            Paint maskPaint = new Paint();
            maskPaint.setMaskFilter(new BlurMaskFilter(amount, BlurMaskFilter.Blur.NORMAL));
            canvas.drawBitmap(cut.extractAlpha(), 0, 0, maskPaint);
            Paint imagePaint = new Paint();
            imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cut, 0, 0, imagePaint);
        }
        featherImage.setImageBitmap(featheredBitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_background_activityy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (item.getItemId() == R.id.menu_done) {
            AppState.bitmap = featheredBitmap;
            Intent intent = new Intent(this, MainEditActivity.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back returns to EraserActivity, which imports the photo at the URI again.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, EraserActivity.class);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
