/*
 * Value object for a picked image that holds its path, a rotation value and an output path, and
 * travels between Android components as a Parcelable. The two-argument constructor derives the
 * output path from the image path through BitmapUtils, and the Parcel constructor restores all
 * three fields in the order writeToParcel wrote them. Equality and hashing use only the path and
 * the rotation.
 */
package androidnative.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidnative.utils.BitmapUtils;

/**
 * @class 选择图片和输出文件
 *
 */
public class SelectImage implements Parcelable {

    private String imagePath;  //  图片路径
    private int rotation;      //  角度
    private String outPath;

    /**
     * 构造函数
     * @param imagePath    图片路径
     * @param rotation     角度
     */
    public SelectImage(String imagePath, int rotation) {
        this.imagePath = imagePath;
        this.rotation = rotation;
        // Computed once here; setImagePath later leaves it unchanged, so setOutPath is the only
        // way to keep the two paths in step.
        this.outPath = BitmapUtils.getOutPath(imagePath);
    }

    /**
     * 构造函数
     * @param parcel    输出包装
     */
    public SelectImage(Parcel parcel) {
        // Reads must follow writeToParcel's order exactly (string, int, string); reordering either
        // side shifts every later value.
        imagePath = parcel.readString();
        rotation = parcel.readInt();
        outPath = parcel.readString();
    }

    /**
     * 获取图片路径
     * @return  图片路径
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * 设置图片路径
     * @param imagePath       图片路径
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     *
     * 获取旋转角度
     * @return   旋转角度
     */
    public int getRotation() {
        return rotation;
    }

    /**
     *
     * 设置旋转角度
     * @param rotation    旋转角度
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }

    public String getOutPath() {
        return outPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(imagePath);
        parcel.writeInt(rotation);
        parcel.writeString(outPath);
    }

    /**
     * Lets the Android Parcel machinery rebuild single instances and arrays; the Parcelable
     * contract needs this field to be public, static and named CREATOR.
     */
    public static final Creator<SelectImage> CREATOR = new Creator<SelectImage>() {
        @Override
        public SelectImage[] newArray(int size) {
            return new SelectImage[size];
        }

        @Override
        public SelectImage createFromParcel(Parcel in) {
            return new SelectImage(in);
        }
    };

    @Override
    public int hashCode() {
        // Adds the path hash to the rotation, using the same two fields as equals; e.g. path "a"
        // (hash 97) with rotation 90 gives 187. outPath is ignored.
        return imagePath.hashCode() + rotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || obj.getClass() != getClass()) {
            return false;
        } else {
            SelectImage selectImage = (SelectImage) obj;
            // TextUtils.equals treats two null paths as equal.
            return TextUtils.equals(imagePath, selectImage.imagePath)
                    && rotation == selectImage.rotation;
        }
    }
}
