package com.renvozo.library.util.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.util.Debug.Debug;

import java.io.File;
import java.util.ArrayList;

/**
 * 此类提供一些存储相关的工具函数
 */
public class StorageUtils {
    private static final String TAG = "StorageUtil";

    /**
     * Check if the directory exists on external storage and create it if it
     * doesn't exist when the external storage is writable.
     *
     * @param dirName the name of the directory to check
     * @return true if the directory already exists or was created; false
     * otherwise
     */
    public static boolean ensureDirectoriesExistOnExternalStorage(Context context,
                                                                  String dirName) {
        // Throws IllegalStateException rather than returning false when external storage cannot be
        // read, because the existence check requires readable storage.
        if (isDirectoryExistingOnExternalStorage(context, dirName)) {
            return true;
        }
        if (isExternalStorageWriteable()) {
            String absoluteDirPath = getExternalFilesDir(context, dirName);
            File file = new File(absoluteDirPath);
            // Returns false if mkdirs fails, for example when a parent cannot be created.
            return file.mkdirs();
        }

        // The storage is readable but counts as unwritable: either it is not mounted or it has
        // less than 10 MB free.
        return false;
    }

    /**
     * 获取公共外部存储位置
     *
     * @return 外部存储位置
     */
    public static String getExternalStorageDirectory() {
        File file = Environment.getExternalStorageDirectory();
        if (file == null) {
            // Fixed fallback path used when the platform reports no external storage directory, so
            // callers always get a non-null string.
            return "/sdcard";
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * 获取应用程序外部存储位置
     *
     * @param context Context
     * @return 应用程序的外部存储路径
     */
    public static String getExternalPackagePath(Context context) {
        return getExternalStorageDirectory() + "/Android/data/"
                + context.getApplicationInfo().packageName;
    }

    /**
     * 获取外部存储指定目录的绝对路径
     *
     * @param filePath 相对该APP的files目录的路径
     * @return 外部存储设备绝对路径
     */
    public static String getExternalFilesDir(Context context, String filePath) {
        // The path is built by hand as <storage>/Android/data/<package>/files/<filePath> rather
        // than asked from the Context, so it is not checked to exist.
        return getExternalStorageDirectory() + "/Android/data/"
                + context.getApplicationInfo().packageName + "/" + "files/"
                + filePath;
    }

    /**
     * Get the absolute file path for the given filename on external storage.
     */
    public static String getAbsolutePathOnExternalStorage(String filename) {
        return getExternalStorageDirectory() + "/" + filename;
    }

    public static String getAppAndroidDataPathOnExternalStorage(
            Context context) {
        // Unlike the helpers above, this uses the platform directory directly with no "/sdcard"
        // fallback and ends with a trailing slash.
        return Environment.getExternalStorageDirectory()
                + "/Android/data/" + context.getApplicationInfo().packageName
                + "/";
    }

    /**
     * 取SD卡的剩余空间
     *
     * @return sd卡剩余空间（KB），不可用时返回-1
     */
    public static long getAvailableSpace() {
        // Stays -1 while the state is checking, unmounted or read-only; only a mounted card
        // replaces it.
        long availableSpace = -1L;
        String state = Environment.getExternalStorageState();
        Debug.d(TAG, "External storage state=" + state);
        // 判断是否有外部存储设备sdcard
        if (Environment.MEDIA_CHECKING.equals(state)) {
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // 外部可用空间是块个数 * 块大小
            availableSpace = availCount * blockSize / 1024;
            Debug.e("block大小:" + blockSize + ",block数目:" + blockCount
                    + ",总大小:" + blockSize * blockCount / 1024 + "KB");
            Debug.e("可用的block数目：:" + availCount + ",剩余空间:" + availCount
                    * blockSize / 1024 + "KB");
        }
        return availableSpace;
    }

    /**
     * 检测APP是否有缓存的路径
     *
     * @param context Context
     * @return STRING 缓存的路径
     */
    public static String getCachePath(Context context) {
        if (context == null) {
            return null;
        }
        File file = context.getCacheDir();
        if (file == null) {
            // Fallback used only when getCacheDir returns null; mkdirs failure is ignored and the
            // path is still returned.
            String dir = "/data/"
                    + context.getApplicationInfo().packageName + "/cache/";
            file = new File(dir);
            file.mkdirs();
        }
        return file == null ? null : file.getPath();
    }

    /**
     * 检测APP是否有数据库缓存的路径
     *
     * @param context Context
     * @return STRING 缓存的路径
     */
    public static String getDatabasePath(Context context) {
        if (context == null) {
            return null;
        }
        // getDir creates the "app_database" style private directory on demand.
        File file = context.getDir("database", Context.MODE_PRIVATE);
        if (file == null) {
            String dir = "/data/" + context.getApplicationInfo().packageName + "/database/";
            file = new File(dir);
            file.mkdirs();
        }
        return file == null ? null : file.getPath();
    }

    /**
     * 获取应用程序缓存路径 sdcard上:/Android/data<包名>/cache/ 内存中（sdcard没有时）：/data/data<包名>/cache
     *
     * @param context 程序上下文
     * @param type    根据这个名字获取指定目录的路径，或者为空以获取应用程序缓存目录
     * @return File
     */
    public static File getDiskCacheDir(Context context, String type) {
        final String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The cache location follows the mount state, so the same type can resolve to
            // different directories between calls.
            cachePath = getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        // A null or empty type gives the cache directory itself.
        return TextUtils.isEmpty(type) ? new File(cachePath) : new File(cachePath + File.separator + type);
    }

    /**
     * 获取应用程序sdcard上的缓存路径
     */
    public static File getExternalCacheDir(Context context) {
        // Built by hand without creating the directory, and without checking whether external
        // storage is mounted.
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * 检测 APP是否有存储在外部存储设备上的缓存（SD卡上）
     *
     * @param context Context
     * @return STRING 缓存的路径
     */
    public static String getExternalCachePath(Context context) {
        if (context == null) {
            return null;
        }
        File file = context.getExternalCacheDir();
        if (file == null) {
            // Falls back to the conventional external cache location when the platform returns
            // null, for example when storage is unavailable.
            file = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                    + context.getApplicationInfo().packageName + "/cache/");
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file == null ? null : file.getPath();
    }

    /**
     * 计算SD卡的剩余空间
     *
     * @return 返回-1，说明没有安装sd卡
     */
    public static long getExternalStorageAvailableSpace() {
        File file = Environment.getExternalStorageDirectory();
        if (file == null) {
            return -1;
        }
        return getExternalStorageAvailableSpaceWithFilePath(file.getPath());
    }

    /**
     * 计算外部存储的剩余空间
     *
     * @param filePath 外部存储的任意一个文件或文件夹路径
     * @return 返回 -1，说明没有安装sd卡
     */
    public static long getExternalStorageAvailableSpaceWithFilePath(String filePath) {
        // A nonexistent path is reported as -1, the same as a missing card, so callers cannot tell
        // them apart.
        if (!FileUtils.pathExists(filePath)) {
            return -1;
        }
        String status = Environment.getExternalStorageState();
        Debug.d(TAG, "ExternalStorageState = " + status);
        // 判断是否存在 SD卡
        if (Environment.MEDIA_CHECKING.equals(status)) {
            return -1;
        } else if (Environment.MEDIA_MOUNTED.equals(status)) {
            // StatFs measures the filesystem that holds filePath, so any path on the card gives
            // the card's free space.
            StatFs sf = new StatFs(filePath);

            long bSize = sf.getBlockSize();
            long bCount = sf.getBlockCount();
            long avaCount = sf.getAvailableBlocks();

            // 外部可用空间是块个数 * 块大小
            long availableSpace = avaCount * bSize / 1024;
            Debug.d("block大小:" + bSize + ",block数目:" + bCount + ",总大小:" + bSize
                    * bCount / 1024 + "KB");
            Debug.d("可用的block数目：:" + avaCount + ",剩余空间:" + avaCount * bSize
                    / 1024 + "KB");
            return availableSpace;
        }
        return -1;
    }

    /**
     * 获取文件夹中所有的文件
     *
     * @param path 文件夹路径
     * @return 返回文件夹中所有的文件
     */
    public static ArrayList<String> getListFilesOnExternalStorage(String path) {
        if (!StorageUtils.isFileExistingOnExternalStorage(path)) {
            // Returns null, not an empty list, when the path does not exist; an empty directory
            // gives an empty list.
            return null;
        }

        ArrayList<String> fileArray = new ArrayList<String>();
        File dir = new File(path);
        File[] fileList = dir.listFiles();
        // listFiles() returns null when the path is not a readable directory
        if (fileList == null) {
            return null;
        }
        for (int i = 0, len = fileList.length; i < len; i++) {
            fileArray.add(fileList[i].getPath());
        }

        return fileArray;
    }

    /**
     * Check if the directory is existing on external storage.
     *
     * @return true if the external storage is readable and the directory is
     * existing; false otherwise
     */
    public static boolean isDirectoryExistingOnExternalStorage(Context context, String fileName) {
        // Callers must handle IllegalStateException when storage is neither mounted nor mounted
        // read-only.
        if (isExternalStorageReadable()) {
            String absoluteFilePath = getExternalFilesDir(context, fileName);
            File file = new File(absoluteFilePath);
            if (file.exists() && file.isDirectory()) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new IllegalStateException("External Storage is not readable.");
        }
    }

    /**
     * Checks if external storage is available for read
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is available for read and write
     * 增加判定条件，剩余空间不足10M视为不可写
     */
    public static boolean isExternalStorageWriteable() {
        // The threshold is in KB (10 * 1024 KB = 10 MB); getAvailableSpace returns -1 when not
        // mounted, which also fails here.
        if (getAvailableSpace() < 10 * 1024) {// sdcard小于10M视为不可写
            return false;
        }

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the file is existing on external storage.
     *
     * @param filename the file's absolute path
     * @return true if the file is readable and the file is existing; false
     * otherwise
     */
    public static boolean isFileExistingOnExternalStorage(String filename) {
        // A null name is treated as absent before the storage state is checked, so it never
        // throws.
        if (filename == null) {
            return false;
        }

        if (isExternalStorageReadable()) {
            File file = new File(filename);
            return file.exists();
        } else {
            throw new IllegalStateException("External Storage is not readable.");
        }
    }

    /**
     * 获取缓存目录
     */
    public static String getCacheDir(Context context) {
        String dirPath;
        if (StorageUtils.isExternalStorageReadable()) {
            // When storage is readable but read-only, this may return an external path that cannot
            // be written.
            dirPath = StorageUtils.getExternalCachePath(context);
        } else {
            dirPath = context.getCacheDir().getPath();
        }
        return dirPath;
    }
}
