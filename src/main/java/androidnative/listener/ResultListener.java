/*
 * One-method callback that receives the absolute path of a produced file.
 */
package androidnative.listener;

/**
 * Gets the path of a file a screen produced (e.g. a photo taken by {@link androidnative.utils.PhotoPicker}).
 */
public interface ResultListener {

    void onResult(String path);
}
