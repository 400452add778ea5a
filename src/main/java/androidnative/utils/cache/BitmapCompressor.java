/*
 * Shrinks an image file to fit a width/height box, corrects its EXIF rotation, can re-encode it as
 * JPEG under a byte limit, and writes the result into the options' output directory; it also turns
 * a bitmap into Base64 text. compressFile drives the flow: it reads the source size, computes a
 * target size, picks a sample size with calculateInSampleSize, decodes, scales onto a new canvas,
 * rotates, and calls compressBitmap only when the source file exceeds maxSize. The methods are
 * static and share no mutable state.
 */
package androidnative.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import androidnative.utils.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapCompressor {

    private static final String TAG = BitmapCompressor.class.getSimpleName();

    /**
     * Returns null for an empty path, a missing file, an undecodable image, a zero target size or
     * no memory for the target bitmap.
     */
    public static File compressFile(String sourcePath, CompressOptions compressOptions) {
        File bitmapFile = null;
        if (!DeviceUtils.isEmpty(sourcePath)) {
            File oldFile = new File(sourcePath);
            if (oldFile != null && oldFile.exists()) {
                Log.i(TAG, "old file: " + oldFile.length() / 1024);
                int width = 0;
                int height = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth/outHeight without allocating pixels; the
                // same options object is reused for the real decode later.
                options.inJustDecodeBounds = true;
                Bitmap tempBmp = BitmapFactory.decodeFile(sourcePath, options);
                // A bounds-only decode hands back no bitmap, so this stream pass also runs and
                // fills the same fields again; any stream error is only logged.
                if (tempBmp == null) {
                    try {
                        InputStream inputStream = new FileInputStream(sourcePath);
                        BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                height = options.outHeight;
                width = options.outWidth;
                // The decoder leaves -1 in these fields when it cannot read the header; EXIF tags
                // then supply the size, with 1 as the default for a missing tag.
                if (height == -1 || width == -1) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(sourcePath);
                        height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                        width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Last resort: a full decode without sampling, used only to read the size; failure
                // here ends the call with null.
                if (width <= 0 || height <= 0) {
                    tempBmp = BitmapFactory.decodeFile(sourcePath);
                    if (tempBmp == null) {
                        return null;
                    }
                    width = tempBmp.getWidth();
                    height = tempBmp.getHeight();
                }
                // Without keepRatio the box equals the source size, so the branch below never
                // shrinks anything and w, h keep the original size.
                int boxWidth = compressOptions.isKeepRatio() ? compressOptions.getMaxWidth() : width;
                int boxHeight = compressOptions.isKeepRatio() ? compressOptions.getMaxHeight() : height;
                float scale = (float) width / height;
                float boxScale = (float) boxWidth / boxHeight;
                int w = width;
                int h = height;
                // Fits inside the box by the tighter axis, e.g. 3000x4000 into 480x800: scale 0.75
                // > boxScale 0.6, so w=480 and h=(int)(4000*480/3000)=640. Images already inside
                // the box keep their size.
                if ((height > boxHeight) || (width > boxWidth)) {
                    if (scale < boxScale) {
                        w = (int) (width * ((float) boxHeight / height));
                        h = boxHeight;
                    } else if (scale > boxScale) {
                        w = boxWidth;
                        h = (int) (height * ((float) boxWidth / width));
                    } else {
                        w = boxWidth;
                        h = boxHeight;
                    }
                }
                // For that 480x640 target this returns 6, so the decoder reads a reduced bitmap
                // instead of all 12 million source pixels.
                options.inSampleSize = calculateInSampleSize(options, w, h);
                options.inJustDecodeBounds = false;
                Bitmap resultBitmap = null;
                try {
                    resultBitmap = BitmapFactory.decodeFile(sourcePath, options);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                // A failed or out-of-memory file decode is retried once through a stream with the
                // same options.
                if (resultBitmap == null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(sourcePath);
                        resultBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Truncation can zero an axis, e.g. 10000x10 into 480x800 gives w=480,
                // h=(int)(10*0.048)=0. It also stops here when neither decode gave a bitmap.
                if (h <= 0 || w <= 0 || resultBitmap == null) {
                    return null;
                }
                Bitmap compressBitmap = null;
                try {
                    // The canvas has exactly w x h pixels; the decoded bitmap is usually a
                    // different size, so it is scaled onto it next.
                    compressBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (compressBitmap == null) {
                    return null;
                }
                // After the full decode outWidth/outHeight hold the decoded bitmap's size, so
                // these ratios stretch it to exactly w x h; e.g. a 500x667 decode gives
                // ratioX=480/500=0.96.
                float ratioX = (float) w / options.outWidth;
                float ratioY = (float) h / options.outHeight;
                Matrix matrix = new Matrix();
                matrix.setScale(ratioX, ratioY, 0, 0);

                Canvas canvas = new Canvas(compressBitmap);
                canvas.setMatrix(matrix);
                canvas.drawBitmap(resultBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                int rotate = 0;
                try {
                    ExifInterface exifInterface = new ExifInterface(sourcePath);
                    rotate = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Matrix rotateMatrix = new Matrix();
                    // EXIF orientations 6, 3 and 8 ask for turns of 90, 180 and 270 degrees; any
                    // other value leaves the matrix as identity. If EXIF cannot be read, the
                    // unrotated bitmap is kept.
                    if (rotate == 6) {
                        rotateMatrix.postRotate(90);
                    } else if (rotate == 3) {
                        rotateMatrix.postRotate(180);
                    } else if (rotate == 8) {
                        rotateMatrix.postRotate(270);
                    }
                    compressBitmap = Bitmap.createBitmap(compressBitmap, 0, 0, compressBitmap.getWidth(),
                            compressBitmap.getHeight(), rotateMatrix, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (compressBitmap != null) {
                    // The byte limit is judged on the source file's length, not on the new bitmap;
                    // only larger sources go through the JPEG quality loop.
                    if (oldFile.length() > compressOptions.getMaxSize()) {
                        compressBitmap = compressBitmap(compressBitmap, compressOptions);
                    }
                    File outputDirFile = new File(compressOptions.getOutputDir());
                    if (!outputDirFile.exists()) {
                        outputDirFile.mkdirs();
                    }
                    // The output keeps the source file's name, so a later image with the same name
                    // replaces the earlier result in outputDir.
                    bitmapFile = new File(outputDirFile, oldFile.getName());
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(bitmapFile.getAbsolutePath());
                        compressBitmap.compress(Bitmap.CompressFormat.PNG, compressOptions.getQuality(), outputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.i(TAG, "new file: " + bitmapFile.length()/1024);
                }
            }
        }
        return bitmapFile;
    }


    /**
     * Re-encodes as JPEG, lowering quality by 10 per pass (100, 90, 80...) until the bytes fit
     * maxSize or quality reaches 0, then decodes the result back; JPEG keeps no alpha.
     */
    public static Bitmap compressBitmap(Bitmap resultBitmap, CompressOptions compressOptions) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, compressOptions.getQuality(), outputStream);
        int quality = compressOptions.getQuality();
        Log.i(TAG, "length: " + outputStream.toByteArray().length + " maxSize: "+compressOptions.getMaxSize());
        // Quality is clamped at 0, e.g. starting at 95 the passes run 85, 75 ... 5, 0; the loop
        // then stops even if the bytes still exceed maxSize.
        while (outputStream.toByteArray().length > compressOptions.getMaxSize() && quality > 0) {
            outputStream.reset();
            quality = Math.max(quality - 10, 0);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        }
        // Decoding with null options gives a new bitmap in the decoder's default config; the input
        // bitmap is left as it is.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()), null, null);
    }

    // Starts from the smaller of the two axis ratios, then grows until the decoded
    // pixel count is at most twice the target area.
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int yRatio = 1;
        int xRatio = 1;
        final int picWidth = options.outWidth;
        final int picHeight = options.outHeight;
        // Example: 3000x4000 into 480x640 gives round(6.25)=6 on both axes, so the start value is
        // 6; images already within the target start at 1.
        if (picHeight > reqHeight || picWidth > reqWidth) {
            yRatio = Math.round((float) picHeight / reqHeight);
            xRatio = Math.round((float) picWidth / reqWidth);
            if (yRatio >= xRatio) {
                yRatio = xRatio;
            }
        }
        float reqcap = reqWidth * reqHeight * 2;
        float totalPix = picWidth * picHeight;
        // In that example reqcap is 614400 and 12000000/36 is about 333333, already below it, so 6
        // is returned unchanged; a larger picture would raise the ratio one step at a time.
        while (totalPix / (yRatio * yRatio) > reqcap) {
            yRatio++;
        }
        return yRatio;
    }


    /**
     * Returns JPEG bytes at quality 90 as Base64 with the DEFAULT flags, which wrap lines; a null
     * bitmap or an encoding failure yields an empty string.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        String base64String = "";
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                baos.flush();
                baos.close();
                byte[] data = baos.toByteArray();
                base64String = Base64.encodeToString(data, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                        // The input bitmap is recycled whenever it was non-null, so callers must
                        // not draw or reuse it after this call.
                        bitmap.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return base64String;
    }
}
