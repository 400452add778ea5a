/*
 * Implements the chat SDK's UnicornImageLoader interface on top of Fresco's image pipeline, using
 * the application context from App.getInstance() as the request caller. loadImageSync looks only
 * in the decoded-bitmap memory cache and returns a copy or null, without starting a fetch.
 * loadImage fetches and decodes the image. It copies the bitmap on an AsyncTask background thread
 * and calls the listener on the main thread. Both paths hand out RGB_565 copies rather than the
 * pipeline's own bitmap, whose references are then closed.
 */
package androidnative.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import androidnative.App;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * <Fresco图片加载实现类>
 */
public class FrescoImageLoader implements UnicornImageLoader {

    /**
     * Set when the loader is constructed and passed to every pipeline request.
     */
    private Context context = App.getInstance();

    /**
     * 同步加载图片
     *
     * @param uri    资源地址
     * @param width  加载图片的宽度
     * @param height 加载图片的高度
     * @return Bitmap
     */
    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        Bitmap bitmap = null;
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // If the URI is not in the bitmap memory cache, the method returns null at once and
        // nothing is fetched.
        if (imagePipeline.isInBitmapMemoryCache(Uri.parse(uri))) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));

            // Resizing applies only when both sizes are positive; otherwise the image is requested
            // at its decoded size.
            if (width > 0 && height > 0) {
                builder.setResizeOptions(new ResizeOptions(width, height));
            }
            // fetchImageFromBitmapCache reads only the memory cache, so its result can be read
            // straight away; it can still be null, which the else branch handles.
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(
                    builder.build(), context);

            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    CloseableImage image = imageReference.get();
                    if (image != null && image instanceof CloseableBitmap) {
                        Bitmap underlyingBitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        if (underlyingBitmap != null && !underlyingBitmap.isRecycled()) {
                            // The copy is immutable and uses RGB_565, which takes 2 bytes per
                            // pixel, so a 100 by 100 image needs 20,000 bytes.
                            bitmap = underlyingBitmap.copy(Bitmap.Config.RGB_565, false);
                        }
                    }
                } finally {
                    // The data source and the image reference are closed whether or not a copy was
                    // made.
                    dataSource.close();
                    CloseableReference.closeSafely(imageReference);
                }
            } else {
                dataSource.close();
                CloseableReference.closeSafely(imageReference);
            }
        }

        return bitmap;
    }

    /**
     * 实现 SDK 图片下载
     *
     * @param uri      资源地址
     * @param width    加载图片的宽度
     * @param height   加载图片的高度
     * @param listener 回调接口
     */
    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = builder.build();

        // CallerThreadExecutor runs these callbacks on the thread that delivers the pipeline's
        // result.
        Fresco.getImagePipeline().fetchDecodedImage(request, context).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                if (listener != null) {
                    // The copy is made in doInBackground, off the callback thread; onPostExecute
                    // then calls the listener on the main thread.
                    new AsyncTask<Bitmap, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Bitmap... params) {
                            Bitmap bitmap = params[0];
                            // A null or recycled bitmap yields null, which onPostExecute reports
                            // as a failure.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                return bitmap.copy(Bitmap.Config.RGB_565, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap copiedbitmap) {
                            if (copiedbitmap != null) {
                                listener.onLoadComplete(copiedbitmap);
                            } else {
                                // This failure carries a null cause, unlike onFailureImpl, which
                                // passes on the pipeline's error.
                                listener.onLoadFailed(null);
                            }
                        }
                    }.execute(bitmap);
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (listener != null) {
                    listener.onLoadFailed(dataSource.getFailureCause());
                }
            }
        }, CallerThreadExecutor.getInstance());
    }
}
