/*
 * Carries crop-box settings from the launching intent to the crop activity, which copies them into
 * the view before its first layout: padding and border width in pixels, corner radius, and
 * width-to-height ratio. The defaults give a square box with a 2 px border. Parceling writes and
 * reads int, float, float, int in one fixed order, so changing one side alone misaligns every
 * later field.
 */
package com.renvozo.library.openaccount.photocrop;

import android.os.Parcel;
import android.os.Parcelable;

public class openAccountCropExtra implements Parcelable {
    //裁切框边距
    public int padding = 0;
    //裁切框圆角
    public float radius = 0;
    //裁切框宽高比
    public float ratio = 1f;
    //裁切框边框宽度
    public int width = 2;

    public openAccountCropExtra() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(padding);
        dest.writeFloat(radius);
        dest.writeFloat(ratio);
        dest.writeInt(width);
    }

    protected openAccountCropExtra(Parcel in) {
        padding = in.readInt();
        radius = in.readFloat();
        ratio = in.readFloat();
        width = in.readInt();
    }

    public static final Creator<openAccountCropExtra> CREATOR = new Creator<openAccountCropExtra>() {
        @Override
        public openAccountCropExtra createFromParcel(Parcel source) {
            return new openAccountCropExtra(source);
        }

        @Override
        public openAccountCropExtra[] newArray(int size) {
            return new openAccountCropExtra[size];
        }
    };
}
