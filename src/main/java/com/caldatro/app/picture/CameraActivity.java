package com.caldatro.app.picture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture with the camera that the caller found: the front one (E_CAMERA_FRONT_ID) for
 * a selfie (E_CAMERA_SELFIE), otherwise the back one (E_CAMERA_BACK_ID). The JPEG is written to a
 * file whose path is returned as E_CAMERA_PICTURE_URI, with the caller's E_CHECK_STATUS handed
 * back unchanged. The caller tells results apart by its own request code, which it also passes
 * as E_CAMERA_REQUEST_CODE.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private boolean previewing;
    private int cameraId;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        int backId = getIntent().getIntExtra("E_CAMERA_BACK_ID", -1);
        int frontId = getIntent().getIntExtra("E_CAMERA_FRONT_ID", -1);
        boolean selfie = getIntent().getBooleanExtra("E_CAMERA_SELFIE", false);
        // Falls back to the other camera when the wanted one was not found (-1).
        if (selfie) {
            cameraId = frontId != -1 ? frontId : backId;
        } else {
            cameraId = backId != -1 ? backId : frontId;
        }

        SurfaceView preview = findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.cameraCaptureButton).setOnClickListener(v -> takePicture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraId == -1) {
            cancel();
            return;
        }
        try {
            camera = Camera.open(cameraId);
            setDisplayOrientation();
            // The surface may already exist when coming back to this screen.
            if (surfaceHolder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.e(ErrorReporter.getStepTag(), "Camera could not be opened", e);
            cancel();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps its size
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        previewing = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            Log.e(ErrorReporter.getStepTag(), "Camera preview could not be started", e);
        }
    }

    /**
     * Turns the preview to match the screen, as the camera's sensor orientation and facing require.
     */
    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    private void takePicture() {
        if (camera == null || !previewing) {
            return;
        }
        previewing = false;
        camera.takePicture(null, null, (data, cam) -> {
            File file = new File(getCacheDir(), "camera_picture.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Log.e(ErrorReporter.getStepTag(), "Picture could not be saved", e);
                cancel();
                return;
            }
            Intent result = new Intent();
            result.putExtra("E_CAMERA_PICTURE_URI", file.getAbsolutePath());
            result.putExtra("E_CHECK_STATUS", getIntent().getStringExtra("E_CHECK_STATUS"));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }
}
