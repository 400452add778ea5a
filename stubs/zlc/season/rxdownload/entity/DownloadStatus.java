// Stand-in for the RxDownload library (zlc.season.rxdownload): progress of one download.
package zlc.season.rxdownload.entity;

public class DownloadStatus {

    /** Bytes written so far and the announced size (-1 when the server gives none). */
    public final long downloadSize;
    public final long totalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }
}
