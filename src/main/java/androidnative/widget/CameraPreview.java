/*
 * Shows the camera preview on its surface and decodes barcodes from preview frames with a ZBar
 * ImageScanner. The host calls resumeScanning, which opens the camera and, after a delay, installs
 * the frame callback. stopScanning and surfaceDestroyed release the camera, and destroy frees the
 * scanner. surfaceChanged and onAutoFocus post messages to a Handler, which runs preview start,
 * stop, focus cancel and frame-callback steps in queue order. The previewing and surfaceReady
 * flags track whether a preview runs and whether a surface exists; startCamera uses them to decide
 * whether to start the preview itself.
 */
package androidnative.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidnative.bean.CameraConfig;

import com.zbar.ScannerConfig;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraPreview extends SurfaceView implements Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Starts true, so a first startCamera leaves starting the preview to surfaceChanged;
     * stopPreview clears it.
     */
    private boolean previewing = true;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCamera and isFlashAvailable
     * check it.
     */
    private boolean surfaceReady = false;
    /**
     * Null while no camera is open; releaseCamera resets it so the next startCamera opens a fresh
     * one.
     */
    private Camera camera = null;
    private SurfaceHolder surfaceHolder = this.getHolder();
    private CameraConfig cameraConfig = null;
    private CameraDataListener dataListener = null;
    /**
     * Created once in the constructor and reused for every frame until destroy.
     */
    private ImageScanner scanner = null;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScanner();
        // The scanner must exist before ScannerConfig.setup receives it, which is why initScanner
        // runs first.
        ScannerConfig.setup(scanner);
    }

    private void initScanner() {
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        scanner = new ImageScanner();
    }

    /**
     * 设置摄像参数
     */
    public void setCameraConfig(CameraConfig config) {
        this.cameraConfig = config;
    }

    public void setCameraDataListener(CameraDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void startCamera() {
        Log.i("CameraPreview", "startCamera");
        // An already open camera is kept, so a repeated call changes nothing.
        if (camera == null) {
            try {
                // Only the exact string "front" selects the front camera. The first front-facing
                // id is opened; if there is none, camera stays null.
                if (cameraConfig.getCameraMode().equals("front")) {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            camera = Camera.open(i);
                            break;
                        }
                    }
                } else {
                    // Camera.open() opens the first back-facing camera and returns null when the
                    // device has none.
                    camera = Camera.open();
                }
                // A device with only a back camera in mode "front" ends here. This checked
                // Exception skips the RuntimeException catch and reaches the second catch, which
                // passes its message on.
                if (camera == null) {
                    throw new Exception("Error: No suitable mCamera found.");
                }
            } catch (RuntimeException e) {
                // Camera.open throws RuntimeException when the camera is busy or access is
                // refused; the listener then gets a fixed message.
                if (dataListener != null)
                    dataListener.onPreviewError("Error: Could not open the mCamera.");
                return;
            } catch (Exception e) {
                if (dataListener != null)
                    dataListener.onPreviewError("" + e.getMessage());
                return;
            }

            Camera.Parameters parameters;
            try {
                // If reading parameters fails, only a toast appears. The camera stays open, and no
                // preview is started from here.
                parameters = camera.getParameters();
            } catch (Exception e) {
                Toast.makeText(getContext(), "请打开拍照权限!", Toast.LENGTH_LONG).show();
                return;
            }
            // Any value other than "on" or "off", including an empty string, selects auto.
            String flashMode = cameraConfig.getFlashMode();
            if (flashMode.equals("on"))
                parameters.setFlashMode("on");
            else if (flashMode.equals("off"))
                parameters.setFlashMode("off");
            else
                parameters.setFlashMode("auto");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                parameters.setFocusMode("continuous-picture");
            }
            try {
                // A mode the hardware rejects makes setParameters throw; that is only logged, and
                // startCamera carries on to the preview step.
                camera.setParameters(parameters);
            } catch (Exception e) {
                Log.d("CameraPreview", "Unsupported mCamera parameter reported for flash mode: " + flashMode);
            }
            // previewing is false after a stopPreview, for example after a release in onPause. If
            // the surface still exists, the preview is started at once; otherwise surfaceChanged
            // starts it once the new surface is there.
            if (previewing) {
                this.requestLayout();
            } else if (surfaceReady) {
                startPreview();
            }
        }
    }

    public void releaseCamera() {
        Log.i("CameraPreview", "releaseCamera");
        if (camera != null) {
            // The preview is stopped and the frame callback removed before release, so no frame is
            // delivered for a released camera.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void stopPreview() {
        try {
            // Cleared first, so the flag is false even if the calls below throw. A null camera,
            // for instance, raises a NullPointerException that is caught here.
            previewing = false;
            cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        // Does nothing once the camera is closed, for example when MSG_START_PREVIEW is handled
        // after a release.
        if (surfaceHolder == null || camera == null) {
            return;
        }
        Log.i("CameraPreview", "startPreview");
        try {
            previewing = true;
            // Rotates the displayed preview by 90 degrees for portrait; the bytes passed to
            // onPreviewFrame are not rotated by this.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // startPreview does not install the frame callback; frames are decoded only after
            // enableFrameCallback runs.
            startAutoFocus();
        } catch (Exception e) {
            if (dataListener != null) {
                dataListener.onPreviewError("Could not preStart mCamera preview: " + e.getMessage());
            }
        }
    }

    public void destroy() {
        if (scanner != null) {
            scanner.destroy();
        }
        // Pending messages are removed so none runs after the host is destroyed.
        handler.removeMessages(MSG_START_PREVIEW_DELAYED);
        handler.removeMessages(MSG_START_PREVIEW);
        handler.removeMessages(MSG_STOP_PREVIEW);
        handler.removeMessages(MSG_AUTO_FOCUS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CameraPreview", "surfaceCreated");
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CameraPreview", "surfaceDestroyed");
        surfaceReady = false;
        // The camera is released as soon as its surface goes away; the next resumeScanning opens
        // it again.
        releaseCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CameraPreview", "surfaceChanged");
        if (holder == null && dataListener != null) {
            // When holder is null, this text reaches the listener through onPreviewData, the same
            // callback used for decoded codes.
            dataListener.onPreviewData("There is no mCamera surface");
        }
        // Stop and start are queued in this order, so each surface change restarts the preview on
        // the current surface.
        handler.sendEmptyMessage(MSG_STOP_PREVIEW);
        handler.sendEmptyMessage(MSG_START_PREVIEW);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.i("CameraPreview", "onAutoFocus: " + success);
        // 500 ms after each focus result, MSG_AUTO_FOCUS calls cancelAutoFocus, which releases the
        // focus lock.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_FOCUS), 500);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read on every frame. The bytes are scanned as Y800, one grey byte
        // per pixel, which matches the luminance plane at the start of the default NV21 frame. A
        // 640x480 frame gives 307200 such bytes.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        Image barcode = new Image(previewSize.width, previewSize.height, "Y800");
        barcode.setData(data);
        int result = scanner.scanImage(barcode);
        // scanImage returns the number of symbols found, so 0 means no code in this frame.
        if (result != 0) {
            String resultStr = "";
            SymbolSet syms = scanner.getResults();
            // When several symbols are found, only the text of the last one is kept.
            for (Symbol sym : syms) {
                resultStr = sym.getData();
            }
            if (!TextUtils.isEmpty(resultStr) && dataListener != null) {
                dataListener.onPreviewData(resultStr);
            }
        }
    }

    private boolean isFlashAvailable() {
        // The flash counts as available only with an open camera, a running preview, an existing
        // surface and a device that reports a flash.
        return camera != null && previewing && surfaceReady && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void toggleFlash() {
        if (camera != null && isFlashAvailable()) {
            Camera.Parameters parameters = camera.getParameters();
            // Only the off and torch modes are switched. A camera still in the "on" or "auto" mode
            // set by startCamera is left as is, so there the toggle does nothing.
            if (Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
                turnOnFlash(parameters);
            } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                turnOffFlash(parameters);
            }
        }
    }

    private void turnOnFlash(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    private void turnOffFlash(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void startAutoFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Each focus result arrives in onAutoFocus, which queues the focus cancel step.
            camera.autoFocus(this);
        }
    }

    private void cancelAutoFocus() {
        // The null check lets stopPreview call this even after the camera has been released.
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    public void resumeScanning() {
        // With the 1500 ms default, the camera opens at once and frames are decoded from about 1.5
        // s later.
        startCameraDelayed(CAMERA_DELAY_DEFAULT);
    }

    /**
     * 打开相机，延迟开启预览帧回调
     */
    public void startCameraDelayed(int delayed) {
        startCamera();
        // Removing first keeps at most one pending frame-callback message, so repeated resumes
        // restart the delay rather than stacking callbacks.
        handler.removeMessages(MSG_START_PREVIEW_DELAYED);
        handler.sendEmptyMessageDelayed(MSG_START_PREVIEW_DELAYED, delayed);
    }

    public void stopScanning() {
        if (camera != null) {
            try {
                // Clearing the frame callback before release stops more frames from reaching the
                // listener during shutdown.
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                if (dataListener != null) {
                    dataListener.onPreviewError("Could not preStart mCamera preview: " + e.getMessage());
                }
            }
        }
        if (handler != null) {
            // Drops a frame-callback message that is still pending, so it cannot fire after the
            // camera is gone.
            handler.removeMessages(MSG_START_PREVIEW_DELAYED);
        }
        releaseCamera();
    }

    private void enableFrameCallback() {
        if (camera != null) {
            try {
                // From here on, every preview frame goes to onPreviewFrame.
                camera.setPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host to receive decoded text in onPreviewData and failure messages in
     * onPreviewError.
     */
    public interface CameraDataListener {
        void onPreviewData(String data);

        void onPreviewError(String msg);
    }

    /**
     * Milliseconds between opening the camera and enabling frame decoding in resumeScanning.
     */
    private static final int CAMERA_DELAY_DEFAULT = 1500;
    /**
     * Message codes for the handler below; their values only need to be distinct.
     */
    private static final int MSG_START_PREVIEW = 0x2;
    private static final int MSG_STOP_PREVIEW = 0x3;
    private static final int MSG_START_PREVIEW_DELAYED = 0x4;
    private static final int MSG_AUTO_FOCUS = 0x1;

    /**
     * 连接Handler 并接收消息
     */
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds this view. Camera
        // steps posted from surface and focus callbacks therefore run on that thread, one at a
        // time, in queue order.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTO_FOCUS:
                    // Posted 500 ms after each focus result.
                    cancelAutoFocus();
                    break;

                case MSG_START_PREVIEW:
                    startPreview();
                    break;

                case MSG_STOP_PREVIEW:
                    stopPreview();
                    break;

                case MSG_START_PREVIEW_DELAYED:
                    // Posted by startCameraDelayed; frames are decoded only from this point.
                    enableFrameCallback();
                    break;
            }
        }
    };
}
