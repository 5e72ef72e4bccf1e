/*
 * Opens the first camera when the screen resumes, starts its preview once both the camera and the
 * drawing surface exist, and hands each preview frame to a ZXing reader. onResume and
 * surfaceCreated can come in either order. surfaceReady records whether the surface is up, and
 * startPreview skips the call while no camera is open, so the preview starts on whichever of the
 * two comes last. onPause stops the preview and releases the camera, and the next onResume opens
 * it again. A frame that decodes sets the result and finishes the screen; a frame with no code is
 * dropped.
 */
package com.pe.downloader.zbar;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pe.downloader.DownloaderApplication;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each frame; the first code found is returned under
 * SCAN_RESULT, with its format under SCAN_RESULT_TYPE. Without a camera the screen is cancelled
 * with the reason under ERROR_INFO.
 */
public class ZBarScannerActivity extends Activity implements ZBarConstants, SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to decide whether
     * it can start the preview itself or must leave that to surfaceCreated.
     */
    private boolean surfaceReady;
    /**
     * One reader serves every frame, which is why onPreviewFrame resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderApplication.getInstance().trackScreenView("Scanner Screen");
        try {
            // Only camera index 0 is tried. With no cameras, or when open throws (for example
            // because the camera is in use), camera stays null and the screen ends cancelled.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Intent data = new Intent();
            data.putExtra(ERROR_INFO, "No camera can be opened");
            setResult(RESULT_CANCELED, data);
            finish();
            return;
        }
        // The callback is attached before the preview starts, so the first frame already reaches
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        // If the surface already exists, surfaceCreated has already run and will not start this
        // newly opened camera, so the preview starts here; otherwise surfaceCreated starts it
        // later.
        if (surfaceReady) startPreview(surfaceView.getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        // surfaceCreated can run before onResume has opened a camera, or after opening one failed,
        // so there is nothing to start yet.
        if (camera == null) return;
        try {
            // A failure to attach the display is only printed, and startPreview still runs.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame is delivered for a released
            // camera; nulling camera makes a later startPreview a no-op until onResume opens it
            // again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive after an earlier hit called finish; ignoring them keeps a later
        // frame from replacing the result.
        if (isFinishing()) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The whole preview is read as luminance, with no crop and no mirroring, using the size
        // the camera reports for each frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra(SCAN_RESULT, result.getText());
            intent.putExtra(SCAN_RESULT_TYPE, result.getBarcodeFormat().toString());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            // Runs after every attempt, whether a code was found or not, so nothing from one frame
            // carries over into the next.
            reader.reset();
        }
    }
}
