/*
 * Brings the app up as it starts in its host. A Backend is started and its URL is published as a
 * system property before the launcher activity is built. The decor view is then laid out at a
 * fixed 480×800, drawn into a bitmap and saved as a PNG. Finally every visible text is printed,
 * depth first.
 */
package com.melretia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.Backend;

/**
 * The program's start in its host (README): the backend replacement on 127.0.0.1, then the
 * launcher activity; its screen is saved to target/screens/start.png and its texts printed.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the system property melretia.port and falls back to 8089 when
        // it is missing or not a number.
        Backend backend = new Backend(Integer.getInteger("melretia.port", 8089));
        // Set before the activity is built, so anything that reads the property during setup
        // already finds the backend.
        System.setProperty("melretia.server", backend.url());
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480×800 whatever its content asks for; layout then
        // places it at the origin, matching the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false without throwing when the folder already exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screens/start.png)");
        printTexts(root);
        backend.stop();
    }

    /**
     * Walks the view tree depth first. Button and EditText are TextView subclasses, so their texts
     * are printed too. An empty field prints its hint in brackets, and a null hint prints as
     * "[null]". Visibility is checked only on each TextView itself, so the children of a hidden
     * group are still visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
