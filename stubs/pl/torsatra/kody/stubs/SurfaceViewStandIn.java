/*
 * Stand-in for the camera preview surface: Robolectric's SurfaceView holder returns no Surface, so
 * ScannerActivity would never open the camera. This holder hands out the valid Surface of an
 * ImageReader; the camera itself stays Robolectric's ShadowCamera.
 */
package pl.torsatra.kody.stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewStandIn extends ShadowSurfaceView {
    /**
     * The surface is always 640 by 480, where a real SurfaceView's surface follows the view's
     * layout.
     */
    private final ImageReader reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 1);
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override public Surface getSurface() {
            return reader.getSurface();
        }
    };

    @Override @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
