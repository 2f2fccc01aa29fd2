/*
 * Forces MainActivity's decor view to an exact measure and layout, which must both come before
 * draw, then renders it into an ARGB bitmap saved as PNG.
 */
package pl.torsatra.kody;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, in Robolectric, and draws its window at a phone's size to
 * target/screen.png. Run by the README's start command; the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // EXACTLY fixes the size whatever display Robolectric emulates.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2280);
        Bitmap screen = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Ekran zapisano w " + file.getAbsolutePath());
    }
}
