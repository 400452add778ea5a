package androidnative.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import androidnative.App;

import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * <Fresco图片加载实现类>
 */
public class FrescoImageLoader implements UnicornImageLoader {

    /**
     * Uses the application context, so loads are not tied to an activity.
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
        // Stays null when the check on the parsed uri fails or no usable bitmap comes back.
        Bitmap bitmap = null;
        com.facebook.imagepipeline.e.c_2 imagePipeline = com.facebook.drawee.backends.pipeline.a_2.c();
        if (imagePipeline.a(Uri.parse(uri))) {
            com.facebook.imagepipeline.l.b_2 builder = com.facebook.imagepipeline.l.b_2.a(Uri.parse(uri));

            // The width and height are applied only when both are positive; otherwise no size is
            // passed to the builder.
            if (width > 0 && height > 0) {
                builder.a(new com.facebook.imagepipeline.d.d_2(width, height));
            }
            com.facebook.c.c_2<com.facebook.common.i.a_2<com.facebook.imagepipeline.h.c_2>> dataSource = imagePipeline.a(
                    builder.l(), context);

            com.facebook.common.i.a_2<com.facebook.imagepipeline.h.c_2> imageReference = dataSource.d();
            if (imageReference != null) {
                try {
                    com.facebook.imagepipeline.h.c_2 image = imageReference.a();
                    if (image != null && image instanceof com.facebook.imagepipeline.h.b_2) {
                        Bitmap bitmap1 = ((com.facebook.imagepipeline.h.b_2) image).d();
                        if (bitmap1 != null && !bitmap1.isRecycled()) {
                            // Copied inside the try, so the copy exists before the finally block
                            // runs; the caller gets this copy.
                            bitmap = bitmap1.copy(Bitmap.Config.RGB_565, false);
                        }
                    }
                } finally {
                    dataSource.h();
                    com.facebook.common.i.a_2.c(imageReference);
                }
            } else {
                dataSource.h();
                com.facebook.common.i.a_2.c(imageReference);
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
        com.facebook.imagepipeline.l.b_2 builder = com.facebook.imagepipeline.l.b_2.a(Uri.parse(uri));
        if (width > 0 && height > 0) {
            builder.a(new com.facebook.imagepipeline.d.d_2(width, height));
        }
        com.facebook.imagepipeline.l.a_2 request = builder.l();

        com.facebook.drawee.backends.pipeline.a_2.c().b(request, context).a(new com.facebook.imagepipeline.f.b_2() {
            @Override
            public void a(@Nullable final Bitmap bitmap) {
                // With no listener the bitmap is ignored.
                if (listener != null) {
                    new AsyncTask<Bitmap, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Bitmap... params) {
                            Bitmap bitmap = params[0];
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // Recycled or missing bitmaps report failure with a null cause.
                                return bitmap.copy(Bitmap.Config.RGB_565, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap copiedbitmap) {
                            if (copiedbitmap != null) {
                                listener.onLoadComplete(copiedbitmap);
                            } else {
                                listener.onLoadFailed(null);
                            }
                        }
                    }.execute(bitmap);
                }
            }

            @Override
            public void a(com.facebook.c.c_2 dataSource) {
                if (listener != null) {
                    listener.onLoadFailed(dataSource.f());
                }
            }
        }, com.facebook.common.c.i.b());
    }
}
