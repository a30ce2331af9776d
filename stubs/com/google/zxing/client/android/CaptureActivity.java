package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for ZXing's scanner screen (a camera, not served here): the code is typed instead of
 * scanned, and OK returns it as SCAN_RESULT like the scanner does.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra("PROMPT_MESSAGE"));
        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent(getIntent().getAction()).putExtra("SCAN_RESULT", code.getText().toString())
                    .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            finish();
        });
        layout.addView(prompt);
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
