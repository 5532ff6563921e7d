package com.obdevan.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obdevan.app.ui.menu.ScanMenuController;
import com.obdevan.core.ScanResult;

import java.io.IOException;

import obdevan.barcode.qrcode.flashlight.scanner.R;

/**
 * The start: the camera preview with the two button bars. Preview frames are decoded while no
 * fragment covers the preview; a decoded code is shown in a ResultFragment.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements
        FragmentCallbacks.ActivityResumeListener, SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int CAMERA_REQUEST = 2;

    private final MultiFormatReader reader = new MultiFormatReader();

    private ScanMenuController menuController;

    private Camera camera;

    private Camera.Size previewSize;

    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        menuController = new ScanMenuController();
        menuController.setup(this, R.id.main_bar, R.id.menu_bar);
        menuController.selectScan(this);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        if (!cameraGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when the camera permission prompt closes, so a granted camera opens here.
        if (cameraGranted()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private boolean cameraGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        if (camera == null) {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            startPreview();
        }
    }

    private void startPreview() {
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                // Without a preview no frames come; the bars still work.
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (shownFragment() != null) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            Result decoded = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            showResult(new ScanResult(decoded.getText(), decoded.getRawBytes(), decoded.getBarcodeFormat()),
                    thumbnail, false);
        } catch (NotFoundException e) {
            // No code in this frame.
        } finally {
            reader.reset();
        }
    }

    public void showResult(ScanResult result, Bitmap image, boolean fromHistory) {
        showFragment(ResultFragment.newInstance(result, image, fromHistory));
    }

    public void showPrefsFragment() {
        showFragment(new PrefsFragment());
    }

    public void showHistory() {
        showFragment(new HistoryFragment());
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Removes the fragment over the preview, so that frames are decoded again.
     */
    public void showScanner() {
        Fragment fragment = shownFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Returns whether the torch is now on; false without a camera.
     */
    public boolean toggleTorch() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return on;
    }

    public View getTopLayout() {
        return findViewById(R.id.top_layout);
    }

    @Override
    public void onFragmentResume(boolean menuBar, int slot) {
        if (menuBar) {
            menuController.showMenuView(this);
            menuController.resetAndHighlight(menuController.menuButtons, this, slot);
        } else {
            menuController.showMainView(this);
            menuController.resetAndHighlight(menuController.scanButtons, this, slot);
        }
    }
}
