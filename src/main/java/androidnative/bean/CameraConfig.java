/*
 * Mutable holder pairing a camera mode string with a flash mode string; both start null and no
 * value is checked or restricted.
 */
package androidnative.bean;

public class CameraConfig {

    private String cameraMode;
    private String flashMode;

    public String getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(String cameraMode) {
        this.cameraMode = cameraMode;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }
}
