/*
 * Resolves the app's folders: the public pictures folder for saved images, the app's own files
 * folder with an internal fallback, and a log folder inside it. Folders are created as needed, and
 * null is returned when one cannot be made; getFileName also turns a URL into a bare file name.
 */
package androidnative.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 应用的文件目录
 */
public class AppDirs {

    /**
     * The last path segment of the url without its extension, e.g. ".../code.jpg?x=1" gives
     * "code".
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            // A URL with no path segment falls back to its hash code, which can be negative,
            // giving a name such as "-123".
            name = String.valueOf(url.hashCode());
        }
        int dot = name.lastIndexOf('.');
        // Testing dot > 0 keeps a leading dot, so ".nomedia" stays whole instead of becoming an
        // empty name.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 图片保存目录（公共图片目录）
     */
    public static String getSaveDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return mkdirs(dir);
    }

    /**
     * External files folder of the app, or its internal files folder when no external storage is
     * mounted.
     */
    public static String getBaseDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 日志目录；无法创建时返回null
     */
    public static String getLogDir(Context context) {
        return mkdirs(new File(getBaseDir(context), "log"));
    }

    private static String mkdirs(File dir) {
        // Null means the folder neither existed nor could be created, so callers must check the
        // result.
        if (dir.exists() || dir.mkdirs()) {
            return dir.getAbsolutePath();
        }
        return null;
    }
}
