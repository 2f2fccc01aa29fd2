/*
 * Shows a camera preview and returns the first decoded code to the caller as "code" and "type"
 * extras with RESULT_OK. The camera opens once the surface is valid and permission is granted,
 * from surfaceCreated, onResume or the permission result, and closes on pause or surface
 * destruction. Frames are requested one at a time through a one-shot callback, decoded on a single
 * background thread, and the result is handled on the main thread, which either finishes or asks
 * for the next frame after a short delay. previewing, camera and finished are checked at each step
 * so callbacks arriving after a close or finish do nothing.
 */
package pl.torsatra.kody;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One decode runs at a time because the next frame is requested only after the previous result
     * is handled; shutdownNow in onDestroy drops any queued work.
     */
    private final ExecutorService decoding = Executors.newSingleThreadExecutor();
    private TextView status;
    private Button torchButton;
    private SurfaceView surface;
    private Camera camera;
    private boolean torch;
    private boolean previewing;
    /**
     * Set once a code is accepted; after that the camera is not reopened and no frame is handled.
     */
    private boolean finished;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 22, 20, 24);
        root.setBackgroundColor(0xff102334);
        TextView title = new TextView(this);
        title.setText(R.string.scan_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24f);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        status = new TextView(this);
        status.setText(R.string.scan_hint);
        status.setTextColor(0xfff1f5f8);
        status.setTextSize(16f);
        status.setPadding(0, 14, 0, 16);
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        surface = new SurfaceView(this);
        // Zero height with weight 1 gives the preview all vertical space left between the texts
        // and the buttons.
        root.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1f));
        torchButton = new Button(this);
        torchButton.setText(R.string.torch_on);
        torchButton.setOnClickListener(v -> toggleTorch());
        root.addView(torchButton);
        Button back = new Button(this);
        back.setText(R.string.scan_back);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        setContentView(root);
        surface.getHolder().addCallback(this);
        // Without permission openCamera returns early; it is tried again from
        // onRequestPermissionsResult once permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(req, permissions, results);
        if (req != 101) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else status.setText(R.string.scan_no_camera_permission);
    }

    /**
     * Both this and onResume call openCamera because either may come first; the camera != null
     * check makes the second call a no-op.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { openCamera(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { closeCamera(); }

    @Override protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        decoding.shutdownNow();
        super.onDestroy();
    }

    private void openCamera() {
        if (camera != null || finished || isFinishing() || surface == null
                || surface.getHolder().getSurface() == null || !surface.getHolder().getSurface().isValid()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // Camera.open returns null when there is no back-facing camera, so the following call
            // throws and the catch shows the unavailable message.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surface.getHolder());
            camera.startPreview();
            previewing = true;
            queueFrame();
        } catch (Exception e) {
            closeCamera();
            status.setText(R.string.scan_camera_unavailable);
        }
    }

    private void queueFrame() {
        if (!previewing || camera == null || finished) return;
        try {
            // A one-shot callback delivers a single frame and then unregisters, so frames never
            // pile up while one is decoding.
            camera.setOneShotPreviewCallback(this::processFrame);
        } catch (RuntimeException e) { closeCamera(); }
    }

    private void processFrame(byte[] nv21, Camera source) {
        if (!previewing || camera == null || finished) return;
        int srcW, srcH;
        try {
            // The preview size is needed to read the NV21 buffer; if the camera was released
            // meanwhile this throws and the frame is retried later.
            Camera.Size size = source.getParameters().getPreviewSize();
            srcW = size.width;
            srcH = size.height;
        } catch (RuntimeException e) {
            ui.postDelayed(this::queueFrame, 150);
            return;
        }
        // NV21 begins with a full luminance plane of width×height bytes; a 640×480 preview needs
        // at least 307200 bytes, and anything shorter is skipped.
        if (nv21 == null || nv21.length < srcW * srcH) {
            ui.postDelayed(this::queueFrame, 150);
            return;
        }
        try {
            decoding.execute(() -> {
                BarcodeImage.Scanned result = BarcodeImage.decodeNv21(nv21, srcW, srcH);
                ui.post(() -> {
                    // Checked again on the main thread because the camera may have closed or a
                    // result been accepted while this frame was decoding.
                    if (!previewing || camera == null || finished) return;
                    if (result == null) ui.postDelayed(this::queueFrame, 170);
                    else {
                        // Set before finish so delayed queueFrame calls already posted return at
                        // once.
                        finished = true;
                        Intent data = new Intent();
                        data.putExtra("code", result.value);
                        data.putExtra("type", result.type.name());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            });
        } catch (RuntimeException e) {
            ui.postDelayed(this::queueFrame, 150);
        }
    }

    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Does nothing on devices whose camera has no torch flash mode.
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
            torch = !torch;
            parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            torchButton.setText(torch ? R.string.torch_off : R.string.torch_on);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Can be called repeatedly; with no camera it only resets the flags and the button. Errors
     * while stopping or releasing are ignored so camera is always set to null, and the torch flag
     * and label are reset because a released camera no longer has its torch on.
     */
    private void closeCamera() {
        previewing = false;
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {}
            camera = null;
        }
        torch = false;
        torchButton.setText(R.string.torch_on);
    }
}
