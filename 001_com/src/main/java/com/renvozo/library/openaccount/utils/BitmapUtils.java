package com.renvozo.library.openaccount.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for encoding, decoding, rotating and saving bitmaps, and for choosing decode
 * sample sizes.
 */
public class BitmapUtils {

    /**
     * Compress a bitmap to Base64
     *
     * @return empty string if bitmap is null or recycled
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        // Returns "" for a null or recycled bitmap, and null if writing the stream throws.
        String encodeString = null;
        if (!isBitmapAlive(bitmap)) {
            encodeString = "";
            return encodeString;
        }

        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps the most detail but gives the largest output. Any
                // alpha channel is dropped.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                // Base64.DEFAULT inserts line breaks into the output.
                encodeString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encodeString;
    }

    /**
     * Decode a bitmap from path
     */
    public static Bitmap decodeBitmapFromPath(String bitmapPath) {
        // -1 means "not set" for every limit, so this decodes at full size (sample size 1).
        return decodeSampledBitmapFromPath(bitmapPath, -1, -1, -1);
    }

    /**
     * Decode a bitmap from path
     *
     * @param width  together with height, limits the pixel count of returned bitmap
     * @param height together with width, limits the pixel count of returned bitmap
     */
    public static Bitmap decodeBitmapFromPathScaled(String bitmapPath, int width, int height) {
        // The pixel budget is width * height, e.g. 1000 x 1000 allows about 1,000,000 pixels.
        return decodeSampledBitmapFromPath(bitmapPath, -1, width * height, -1);
    }

    /**
     * Read from path, scale the return value
     *
     * @param bitmapPath      bitmap's absolute path
     * @param minSideLength   the shortest side's length of the return value
     * @param maxNumOfPixels  pixels of the return value
     * @param inSampleSizeVar sample size   if not valid ,use minsidelength maxpixels replace
     */
    private static Bitmap decodeSampledBitmapFromPath(String bitmapPath, int minSideLength,
                                                      int maxNumOfPixels, int inSampleSizeVar) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth/outHeight and allocates no pixels. The sample size is
        // computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, options);

        // A positive explicit sample size overrides both limits.
        if (inSampleSizeVar > 0) {
            options.inSampleSize = inSampleSizeVar;
        } else {
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, minSideLength, maxNumOfPixels);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inPurgeable only takes effect together with inInputShareable.
        options.inPurgeable = true; // 同时设置才会有效
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;
        try {
            // Any decode exception gives null. A file that cannot be read also makes decodeFile
            // return null.
            bitmap = BitmapFactory.decodeFile(bitmapPath, options);
        } catch (Exception e) {
            // 解析图片异常则直接返回
            return null;
        }

