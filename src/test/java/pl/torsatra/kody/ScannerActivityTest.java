/*
 * Drives ScannerActivity under Robolectric with ShadowCamera as its camera. Tests push preview
 * frames into the shadow's callback, then check whether the activity re-arms the callback,
 * finishes with a result, shows the permission refusal or switches the torch. waitFor alternates
 * real sleeps with main-looper time, and find searches the window for a TextView by its exact
 * text.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * Frame size in sensor orientation. An NV21 buffer is WIDTH*HEIGHT*3/2 bytes: 307200 of luma
     * plus 153600 of chroma, 460800 in all.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    private ScannerActivity start(boolean granted) {
        // The grant must come before setup so the activity already has it when created; with false
        // the permission stays ungranted.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    @Test public void aFrameWithNoCodeAsksForTheNextAndACodeEndsWithTheResult() throws Exception {
        ScannerActivity activity = start(true);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertNotNull(camera);
        ShadowCamera shadow = shadowOf(camera);
        // An all-zero buffer is uniformly dark, so it holds no code.
        shadow.invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);
        // A real one-shot callback is used up by its frame.
        ReflectionHelpers.setField(shadow, "previewCallback", null);
        // The callback was cleared above, so it comes back only if the activity asks for another
        // frame after the miss.
        waitFor(activity, () -> ReflectionHelpers.getField(shadow, "previewCallback") != null);
        assertFalse(activity.isFinishing());
        shadow.invokePreviewCallback(ean13Frame("590123412345"));
        waitFor(activity, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The 13th digit, 7, is the check digit: 5+0+2+4+2+4=17 plus 3×(9+1+3+1+3+5)=66 gives 83,
        // and adding 7 brings it to 90.
        assertEquals("5901234123457", shadowOf(activity).getResultIntent().getStringExtra("code"));
        assertEquals("EAN13", shadowOf(activity).getResultIntent().getStringExtra("type"));
    }

    @Test public void aRefusedPermissionIsShown() {
        ScannerActivity activity = start(false);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(find(activity, activity.getString(R.string.scan_no_camera_permission)));
    }

    @Test public void theTorchTurnsOnWhereTheCameraHasOne() {
        ScannerActivity activity = start(true);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Flash modes are set only after start, so the test expects support to be read at the
        // click rather than when the camera opens.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        find(activity, activity.getString(R.string.torch_on)).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(find(activity, activity.getString(R.string.torch_off)) instanceof Button);
    }

    /** An NV21 frame in sensor orientation: the code stands upright once turned a quarter clockwise. */
    private static byte[] ean13Frame(String value) throws Exception {
        BitMatrix upright = BarcodeImage.matrix(CodeFormat.Type.EAN13, value, HEIGHT, 300);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // u runs the code's 480-pixel width up the frame's y axis, and v centres its 300
                // rows on x, with (640-300)/2 = 170, so frame pixel (170, 479) is the code's (0,
                // 0).
                int u = HEIGHT - 1 - y, v = x - (WIDTH - upright.getHeight()) / 2;
                boolean dark = v >= 0 && v < upright.getHeight() && upright.get(u, v);
                // 16 and 235 are video-range black and white luma; only the luma plane is written,
                // so the chroma bytes stay zero.
                frame[y * WIDTH + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }

    private interface Condition { boolean holds(); }

    private static void waitFor(Activity activity, Condition condition) throws InterruptedException {
        // The loop runs at most 500 rounds of a 10 ms sleep and 200 ms of looper time, about 5 s
        // real and 100 s on the looper.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(condition.holds());
    }

    private static View find(Activity activity, String text) {
        return find((ViewGroup) activity.getWindow().getDecorView(), text);
    }

    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search is depth-first and the first match wins; contentEquals compares
            // characters, so styled text matches too.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return child;
            View found = child instanceof ViewGroup ? find((ViewGroup) child, text) : null;
            if (found != null) return found;
        }
        return null;
    }
}
