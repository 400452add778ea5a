// Stand-in for the RxDownload library (zlc.season.rxdownload): downloads a URL through the OkHttp
// client of the Retrofit instance it is given into a folder, reporting progress as DownloadStatus.
package zlc.season.rxdownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import rx.Observable;
import rx.Subscriber;
import zlc.season.rxdownload.entity.DownloadStatus;

public class RxDownload {

    private static final RxDownload INSTANCE = new RxDownload();

    private Retrofit retrofit;

    public static RxDownload getInstance() {
        return INSTANCE;
    }

    public RxDownload retrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
        return this;
    }

    /**
     * Cold: the download starts on subscription; a non-2xx answer or an I/O failure ends in
     * onError and leaves no partial file behind.
     */
    public Observable<DownloadStatus> download(final String url, final String saveName, final String savePath) {
        final Retrofit client = retrofit;
        return Observable.create(new Observable.OnSubscribe<DownloadStatus>() {
            @Override
            public void call(Subscriber<? super DownloadStatus> subscriber) {
                File file = new File(savePath, saveName);
                try {
                    Request request = new Request.Builder().url(client.baseUrl().resolve(url)).build();
                    // One request reads the whole file in one stream, while RxDownload can split a
                    // download over several threads with range requests.
                    try (Response response = client.callFactory().newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + url);
                        }
                        ResponseBody body = response.body();
                        long total = body.contentLength();
                        file.getParentFile().mkdirs();
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                done += read;
                                subscriber.onNext(new DownloadStatus(done, total));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Deleting the partial file means every retry starts from zero, whereas
                    // RxDownload keeps it to resume the download.
                    file.delete();
                    subscriber.onError(e);
                    return;
                }
                subscriber.onCompleted();
            }
        });
    }
}
