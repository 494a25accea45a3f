package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test suite): starts the stub content server, points the app at
 * it and launches MainActivity from the launcher intent, then prints the texts on screen and writes
 * target/screenshots/start.png. Without -Dkey it shows where sign-in leads; with -Dkey=KEY-TWO the
 * account's categories after sync and download.
 *   mvn -B -q test -Dtest=StartApp [-Dkey=KEY-TWO]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Builds the screen the app shows at start and saves it as text and as a picture, stopping the
     * host however the run ends.
     */
    @Test
    public void start() throws Exception {
        String key = System.getProperty("key");
        // An empty -Dkey counts as no key, so AppHost gets null rather than "".
        AppHost host = new AppHost(key == null || key.isEmpty() ? null : key);
        try {
            Activity activity = host.launch().get();
            // Robolectric records a started activity but does not create it. Only when the
            // launcher activity also finishes is the other one the screen shown.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && activity.isFinishing()) {
                // the started activity is shown, as the system would
                System.out.println("MainActivity started " + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else {
                host.settle();
            }
            View root = activity.getWindow().getDecorView();
            int w = root.getWidth(), h = root.getHeight();
            // Lays the tree out again at the window's size, so views changed since the last layout
            // are placed before they are read and drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("On screen:" + texts);
            // createBitmap throws on a zero width or height, so the window must have been sized by
            // then.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/start.png");
            // The path is relative to the working directory, and its folder may not exist on a
            // first run.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            // In finally, so the stub server is stopped even when launching, layout or drawing
            // throws.
            host.stop();
        }
    }

    /**
     * Depth-first in child order. An invisible or gone view is skipped with its whole subtree, and
     * empty texts are left out.
     */
    private static void collectTexts(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.append("\n  ").append(((TextView) v).getText());
        // Robolectric's WebView draws no page: its page is named instead
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
            texts.append("\n  [web page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
