package com.dorranex.autocutout.first;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorranex.autocutout.cutpastephoto.Activity.EraserActivity;
import com.dorranex.autocutout.cutpastephoto.R;

import java.io.File;

/**
 * The launcher: one button picks a photo from the gallery, and the picked URI opens
 * EraserActivity as its intent data.
 */
public class OpenActivity extends AppCompatActivity {
    /**
     * The folder that MainEditActivity saves into. It is set when the class loads, since that
     * screen reads it without this one having run.
     */
    public static String outputPath = new File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PICTURES + "/AutoCutOut").getAbsolutePath();
    private static final int PICK_IMAGE = 9071;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);

        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, EraserActivity.class);
            intent.setData(data.getData());
            startActivity(intent);
        }
    }
}
