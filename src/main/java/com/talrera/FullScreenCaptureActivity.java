/*
 * Runs a portrait camera preview on a SurfaceView and saves one JPEG to a path given by the
 * caller. The camera opens in onResume and is released in onPause, while the surface may be
 * created before or after it. The preview starts from whichever of onResume and surfaceCreated
 * comes second, judged by isSurfaceCreated and a non-null camera. Capture disables the button and
 * hands the JPEG to jpegCallback, which writes the file and ends through finishCapture; cancel
 * ends the same way with isCancel set.
 */
package com.talrera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen camera preview with a capture button. The JPEG is written to the path given as the
 * String extra MediaStore.EXTRA_OUTPUT. Both capture and cancel finish with RESULT_OK; the
 * "isCancel" extra tells ChatActivity which one it was.
 */
public class FullScreenCaptureActivity extends commonActivity implements SurfaceHolder.Callback {

    Camera camera;
    SurfaceHolder surfaceHolder;
    /**
     * Set and cleared by the surface callbacks; onResume reads it to start the preview when the
     * surface already exists.
     */
    boolean isSurfaceCreated = false;
    /**
     * Blocks a second takePicture while one is in progress. It is never reset because every
     * capture ends the activity through finishCapture.
     */
    boolean isCapturing = false;
    String outputPath;
    Button btnCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_capture);

        // If the caller gives no path, creating the File fails, the exception is caught, and the
        // result reports isCancel true.
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

        SurfaceView surfaceCamera = findViewById(R.id.surfaceCamera);
        surfaceHolder = surfaceCamera.getHolder();
        surfaceHolder.addCallback(this);

        btnCapture = findViewById(R.id.btnCapture);
        btnCapture.setTypeface(tf_Helvetica_Bold);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null when opening failed or after onPause, so a click then does
                // nothing.
                if (camera != null && !isCapturing) {
                    isCapturing = true;
                    btnCapture.setEnabled(false);
                    camera.takePicture(null, null, jpegCallback);
                }
            }
        });

        Button btnCancelCapture = findViewById(R.id.btnCancelCapture);
        btnCancelCapture.setTypeface(tf_Helvetica_Bold);
        btnCancelCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCapture(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns the first back-facing camera, null when there is none, and
            // throws when it cannot be opened; both failures leave camera null.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
        }
        if (camera == null) {
            cm.showAlert(getString(R.string.msgCameraNotAvailable));
            return;
        }
        // The screen is portrait and the back camera sensor is landscape: turn the preview and
        // the saved picture a quarter turn.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // setDisplayOrientation turns only the on-screen preview, while setRotation applies to the
        // captured JPEG, so both calls are needed.
        parameters.setRotation(90);
        camera.setParameters(parameters);
        // When the surface was created before the camera opened, surfaceCreated found no camera,
        // so the preview starts here instead.
        if (isSurfaceCreated) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is nulled so later callbacks
            // and clicks skip the camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview after a size or format change. stopPreview is caught separately so
        // startPreview still runs if it throws.
        if (camera != null && holder.getSurface() != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        // Only the preview stops here; the camera itself is released in onPause.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            boolean isSaved = false;
            try {
                File file = new File(outputPath);
                // Creates missing folders for the target; a bare file name has no parent and skips
                // this.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data);
                fos.close();
                isSaved = true;
                Log.d("System out", "captured image:" + outputPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A written file gives isCancel false; any failure while writing is reported as a
            // cancel.
            finishCapture(!isSaved);
        }
    };

    private void finishCapture(boolean isCancel) {
        Intent intent = new Intent();
        // The result code is RESULT_OK in both cases, so isCancel alone tells a capture from a
        // cancel.
        intent.putExtra("isCancel", isCancel);
        setResult(RESULT_OK, intent);
        finish();
    }
}
