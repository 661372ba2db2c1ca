/*
 * Carries three game settings across a Binder as a Parcelable. writeToParcel and CREATOR must keep
 * the same field order: clientId, then orientation, then the debug flag.
 */
package com.renvozo.library.gamecenter.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 传给支付服务的游戏配置：clientId、屏幕方向（0 横屏，1 竖屏）、调试模式
 */
public class ConfigParcelable implements Parcelable {
    private final String clientId;
    private final int orientation;
    private final boolean debugMode;

    public ConfigParcelable(String clientId, int orientation, boolean debugMode) {
        this.clientId = clientId;
        this.orientation = orientation;
        this.debugMode = debugMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientId);
        dest.writeInt(orientation);
        // The flag is written as an int, 1 or 0, and read back the same way.
        dest.writeInt(debugMode ? 1 : 0);
    }

    public static final Creator<ConfigParcelable> CREATOR = new Creator<ConfigParcelable>() {
        @Override
        public ConfigParcelable createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the two readInt calls get orientation and
            // then the flag; any non-zero flag value reads as true.
            return new ConfigParcelable(in.readString(), in.readInt(), in.readInt() != 0);
        }

        @Override
        public ConfigParcelable[] newArray(int size) {
            return new ConfigParcelable[size];
        }
    };
}
