/*
 * Reads external storage state and free space. getAvailableSizeKb reports free kilobytes, or -1
 * when storage is not mounted, and hasEnoughSpace uses it to require at least 10,240 KB free on
 * writable storage.
 */
package com.renvozo.library.openaccount.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * 获得SD卡剩余容量，即可用大小，单位:Kb
     */
    public static long getAvailableSizeKb() {
        long result = -1;
        String SDCardStage = Environment.getExternalStorageState();
        // A checking state returns -1 right away; any other non-mounted state returns -1 below.
        if (Environment.MEDIA_CHECKING.equals(SDCardStage)) {
            return result;
        }
        if (!Environment.MEDIA_MOUNTED.equals(SDCardStage)) {
            return result;
        }
        File SDCardFile = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(SDCardFile.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        // Free space is block size times available blocks, divided by 1024 and computed in long:
        // 4096-byte blocks with 2,560 free give 10,485,760 bytes, or 10,240 KB.
        long availableSize = blockSize * availCount / 1024;
        return availableSize;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as mounted here, whereas hasEnoughSpace needs writable
        // MEDIA_MOUNTED.
        return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * 判断SD卡剩余容量是否足够
     */
    public static boolean hasEnoughSpace() {
        long sizeLimit = 10 * 1024;
        long leftSpace = getAvailableSizeKb();
        // The -1 from unavailable storage is below the 10,240 KB limit, so that case returns
        // false.
        if (leftSpace < sizeLimit) {
            return false;
        }
        String sdcardState = Environment.getExternalStorageState();
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
