/*
 * Runs a camera capture in two steps. takePhoto checks the camera permission and opens the camera
 * app with a FileProvider URI for a fresh file. The owning activity must then forward its
 * onActivityResult here, so the saved path reaches the listener. photoFile is the state the two
 * steps share.
 */
package androidnative.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidnative.listener.ResultListener;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the camera app into a new file under the app's base folder; the activity hands
 * its onActivityResult here, and the file's path goes to the listener when the camera succeeded.
 * The camera app writes through the app's FileProvider ("&lt;package&gt;.fileprovider").
 */
public class PhotoPicker {

    /**
     * Request codes handed to the activity, so they must not clash with the activity's other
     * request codes. The answer to the permission request goes to the activity's
     * onRequestPermissionsResult, not to this class.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 5;
    private static final int REQUEST_TAKE_PHOTO = 6;

    private final Activity activity;
    private final ResultListener listener;
    /**
     * Replaced on every openCamera call and kept after the result, so a result for
     * REQUEST_TAKE_PHOTO always reports the most recent file.
     */
    private File photoFile;

    public PhotoPicker(Activity activity, ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Without the camera permission, Android asks for it and the user takes the photo again.
     */
    public void takePhoto() {
        PermissionUtil.requestPermissions(activity, REQUEST_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }
                });
    }

    private void openCamera() {
        // The timestamp in the name keeps successive photos from overwriting each other; the
        // camera app writes the file's content through the URI.
        photoFile = new File(AppDirs.getBaseDir(activity), "photo_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to this URI even though it does not own the file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled capture returns RESULT_CANCELED, so the listener is not called and the path
        // is not reported.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK && photoFile != null) {
            listener.onResult(photoFile.getAbsolutePath());
        }
    }
}
