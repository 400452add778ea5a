package androidnative.bean;

public class CameraConfig {

    /**
     * Both modes are kept as raw strings and are not checked here.
     */
    private String cameraMode;
    private String flashMode;

    public String getmCameraMode() {
        return cameraMode;
    }

    public void setmCameraMode(String mCameraMode) {
        this.cameraMode = mCameraMode;
    }

    public String getmFlashMode() {
        return flashMode;
    }

    public void setmFlashMode(String mFlashMode) {
        this.flashMode = mFlashMode;
    }
}
