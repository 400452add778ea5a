/*
 * Plain mutable record of one error upload outcome: a channel name, a free-text info string and a
 * success flag, which start as null, null and false.
 */
package androidnative.bean;

/**
 * 错误上传结果信息
 *
 */
public class ChannelErrorInfo {

    /**
     * 渠道名称
     */
    private String channelName;
    /**
     * 上传信息
     */
    private String uploadInfo;
    /**
     * 上传状态
     */
    private boolean uploadStatus;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(String uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    public boolean isUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(boolean uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    @Override
    public String toString() {
        // Writes all three fields in a fixed order, and a null string prints as null, e.g.
        // channelName: a, uploadInfo: null, uploadStatus: true.
        StringBuilder sb = new StringBuilder();
        sb.append("channelName: ").append(channelName).append(", ");
        sb.append("uploadInfo: ").append(uploadInfo).append(", ");
        sb.append("uploadStatus: ").append(uploadStatus);
        return sb.toString();
    }
}