        // 修正旋转角度
        int exifOrientation = BitmapUtils.readExifOrientation(bitmapPath);
        // readExifOrientation falls back to ORIENTATION_NORMAL, so files without EXIF are not
        // rotated. The unrotated bitmap is recycled once a transformed copy exists.
        if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, exifOrientation, true);
        }

        return bitmap;
    }


    /**
     * Applies the EXIF orientation to input. Returns null for ORIENTATION_NORMAL, so callers must
     * check the orientation first. Unknown values give an untransformed copy.
     */
    public static Bitmap rotateBitmap(Bitmap input, int orientation, boolean recycleOriginal) {
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            // No transformation defined: returns null, the caller keeps the original
            return null;
        }
        Matrix rotationMatrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotationMatrix.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotationMatrix.preScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationMatrix.preRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationMatrix.preRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationMatrix.preRotate(270);
                break;
            // The order of preRotate and preScale matters: mirroring after the rotation gives
            // TRANSPOSE, mirroring before it TRANSVERSE.
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotationMatrix.preRotate(90);
                rotationMatrix.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotationMatrix.preScale(-1, 1);
                rotationMatrix.preRotate(90);
                break;
            default:
                break;
        }

        Bitmap output;
        if (rotationMatrix.isIdentity()) {
            // The rotation matrix is identity, copy without transformation
            output = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), null, false);
        } else {
            output = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), rotationMatrix, true);
        }

        // The original is recycled only when a distinct bitmap was produced, so the returned
        // bitmap is never recycled here.
        if (recycleOriginal) {
            if (output != input) {
                input.recycle();
            }
        }

        return output;
    }

    /**
     * Returns 1 (ORIENTATION_NORMAL) when the file has no orientation tag, when it is unreadable,
     * or when the tag is 0 (undefined). A missing tag makes parseInt throw, which lands in the
     * catch.
     */
    public static int readExifOrientation(String path) {
        int tag = 1;
        try {
            ExifInterface exif = new ExifInterface(path);
            tag = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (tag == 0) {
                tag = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }

    /**
     * Overwrites any existing file at filePath. Returns false only when creating, opening or
     * flushing/closing the file fails. The result of compress is ignored.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        File file = new File(filePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        bitmap.compress(format, 100, fos);

        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True only for a non-null bitmap that has not been recycled.
     */
    public static boolean isBitmapAlive(Bitmap bitmap) {
        return null != bitmap && !bitmap.isRecycled();
    }

    /**
     * Decode a bitmap from byte stream
     */
    public static Bitmap decodeBitmapFromBytes(byte[] bytes) {
        // -1 for both limits selects the unsampled decode path.
        return decodeBitmapFromBytesScaled(bytes, -1, -1);
    }

    /**
     * Decode a bitmap from byte stream
     *
     * @param size    together with maxSize, limits the pixel count of the returned bitmap
     * @param maxSize together with size, limits the pixel count of the returned bitmap
     */
    public static Bitmap decodeBitmapFromBytesScaled(byte[] bytes, int size, int maxSize) {
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream is;
        is = new ByteArrayInputStream(bytes, 0, bytes.length);

        Bitmap bitMap;
        // Sampling is used only when both values are given. Otherwise the full image is decoded.
        if ((maxSize != -1) && (size != -1)) {
            bitMap = decodeSampledStream(is, size, maxSize);
        } else {
            // No sampling
            bitMap = decodeBitmapFromStream(is);
        }

        return bitMap;
    }

    /**
     * Two-pass decode. The stream must support reset() back to its start, as ByteArrayInputStream
     * does. Returns null on OutOfMemoryError.
     */
    public static Bitmap decodeSampledStream(InputStream is, int size,
                                             int maxSize) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false; // disable automatic scaling
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inJustDecodeBounds = true; // only decode bounds set true

        final Rect outPadding = new Rect();

        // The bounds pass consumes the stream, so the reset below is required before the real
        // decode.
        BitmapFactory.decodeStream(is, outPadding, opt);
        try {
            // reset stream to the initial position
            is.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Calculate inSampleSize, limiting the pixel count to size * maxSize
        opt.inSampleSize = calculateInSampleSize(opt, -1, size * maxSize);

        // decode the bitmap
        opt.inJustDecodeBounds = false;
        opt.inPurgeable = true;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is, outPadding, opt);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Full-size decode with no sampling. Returns null for a null stream, an undecodable stream, or
     * OutOfMemoryError.
     */
    public static Bitmap decodeBitmapFromStream(InputStream is) {
        Bitmap bitmap = null;

        if (is == null) {
            return null;
        }

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inPurgeable = true;
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Compute the sample size based on 'minSideLength' and 'maxNumOfPixels'.
     * Sample size will be a power of two up to 8, a multiple of 8 above.
     *
     * @param options        options holding the decoded bounds
     * @param minSideLength  the shortest side's length of the return value
     * @param maxNumOfPixels pixels of the return value
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength,
                                            int maxNumOfPixels) {
        // For example, 4000x3000 with a limit of 1,000,000 pixels gives ceil(sqrt(12)) = 4.
        int initialSize = computeSampleSizeValue(options, minSideLength, maxNumOfPixels);
        int roundedSize;

        // Find the smallest power of two not below initialSize
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Rounds up to a multiple of 8, e.g. 10 -> 16 and 17 -> 24. Values up to 8 become
            // powers of two, e.g. 5 -> 8.
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Compute the sample size based on 'minSideLength' and 'maxNumOfPixels'.
     * Sample size will not be limited to power of two.
     *
     * @param options
     *            options holding the decoded bounds
     * @param minSideLength
     *            the shortest side's length of the return value
     * @param maxNumOfPixels
     *            pixels of the return value
     */
    private static int computeSampleSizeValue(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest factor that fits the pixel budget. upperBound is the largest
        // factor that keeps the shorter side at least minSideLength, or 128 when unset.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
                .ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        int q;
        // The pixel limit wins over the side limit when both cannot be met.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            q = lowerBound;
        } else if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            q = 1;
        } else if (minSideLength == -1) {
            q = lowerBound;
        } else {// minSideLength != -1
            q = upperBound;
        }
        return q;
    }
}
