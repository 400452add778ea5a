/*
 * Compresses a list of selected images on a background thread, Base64-encodes each result and
 * reports them to a Cordova callback, either as one data URI for the first image or as a JSON
 * array of all of them. The constructor builds a progress dialog, onPreExecute fills in default
 * size bounds and shows it, and doInBackground dismisses it when it finishes. A back key press on
 * the dialog cancels the task, and the loop checks for this before each image. onPostExecute then
 * drops the callback reference.
 */
package androidnative.executor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import androidnative.bean.SelectImage;
import androidnative.utils.BitmapUtils;
import androidnative.utils.cache.CompressOptions;
import androidnative.utils.cache.ImageCompressor;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ImageProcessTask extends AsyncTask<ArrayList<SelectImage>, Void, ArrayList<String>> implements DialogInterface.OnKeyListener {

    private static final String TAG = ImageProcessTask.class.getSimpleName();

    // 压缩后图片的最大宽度
    private int maxWidth;

    // 压缩后图片的最大高度
    private int maxHeight;

    // 压缩质量
    private int quality;

    // 输出类型，1: 第一张图片的 data URI，其他: Base64 图片数组
    private int outputType;

    private Context context;

    private CallbackContext callback;

    private ProgressDialog dialog;

    /**
     * A maxWidth or maxHeight of 0 is not kept as given; onPreExecute swaps it for a default
     * before any compression runs.
     */
    public ImageProcessTask( Context context, int maxWidth, int maxHeight,
                             int quality, int outputType, CallbackContext callback) {
        this.context = context;
        this.callback = callback;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.quality = quality;
        this.outputType = outputType;

        initDialog();
    }

    private void initDialog() {
        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(this);
        dialog.setTitle("正在处理图片");
        dialog.setMessage("正在为您处理图片，请稍等!");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Zero means unset. For example, (ctx, 0, 0, 80, 1, cb) hands the compressor bounds of 480
        // by 800 with quality 80.
        if (maxWidth == 0) {
            maxWidth = 480;
        }

        if (maxHeight == 0) {
            maxHeight = 800;
        }

        dialog.show();
    }

    @Override
    protected ArrayList<String> doInBackground(ArrayList<SelectImage>... params) {
        // Only the first list passed to execute() is read; any further arguments are ignored.
        final ArrayList<SelectImage> list = params[0];
        // With a null or empty list the callback gets an error.
        if (list == null || list.isEmpty()) {
            callback.error("没有可处理的图片");
            dialog.dismiss();
            return null;
        }

        ArrayList<String> base64Compress = new ArrayList<>();
        for (SelectImage selectImage : list) {
            // Cancellation is checked only between images, so an image that is already being
            // compressed finishes first. After the break, images encoded so far are still sent to
            // success below.
            if (!isCancelled()) {
                File originImg = new File(selectImage.getOutPath());
                if (originImg != null && originImg.exists()) {

                    // 200KB = 204800B = 1024 * 200 B
                    CompressOptions options = new CompressOptions(context).setMaxSize(1024 * 200)
                            .setMaxWidth(maxWidth).setMaxHeight(maxHeight).setQuality(quality);
                    ImageCompressor compressor = new ImageCompressor(context);
                    File outFile = compressor.setOptions(options).compress(selectImage.getOutPath());
                    // An image is skipped without an error if the compressor returns null or its
                    // output file is missing.
                    if (outFile != null && outFile.exists()) {
                        Bitmap temp = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                        base64Compress.add(BitmapUtils.toBase64(temp));
                        // The compressed copy is only an intermediate file and is deleted once it
                        // is decoded; a failed delete merely goes unlogged.
                        if (outFile.delete()) {
                            Log.i(TAG, "delete file success: " + outFile.getName());
                        }

                        temp.recycle();
                    }
                }
            } else {
                dialog.dismiss();
                break;
            }
        }

        // If no image was encoded, the callback gets an error.
        if (base64Compress.size() > 0) {
            // With outputType 1 and three encoded images, only the first is returned, as
            // "data:image/png;base64,…". Any other value returns all three plain Base64 strings in
            // input order.
            if (outputType == 1) {
                String compressOrigin = "data:image/png;base64," + base64Compress.get(0);
                callback.success(compressOrigin);
            } else {
                JSONArray array = new JSONArray(base64Compress);
                callback.success(array);
            }
        } else {
            callback.error("没有可处理的图片");
        }

        // This empties the caller's own list, not a copy.
        list.clear();
        base64Compress.clear();
        dialog.dismiss();

        return null;
    }


    @Override
    protected void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);
        // AsyncTask skips this method after cancel(), so a cancelled task keeps its callback
        // reference.
        callback = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel(true);
        }

        // Returning false leaves the key unconsumed, so the dialog still handles back normally.
        // cancel(true) also interrupts the worker thread.
        return false;
    }
}
