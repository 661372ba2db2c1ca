/*
 * File and directory helpers that return null or false instead of throwing. Both creating methods
 * give up at once when StorageUtils.hasEnoughSpace is false. createFileIfNeeded resolves the
 * parent through getValidParentDir, which may itself create that directory through ensureDirExists
 * and falls back to the external storage root. Deletion first renames the target to a
 * timestamp-suffixed path and then deletes that path.
 */
package com.renvozo.library.openaccount.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * 确保某个属性的文件存在
     * @param path 文件路径
     * @return file 返回file对象，这里不判断是否创建成功，这种情况较少，假如要处理就要进行判
     */
    public static File ensureDirExists(String path) {
        // The space check runs before the path is looked at, so an empty path still returns null
        // here.
        if(!StorageUtils.hasEnoughSpace()) {
            return null;
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File myFilePath = new File(path);
        if (!myFilePath.exists()) {
            // mkdirs also creates any missing parents.
            myFilePath.mkdirs();
        }
        return myFilePath;
    }

    /**
     * create a file if the file is not exsited
     */
    public static File createFileIfNeeded(String filePath) {
        if(!StorageUtils.hasEnoughSpace()) {
            return null;
        }
        if (!TextUtils.isEmpty(filePath)) {
            File myFilePath = new File(filePath);
            // An existing file or directory is returned unchanged, with no check of what kind it
            // is.
            if (myFilePath.exists()) {
                return myFilePath;
            }
            if (myFilePath.isDirectory()) {
                myFilePath.mkdirs();
                return myFilePath;
            } else {
                // getValidParentDir may already have created the parent, so the mkdirs branch
                // below only runs when it did not.
                String parentDirPath = getValidParentDir(filePath);
                if (new File(parentDirPath).exists()) {
                    try {
                        myFilePath.createNewFile();
                        return myFilePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If mkdirs fails, the method falls through and returns null.
                    if (new File(parentDirPath).mkdirs()) {
                        try {
                            myFilePath.createNewFile();
                            return myFilePath;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param absolutePath Absolute path of file and directory
     * @return the result of delete file
     */
    public static boolean deleteFile(String absolutePath) {
        if (!TextUtils.isEmpty(absolutePath)) {
            return deleteFileSafely(new File(absolutePath));
        }
        return false;
    }

    /**
     * delete target file which has existed
     * @param file target file
     * @return boolean 删除返回成功标志
     */
    public static boolean deleteFileSafely(File file) {
        if (file != null && file.exists()) {
            // 删除前重命名
            String newPath = file.getAbsolutePath() + System.currentTimeMillis();
            File to = new File(newPath);
            file.renameTo(to);
            return to.delete();
        }
        return false;
    }

    public static String getValidParentDir(String path) {
        // This fallback is used for an empty path, a path with no parent, a parent that is still
        // missing, or the root.
        String defaultDirPath = Environment.getExternalStorageDirectory().getPath() + "/";
        if (TextUtils.isEmpty(path)) {
            return defaultDirPath;
        }
        String parent = new File(path).getParent();
        if (TextUtils.isEmpty(parent)) {
            return defaultDirPath;
        }
        // The path gets a trailing slash, so "/sdcard/x/a.png" gives "/sdcard/x/".
        String dirPath = parent + "/";

        // pathExists is false whenever external storage is unmounted, so in that case creating the
        // directory is attempted even if it already exists.
        if(!pathExists(dirPath)) {
            ensureDirExists(dirPath);
        }

        File dir = new File(dirPath);
        try {
            // For "/a" the parent is "/", dirPath is "//" and File normalizes it to "/", so the
            // default is returned.
            if (dir == null || !dir.exists() || dir.getPath().equals("") || dir.getPath().equals("/")) {
                return defaultDirPath;
            }
        } catch (Exception e) {
            dirPath = defaultDirPath;
        }
        return dirPath;
    }

    /**
     * whether the file or directory at path exists
     * @param path 文件的路徑
     * @return 文件夹是否存在 不存在会返回false同时，不创建文件夹
     */
    public static boolean pathExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // While external storage is unmounted, every path reports false, including paths outside
        // external storage.
        if (StorageUtils.isExternalStorageMounted()) {
            boolean exists = new File(path).exists();
            return exists;
        }
        return false;
    }
}
