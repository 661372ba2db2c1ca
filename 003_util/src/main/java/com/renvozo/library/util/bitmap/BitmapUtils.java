/*
 * Decodes images from files, assets, byte arrays, streams and content URIs, and makes transformed
 * copies of bitmaps: crops, masks, flips, rotations, scales and EXIF orientation fixes, plus
 * saving to a file. Decoders that take size limits first read only the image header. They turn the
 * limits into an inSampleSize through computeSampleSize and then decode again, which needs either
 * a rewindable stream or a second stream. Most transforming methods guard their input with
 * isAvailableBitmap, usually return a new bitmap, and recycle the input only when their release
 * flag asks for it. The only state is a pair of constants, and many failures, including caught
 * OutOfMemoryErrors, come back as a null result.
 */
package com.renvozo.library.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.openaccount.utils.UriPathUtils;
import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.library.util.io.thirdparty.IInputStreamOpener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BitmapUtils
{
	private static final String TAG = "BitmapUtil";

	// 生成缩略图时允许解码的最大像素数，超过则继续增大采样率
	private static final int MAX_DECODE_PICTURE_SIZE = 2048 * 1350;

    /**
     * 将Bitmap转换为像素数组
     *
     */
    public static int[] bitmap2Int(Bitmap bmp)
	{
        int w, h;
        int[] pix = null;
        // Pixels come back as packed ARGB ints, row after row with stride w, so pixel (x, y) sits
        // at index y*w + x. A null or recycled bitmap gives null, and so does a failure to
        // allocate the w*h array, because that OutOfMemoryError is caught.
        if (isAvailableBitmap(bmp))
        {
            try
            {
                w = bmp.getWidth();
                h = bmp.getHeight();
                pix = new int[w * h];
                bmp.getPixels(pix, 0, w, 0, 0, w, h);
            }
            catch (OutOfMemoryError e)
            {
                Debug.e(TAG, "内存溢出，发生OOM了");
            }
        }
        return pix;
    }

	/**
	 * 按比例计算初始图片缩放SampleSize，返回获取采样大小
	 *
	 * @param pOptions			采样对象
	 * @param pMinSidelength	最小边边长
	 * @param pMaxNumOfPixels	允许的最大像素缩放
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options pOptions, int pMinSidelength, int pMaxNumOfPixels)
	{
		// Two bounds come from the header size. lowerBound is the smallest factor that brings w*h
		// under pMaxNumOfPixels; a factor s divides the pixel count by s squared, hence the square
		// root. upperBound is the largest factor that still leaves both sides at least
		// pMinSidelength. A value of -1 disables either limit.
		double w = pOptions.outWidth;
		double h = pOptions.outHeight;

		//如果没有指定最大分辨率，则返回不改变分辨率的样本大小
		int lowerBound = (pMaxNumOfPixels == -1) ? 1 :(int)Math.ceil(Math.sqrt(w * h / pMaxNumOfPixels));
		int upperBound = (pMinSidelength == -1) ? 128 : (int)Math.min(Math.floor(w / pMinSidelength),
					Math.floor(h / pMinSidelength));

		// The pixel budget wins over the side limit. For 4000x3000 with a budget of 1,000,000,
		// lowerBound = ceil(sqrt(12)) = 4. With pMinSidelength 1000, upperBound = min(4, 3) = 3,
		// which is below 4, so 4 is returned.
		if (upperBound < lowerBound)
		{
			return lowerBound;
		}
		
		//两个参数都没指定
		if((pMaxNumOfPixels == -1) && (pMinSidelength == -1))
		{
			// With neither limit, lowerBound is 1 and upperBound is 128, and the result of 1 means
			// decoding at full size.
			return 1;
		}
		else if(pMinSidelength == -1)
		{
			return lowerBound;
		}
		else
		{
			// With a side limit set and no conflict with the budget, the side limit decides. For
			// example, 4000x3000 with pMinSidelength 500 and no budget gives min(8, 6) = 6.
			return upperBound;
		}
	}
	
	/**
	 * 按比例计算初始图片缩放SampleSize，返回获取采样大小
	 *
	 * @param pOptions			采样对象
	 * @param pMinSidelength	最小边边长
	 * @param pMaxNumOfPixels	允许的最大像素缩放
	 */
	public static int computeSampleSize(BitmapFactory.Options pOptions, int pMinSidelength, int pMaxNumOfPixels)
	{
		int initialSize = computeInitialSampleSize(pOptions, pMinSidelength, pMaxNumOfPixels);

		int roundedSize;
		// Small factors are rounded up to the next power of two: 3 becomes 4 and 5 becomes 8.
		// Larger factors are rounded up to a multiple of 8, so 10 becomes (10+7)/8*8 = 16. The
		// result is never below the initial size, so the pixel budget still holds.
		if (initialSize <= 8)
		{
			roundedSize = 1;
			while (roundedSize < initialSize)
			{
				roundedSize <<= 1;
			}
		}
		else
		{
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}
	
	/**
	 * 裁剪bitmap,调用后不会影响原bitmap
	 */
	public static Bitmap cropBitmap(Bitmap pSrc, int x, int y, int width, int height)
	{
		return cropBitmap(pSrc, x, y, width, height, false);
	}

	/**
	 * 裁剪bitmap
	 */
	public static Bitmap cropBitmap(Bitmap srcBitmap, int x, int y, int width, int height, boolean isNeedReleaseSrcBitmap)
	{
		if (!isAvailableBitmap(srcBitmap))
		{
			return null;
		}

		Bitmap target = null;
		try
		{
			// Only overhang past the right and bottom edges is trimmed. For example, x=90 with
			// width 20 on a 100-pixel-wide bitmap gives width 10, and an x at or past the edge
			// gives 0, which returns null below.
			int bmpW = srcBitmap.getWidth();
			if (x + width > bmpW)
			{
				width = bmpW - x;
				width = width >= 0 ? width : 0;
			}

			int bmpH = srcBitmap.getHeight();
			if (y + height > bmpH)
			{
				height = bmpH - y;
				height = height >= 0 ? height : 0;
			}

			if (width == 0 || height == 0)
			{
				return null;
			}
			
			// The copy keeps the source's config and density, so it shows at the same physical
			// size. Because it draws into a freshly allocated bitmap, the result is never the
			// source object.
			target = Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
			target.setDensity(srcBitmap.getDensity());
			Canvas canvas = new Canvas(target);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			paint.setAntiAlias(true);

			canvas.drawBitmap(srcBitmap, new Rect(x, y, x + width, y + height), new Rect(0, 0, width, height), paint);
			// Release happens inside the try, so if an allocation throws OutOfMemoryError the
			// source is kept and null is returned.
			if (isNeedReleaseSrcBitmap)
			{
				release(srcBitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return target;
	}
	
	/**
	 * Keeps the source's pixels only where the mask has alpha. The source is drawn first, then the
	 * mask with DST_IN, which scales each existing pixel by the mask's alpha. The result is
	 * ARGB_8888 at the source's size, and the mask is drawn at its own size from the top-left, so
	 * any area the mask doesn't reach keeps the source unchanged.
	 */
	public static Bitmap cropBitmapByMaskBitmap(Bitmap srcBitmap, Bitmap bitmapMask, boolean isNeedReleaseSrcBitmap)
	{
		if (!(isAvailableBitmap(srcBitmap) && isAvailableBitmap(bitmapMask)))
		{
			return null; 
		}
		
		Paint srcInPaint = new Paint(); 
		srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
		// create one kind of bitmap not include mask 
		Bitmap resultBmp = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Config.ARGB_8888);
		// create canvas according to the bitmap 
		Canvas canvas = new Canvas(resultBmp);       
		// draw bitmap on the canvas 
		canvas.drawBitmap(srcBitmap, null, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), null);
		// draw mask on the canvas 
		canvas.drawBitmap(bitmapMask, null, new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight()), srcInPaint); 
		// The flag recycles both the source and the mask.
		if (isNeedReleaseSrcBitmap)
		{
			release(srcBitmap);
			release(bitmapMask);
		}
		
		return resultBmp;
	}

	/**
	 * 裁减图像，以最小边长为基准
	 */
	public static Bitmap cropCenterSquareByMinSide(Bitmap bitmap, boolean recycle)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// A square input comes back as the same object and is not recycled even when recycle is
		// true, so a caller that recycles the input must compare identity first.
		if (width == height)
		{
			return bitmap;
		}
		else
		{
			int size = Math.min(width, height);
			Bitmap target = Bitmap.createBitmap(size, size, getBitmapConfig(bitmap));
			Canvas canvas = new Canvas(target);

			// Shifting by half the size difference centers the source. For example, 300x200 gives
			// size 200 and translate(-50, 0), so columns 50 to 249 land in the square.
			canvas.translate((size - width) / 2, (size - height) / 2);

			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bitmap, 0, 0, paint);

			if (recycle)
			{
				bitmap.recycle();
			}

			return target;
		}
	}

    public static Bitmap drawable2Bitmap(Drawable drawable)
    {
        // The bitmap takes the drawable's intrinsic size. It uses ARGB_8888 unless the drawable
        // reports itself opaque, in which case RGB_565 halves the memory. A drawable without an
        // intrinsic size reports -1, and createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 图像的水平翻转,调用后不会回收原bitmap
     *
     *
     */
    public static Bitmap flipHorizontal(Bitmap pSrc)
	{
    	return flipHorizontal(pSrc, false);
	}

   	/**
	 * 图像的水平翻转
	 *
	 * @param bmpSrc				要翻转的bitmap
	 * @return Bitmap				翻转后的bitmap
	 */
	public static Bitmap flipHorizontal(Bitmap bmpSrc, boolean isNeedReleaseSrcBitmap)
	{
		if(!isAvailableBitmap(bmpSrc))
		{
			return null;
		}

    	Bitmap bmp = null;
    	try
    	{
        	Matrix mirrorMatrix = new Matrix();
        	// createBitmap maps x to -x and shifts the result back into bounds, so the output
        	// keeps the source's size; filtering is enabled.
        	mirrorMatrix.preScale(-1, 1);// horizontal mirror.
        	bmp = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), mirrorMatrix, true);
    	}
    	catch (OutOfMemoryError e)
    	{
    		Debug.e(TAG, "内存溢出，发生OOM了");
		}

    	// The release runs outside the try, so with the flag set the source is recycled even when
    	// the copy failed and null is returned.
    	if(isNeedReleaseSrcBitmap)
    	{
    		BitmapUtils.release(bmpSrc);
    	}

    	return bmp;
	}

    /**
     * 图像的垂直翻转,调用后不会回收原bitmap
     *
     *
     */
    public static Bitmap flipVertical(Bitmap pSrc)
	{
    	return flipVertical(pSrc, false);
	}

    /**
	 * 图像的垂直翻转
	 * 
	 * 
	 * @param bmpSrc				要翻转的bitmap
	 * @param isNeedReleaseSrcBitmap	是否需要释放原bitmap
	 * @return Bitmap				翻转后的bitmap
	 */
	public static Bitmap flipVertical(Bitmap bmpSrc, boolean isNeedReleaseSrcBitmap)
	{
		if(!isAvailableBitmap(bmpSrc))
		{
			return null;
		}

		Bitmap bmp = null;
		try
		{
			Matrix mirrorMatrix = new Matrix();
			// This mirrors flipHorizontal with y negated instead of x, and the release below
			// likewise runs whether or not the copy succeeded.
			mirrorMatrix.preScale(1, -1);// vertical mirror.
			bmp = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), mirrorMatrix, true);
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(TAG, "内存溢出，发生OOM了");
		}

		if (isNeedReleaseSrcBitmap)
		{
			BitmapUtils.release(bmpSrc);
		}

		return bmp;
	}

    /**
	 * 获取一张图片的比例值
	 *
	 * @param filePath	图片源
	 * @return 图片的比例值
	 */
	public static float getAspectRatio(String filePath)
	{
		float aspectRatio = 0;
		Options options = new Options();
		// Only the header is read, so no pixel memory is allocated. When the file can't be decoded
		// the reported height isn't positive and 0 is returned; a 4000x3000 image gives about
		// 1.3333.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		if (null != options)
		{
			int realWidth = options.outWidth;
			int realHeight = options.outHeight;

			if (realHeight > 0)
			{
				aspectRatio = ((float) realWidth) / realHeight;
			}
		}

		return aspectRatio;
	}

    public static Bitmap getBitmapByOrientation(Bitmap sourceBitmap, int orientation, boolean needRelease)
	{
        Bitmap lResBitmap = null;
		if (orientation != ExifInterface.ORIENTATION_NORMAL)
		{
			Matrix matrix = new Matrix();
			// Each EXIF code becomes the matrix that turns the stored pixels upright. ROTATE_90
			// turns clockwise by 90 degrees, so a stored 400x300 image comes out 300x400.
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.preScale(-1, 1);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.preRotate(180);
					break;

				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.preScale(1, -1);
					break;

				// pre-operations apply to points before the existing matrix, so the order of the
				// two calls decides whether the mirror happens before or after the rotation.
				// TRANSPOSE mirrors after rotating, TRANSVERSE before.
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.preScale(-1, 1);
					matrix.preRotate(90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.preRotate(90);
					break;

				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.preRotate(90);
					matrix.preScale(-1, 1);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.preRotate(270);
					break;

				default:
					break;
			}

			// An unlisted code leaves the identity matrix, and the copy is then made without
			// filtering.
			if (matrix.isIdentity())
			{
                lResBitmap =
                        Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), null,
                                false);
			}
            else
            {
                lResBitmap =
                Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            }
            if (needRelease)
            {
                // createBitmap can return the source itself when nothing changes, so the source is
                // recycled only when a distinct bitmap came back.
                if (lResBitmap != sourceBitmap)
                {
                    sourceBitmap.recycle();
                }
            }
		}
        return lResBitmap;
	}

	private static Config getBitmapConfig(Bitmap bitmap)
	{
		Config config = bitmap.getConfig();
		if (config == null)
		{
			// getConfig()可能返回null，此时默认使用ARGB_8888
			config = Config.ARGB_8888;
		}

		return config;
	}

    /**
	 * 获取在指定区域充满区域的图片长宽，等比例变形
	 *
	 * @param srcBitmap				原bitmap
	 * @param dstWidth 				指定区域宽度
	 * @param dstHeight 			指定区域高度
	 * @param isFitXY 				是FitXY模式还是CenterCrop模式  true FitXY; false CenterCrop
	 * @param isNeedReleaseSrcBitmap	是否需要释放原bitmap
	 * @return bitmap				按比例缩放之后的bitmap
	 */
    public static Bitmap getBitmapFittingSize(Bitmap srcBitmap, float dstWidth, float dstHeight, boolean isFitXY,
                                              boolean isNeedReleaseSrcBitmap)
	{
        if (!BitmapUtils.isAvailableBitmap(srcBitmap))
        {
            return null;
        }

        Bitmap bmpResult = null;
        float bmpWidth = srcBitmap.getWidth();
        float bmpHeight = srcBitmap.getHeight();

        try
        {
            // getScaleValue's flag means center-crop, so isFitXY is negated. FitXY here scales the
            // whole image to fit inside the area, and CenterCrop scales it to cover the area.
            float scale = getScaleValue(dstWidth, dstHeight, bmpWidth, bmpHeight, !isFitXY);
            // An exact 1.0 still produces a new mutable ARGB_8888 copy, so the result is never the
            // source and releasing the source afterwards is allowed.
            if (scale == 1.0f)
            {
                bmpResult = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            else
            {
                // Sizes are rounded up; for example, 0.5 on a 401-pixel width gives ceil(200.5) =
                // 201.
                bmpResult =
                        Bitmap.createScaledBitmap(srcBitmap, (int) Math.ceil(scale * bmpWidth),
                                (int) Math.ceil(scale * bmpHeight), true);
            }
        }
        catch (OutOfMemoryError e)
        {
            Debug.e(e);
        }
        // The source is released even if scaling failed, in which case null is returned.
        if (isNeedReleaseSrcBitmap)
        {
            BitmapUtils.release(srcBitmap);
        }
        return bmpResult;
    }

	/**
	 * 获取bitmap对应的图片旋转角度
	 *
	 * @param pContext	上下文
	 * @param pUri		要获取orientation的bitmap的路径
	 */
	public static int getBitmapOrientation(Context pContext, Uri pUri)
	{
		// A Uri that resolves to no file path is treated as upright.
		String lFilePath = UriPathUtils.getPathFromUri(pContext, pUri);
		if (lFilePath != null)
		{
			return getImageFileOrientation(lFilePath);
		}
		else
		{
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * 获取bitmap占用内存大小（byte单位）
	 *
	 * @param bmp	要计算的bitmap
	 */
	public static int getBitmapSize(Bitmap bmp)
	{
		if(!isAvailableBitmap(bmp))
		{
			return 0;
		}
		
        // The size is bytes per row times rows, so row padding is counted. A 100x50 ARGB_8888
        // bitmap gives 400 * 50 = 20000 bytes.
        return bmp.getRowBytes() * bmp.getHeight();
	}

	/**
	 * 获取指定位图的长宽信息。
	 *
	 * @param filePath	指定位图的路径
	 *
	 */
	public static int[] getBitmapWidthAndHeightByPath(String filePath) {
		// The result is {width, height}. A null path gives {-1, -1}, and an undecodable file also
		// leaves -1, since BitmapFactory reports decode failure that way.
		int[] wh = new int[2];
		Arrays.fill(wh, -1);
		if (filePath == null)
		{
			return wh;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		if (null != options)
		{
			wh[0] = options.outWidth;
			wh[1] = options.outHeight;
		}
		return wh;
	}

	/**
	 * 获取图片文件旋转角度
	 *
	 * @param filePath	图片路径
	 */
	public static int getImageFileOrientation(String filePath)
	{
		ExifInterface exif = null;
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			exif = new ExifInterface(filePath);
			// A missing tag keeps NORMAL and UNDEFINED is mapped to NORMAL, so callers only see
			// real orientation codes. A file that can't be read is logged and also reported as
			// NORMAL.
			String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// 没有方向信息时保持默认值
			if (orientationValue != null)
			{
				orientation = Integer.parseInt(orientationValue);
				orientation = (orientation == ExifInterface.ORIENTATION_UNDEFINED) ? ExifInterface.ORIENTATION_NORMAL : orientation;
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return orientation;
	}

	/**
	 * 获取图像缩放的比例值
	 *
	 * @param dstWidth				目标宽度
	 * @param dstHeight				目标高度
	 * @param bmpWidth				来源bitmap宽度
	 * @param bmpHeight				来源bitmap高度
	 * @param bCropCenter			缩放模式  true - CenterCrop模式  false - FitXY模式
	 */
	public static float getScaleValue(float dstWidth, float dstHeight, float bmpWidth, float bmpHeight, boolean bCropCenter)
	{
		float scaleValue = 1f;

		// The cross-multiplication compares aspect ratios without dividing: bmpWidth*dstHeight >
		// bmpHeight*dstWidth means the image is wider than the area. Crop mode then matches
		// heights and fit mode matches widths. For example, 400x200 into 100x100 gives 100/200 =
		// 0.5 (200x100, sides cut) or 100/400 = 0.25 (100x50, bars left over).
		if (bCropCenter)
		{
			if(bmpWidth * dstHeight > bmpHeight * dstWidth)
			{
				scaleValue = dstHeight / bmpHeight;
			}
			else
			{
				scaleValue = dstWidth / bmpWidth;
			}
		}
		else
		{
			if(bmpWidth * dstHeight > bmpHeight * dstWidth)
			{
				scaleValue = dstWidth / bmpWidth;
			}
			else
			{
				scaleValue = dstHeight / bmpHeight;
			}
		}

		return scaleValue;
	}

	/**
	 * 判断bitmap是否可用
	 *
	 * @param bmp	要检查的bitmap
	 * @return bitmap可用返回ture;bitmap不可用返回false
	 */
	public static boolean isAvailableBitmap(Bitmap bmp)
	{
		if (bmp == null || bmp.isRecycled())
		{
			return false;
		}

		return true;
	}

	/**
	 * @param context	上下文
	 * @param filePath	图片路径
	 * @return Bitmap	图片解码后的bitmap
	 *
	 */
	public static Bitmap loadBitmapFromAssetFile(Context context, String filePath)
	{
		return loadBitmapFromAssetFile(context, filePath, -1, -1);
	}

	/**
	 * @param context		上下文
	 * @param filePath		图片路径
	 * @param maxWidth		最大宽度
	 * @param maxHeight		最大高度
	 *
	 * @return Bitmap
	 *
	 */
	public static Bitmap loadBitmapFromAssetFile(Context context, String filePath, int maxWidth, int maxHeight)
	{
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try
		{
			inputStream = StreamUtils.getInputStreamFromAsset(context, filePath);

			// If either limit is -1 the image decodes at full size. Otherwise maxWidth*maxHeight
			// becomes a pixel budget, and that path needs the asset stream to support reset().
			if ((maxHeight == -1) || (maxWidth == -1))
			{
				bitmap = loadBitmapFromStream(inputStream);
			}
			else
			{
				bitmap = loadBitmapFromStream(inputStream, maxWidth, maxHeight);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		finally
		{
			// The stream is closed here on every outcome, because the stream loaders called above
			// leave it open.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public static Bitmap loadBitmapFromByte(byte[] pData)
	{
		return loadBitmapFromByte(pData, -1, -1);
	}

	public static Bitmap loadBitmapFromByte(byte[] pData, int maxWidth, int maxHeight)
	{
		if (pData == null)
		{
			return null;
		}

		Bitmap bitmap = null;

		InputStream inputStream = StreamUtils.getInputStreamFromByteArray(pData, 0, pData.length);
		if ((maxHeight == -1) || (maxWidth == -1))
		{
			bitmap = loadBitmapFromStream(inputStream);
		}
		else
		{
			bitmap = loadBitmapFromStream(inputStream, maxWidth, maxHeight);
		}

		return bitmap;
	}

	public static Bitmap loadBitmapFromFile(String filePath)
	{
		return loadBitmapFromFile(filePath, -1, -1);
	}

	public static Bitmap loadBitmapFromFile(String filePath, int maxWidth, int maxHeight)
	{
		// A missing path returns null without opening anything. Otherwise the same full-size or
		// budget-based choice as the asset loader applies, and the stream is closed in finally.
		if (!FileUtils.pathExists(filePath))
		{
			return null;
		}

		Bitmap bitmap = null;
		InputStream inputStream = null;
		try
		{
			inputStream = StreamUtils.getInputStreamFromFile(filePath);
			if ((maxHeight == -1) || (maxWidth == -1))
			{
				bitmap = loadBitmapFromStream(inputStream);
			}
			else
			{
				bitmap = loadBitmapFromStream(inputStream, maxWidth, maxHeight);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public static Bitmap loadBitmapFromSDcard(String filePath)
	{
		// With no limits and no fixed sample size, computeSampleSize gives 1, so the file decodes
		// at full size and is then turned upright by its EXIF orientation.
		return loadBitmapFromSDcard(filePath, -1, -1, -1);
	}

	public static Bitmap loadBitmapFromSDcard(String filePath, int maxWidth, int maxHeight)
	{
		// The two limits become one pixel budget, so only the area is capped. A 1000x1000 limit
		// lets a 4000x1000 image through at sample 2, giving 2000x500.
		return loadBitmapFromSDcard(filePath, -1, maxWidth * maxHeight, -1);
	}

    private static Bitmap loadBitmapFromSDcard(String filePath, int minSideLength, int maxNumOfPixels, int pSampleSize)
            throws OutOfMemoryError
	{
		// This takes two passes over the file. A bounds-only decode fills outWidth and outHeight
		// without allocating pixels. The real decode then uses either the caller's positive
		// pSampleSize or one computed from the limits.
		Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        Bitmap lResBitmap = BitmapFactory.decodeFile(filePath, options);
		if (pSampleSize > 0)
		{
			options.inSampleSize = pSampleSize;
		}
		else
		{
			options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
		}
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap lTmpBitmap = null;
		try
		{
			// Only Exception is caught, so an OutOfMemoryError from this decode reaches the
			// caller, as the throws clause states.
			lTmpBitmap = BitmapFactory.decodeFile(filePath, options);
		}
		catch (Exception e)
		{
			return null;
		}
		// 获取图片旋转角度
        int lOrientation = getImageFileOrientation(filePath);
        // The rotated copy replaces the decoded bitmap, which is recycled because needRelease is
        // true.
        if (lOrientation != ExifInterface.ORIENTATION_NORMAL)
		{
            lResBitmap = getBitmapByOrientation(lTmpBitmap, lOrientation, true);
        }
        else
        {
            lResBitmap = lTmpBitmap;
        }
        return lResBitmap;
	}

	public static Bitmap loadBitmapFromStream(Context context, IInputStreamOpener pInputStreamOpener)
	{
		if (pInputStreamOpener == null)
		{
			return null;
		}

		Bitmap bitmap = null;
		try
		{
			// inScaled=false keeps the stream's native pixel size. The opener's stream is closed
			// in the inner finally even if decoding throws.
			Options options = new Options();
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inScaled = false;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			InputStream in = pInputStreamOpener.open(context);
			try
			{
				bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
			}
			finally
			{
				in.close();
			}
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(e);
		}
		catch (IOException e)
		{
			Debug.e(e);
		}
		return bitmap;
	}

	public static Bitmap loadBitmapFromStream(Context context, IInputStreamOpener pInputStreamOpener, int maxWidth, int maxHeight)
	{
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try
		{
			// The bounds pass and the real decode each get a fresh stream from the opener because
			// the bounds decode consumes the first one, so this variant needs no reset().
			inputStream = pInputStreamOpener.open(context);
			Options options = new Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			Rect rect = new Rect();
			BitmapFactory.decodeStream(inputStream, rect, options);

			
			//采样
			
			options.inSampleSize = computeSampleSize(options, -1, maxWidth * maxHeight);
			
			Debug.e(TAG, "options.inSampleSize = " + options.inSampleSize);
			// Only the pixel budget is used. The same options and rect carry the computed
			// inSampleSize into the second decode.
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;

			inputStream.close();
			
			inputStream = pInputStreamOpener.open(context);
			bitmap = BitmapFactory.decodeStream(inputStream, rect, options);
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(e);
		}
		catch (IOException e)
		{
			Debug.e(e);
		}
		finally
		{
			// Whichever stream is current is closed here, so the second stream is closed on
			// success and on failure.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
					inputStream = null;
				}
				catch (IOException e)
				{
					Debug.e(e);
				}
			}
		}
		return bitmap;
	}

	public static Bitmap loadBitmapFromStream(InputStream pInputStream)
	{
		if (pInputStream == null)
		{
			return null;
		}

		// The caller's stream is left open for the caller to close. A null stream or an
		// OutOfMemoryError gives null.
		Bitmap bitmap = null;
		try
		{
			Options options = new Options();
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeStream(pInputStream, new Rect(), options);
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(e);
		}
		return bitmap;
	}

	public static Bitmap loadBitmapFromStream(InputStream pInputStream, int maxWidth, int maxHeight)
	{
		Options options = new Options();
		Bitmap bitmap = null;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		Rect rect = new Rect();
		// The bounds decode reads from the stream, so the stream must be rewound before the real
		// decode; a failing reset() is only logged.
		BitmapFactory.decodeStream(pInputStream, rect, options);

		try
		{
			pInputStream.reset();
		}
		catch (IOException e)
		{
			Debug.e(e);
		}

		//采样
		options.inSampleSize = computeSampleSize(options, -1, maxWidth * maxHeight);
		Debug.e(TAG, "options.inSampleSize = " + options.inSampleSize);
		// For a 4000x3000 image with 1000x1000 limits the budget is 1,000,000, and the factor is
		// ceil(sqrt(12)) = 4, already a power of two.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;

		try
		{
			bitmap = BitmapFactory.decodeStream(pInputStream, rect, options);
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(e);
		}

		return bitmap;
	}

	public static Bitmap loadBitmapFromStreamScaleDpi(Context context, IInputStreamOpener pInputStreamOpener)
	{
		if (pInputStreamOpener == null)
		{
			return null;
		}

		Bitmap bitmap = null;
		try
		{
			Options options = new Options();
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Unlike the other stream loaders, inScaled keeps its default and the target density
			// is the display's densityDpi, so density scaling during decode is left enabled.
			options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			InputStream in = pInputStreamOpener.open(context);
			try
			{
				bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
			}
			finally
			{
				in.close();
			}
		}
		catch (OutOfMemoryError e)
		{
			Debug.e(e);
		}
		catch (IOException e)
		{
			Debug.e(e);
		}
		return bitmap;
	}

	public static Bitmap loadBitmapFromUri(Context pContext, Uri pBitmapUri, int pSampleSize)
	{
		// 非法参数返回null
		if (pContext == null || pBitmapUri == null)
		{
			return null;
		}

		// 获取路径
		String lFilePath = UriPathUtils.getPathFromUri(pContext, pBitmapUri);

		// A pSampleSize above 0 is used as given. Zero or less falls back to computeSampleSize
		// with no limits, which yields 1.
		return loadBitmapFromSDcard(lFilePath, -1, -1, pSampleSize);
	}

	public static Bitmap loadBitmapFromUri(Context pContext, Uri pBitmapUri, int maxWidth, int maxHeight, int pSampleSize)
	{
		// 非法参数返回null
		if (pContext == null || pBitmapUri == null)
		{
			return null;
		}

		// 获取路径
		String lFilePath = UriPathUtils.getPathFromUri(pContext, pBitmapUri);
		// A positive pSampleSize overrides the pixel budget, since the private loader prefers it.
		return loadBitmapFromSDcard(lFilePath, -1, maxWidth * maxHeight, pSampleSize);
	}
    
    public static void release(Bitmap bmp)
	{
    	// Null and already-recycled bitmaps are skipped, so releasing the same bitmap twice
    	// recycles it once.
    	if(isAvailableBitmap(bmp))
    	{
    		bmp.recycle();
    		bmp = null;
    	}
	}

    /**
     * 指定宽高缩放bitmap
     *
     * @param srcBitmap              原bitmap
     * @param width                  新的width
     * @param height                 新的高度
     * @param isNeedReleaseSrcBitmap 是否需要释放原bitmap
     * @return Bitmap                缩放之后的bitmap
     */
    public static Bitmap resizeBitmap(Bitmap srcBitmap, int width, int height, boolean isNeedReleaseSrcBitmap)
    {

        if (!isAvailableBitmap(srcBitmap))
        {
            return null;
        }

        Bitmap target = null;
        try
        {
            // The whole source is stretched into width x height without keeping its ratio; 200x100
            // into 50x50 shrinks the width by 4 and the height by 2. Both sizes must be positive,
            // because createBitmap throws IllegalArgumentException otherwise and only
            // OutOfMemoryError is caught.
            target = Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
            Canvas canvas = new Canvas(target);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

            canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), new Rect(0, 0, width, height), paint);
            if (isNeedReleaseSrcBitmap)
            {
                release(srcBitmap);
            }
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * 根据指定角度旋转bitmap,调用后不会回收原bitmap
     *
     * @param pSrc    要旋转的bitmap
     * @param pDegree 旋转的角度
     * @return Bitmap    旋转后的bitmap
     */

	public static Bitmap rotateBitmapByDegree(Bitmap pSrc, float pDegree)
	{
		return rotateBitmapByDegree(pSrc, pDegree, false);
	}

    /**
     * 根据指定角度旋转bitmap
     * @param bmpSrc                    要旋转的bitmap
     * @param degree                    旋转的角度
     * @param isNeedReleaseSrcBitmap	是否需要释放原bitmap
     * @return Bitmap                   旋转后的bitmap
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bmpSrc, float degree, boolean isNeedReleaseSrcBitmap)
	{
    	if(!isAvailableBitmap(bmpSrc))
    	{
    		return null;
    	}

    	Bitmap bmp = null;
    	try
		{
			Matrix matrix = new Matrix();
			// The result is sized to the rotated bounds: 100x50 turned 90 degrees becomes 50x100.
			// Other angles give a larger box whose corners stay transparent.
			matrix.postRotate(degree);
			bmp = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), matrix, true);

		} catch (OutOfMemoryError e) {
			Debug.e(e);
		}

		// As with the flips, the source is released even if the rotation failed.
		if (isNeedReleaseSrcBitmap)
		{
			BitmapUtils.release(bmpSrc);
		}

		return bmp;
	}

    public static boolean saveBitmap2SD(Bitmap bmp, String filePath, Bitmap.CompressFormat format)
    {
        // The result of createNewFile is ignored, so an existing file is reused and then truncated
        // by FileOutputStream. A missing parent directory makes createNewFile throw, and false is
        // returned.
        File file = new File(filePath);
        try
        {
            file.createNewFile();
        }
        catch (IOException e)
        {
            Debug.w(e);
            return false;
        }
        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            Debug.w(e);
            return false;
        }

        // Quality 100 is the maximum for lossy formats and has no effect on PNG. True is returned
        // only if compression succeeded and the stream then flushed and closed without error.
        boolean compressed = bmp.compress(format, 100, fOut);
        try
        {
            fOut.flush();
            fOut.close();
        }
        catch (IOException e)
        {
            Debug.w(e);
            return false;
        }
        return compressed;
    }

	/**
     * 指定比例缩放bitmap
     * 
     * @param srcBitmap              原bitmap
     * @param scale                  指定缩放比例
     * @param isNeedReleaseSrcBitmap 是否需要释放原bitmap
     * @return Bitmap                缩放之后的bitmap
     */
	public static Bitmap scaleBitmap(Bitmap srcBitmap, float scale, boolean isNeedReleaseSrcBitmap)
	{
		
		if (!isAvailableBitmap(srcBitmap))
		{
			return null;
		}

		// Sizes are rounded, so 0.5 on 101x50 gives 51x25.
		int width = Math.round(srcBitmap.getWidth() * scale);
		int height = Math.round(srcBitmap.getHeight() * scale);
		
		// When rounding leaves the size unchanged, the source itself is returned and is not
		// released whatever the flag says.
		if(width == srcBitmap.getWidth() && height == srcBitmap.getHeight())
		{
			return srcBitmap;
		}
		
		Bitmap target = null;
		try
		{
			target = Bitmap.createBitmap(width, height, getBitmapConfig(srcBitmap));
			Canvas canvas = new Canvas(target);
			canvas.scale(scale, scale);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.drawBitmap(srcBitmap, 0, 0, paint);
			
			if(isNeedReleaseSrcBitmap)
			{
				release(srcBitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return target;
	}

	/**
	 * 根据图片路径判断该图片能否解析出有效的宽高
	 */
	public static boolean isAvailableBitmap(String imagePath)
	{
		if (TextUtils.isEmpty(imagePath))
		{
			return false;
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is decoded. A file BitmapFactory can't read reports non-positive
			// sizes and yields false.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			if (options.outHeight > 0 && options.outWidth > 0)
			{
				return true;
			}
			else {
				return false;
			}

		}

	}


	/**
	 * 将原bitmap缩放为指定宽高的图片
	 *
	 * @param dstWidth
	 * @param dstHeight
	 * @param isKeepRatio 为true时，依据目标缩放比例保持原图宽高比
	 */
	public static Bitmap extractThumbNail(final String path, int dstWidth,
                                          int dstHeight, boolean isKeepRatio)
	{
		// A null or empty path returns null. So does a file whose header gives no positive size,
		// since bm is never set.
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		Options options = new Options();
		Bitmap bm = null;
		try
		{
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outHeight > 0 && options.outWidth > 0)
			{
				int srcHeight = options.outHeight;
				int srcWidth = options.outWidth;
				// beY and beX are how many times the source exceeds the target in each direction.
				double beY = srcHeight * 1.0 / dstHeight;
				double beX = srcWidth * 1.0 / dstWidth;

				// Keeping the ratio uses the larger factor, so the whole image fits inside the
				// target. Otherwise the smaller factor is used, so both sides still reach the
				// target before stretching. For 4000x3000 into 200x200, beX is 20 and beY is 15,
				// giving 20 or 15 after truncation to int.
				options.inSampleSize = (int) ( isKeepRatio ? (beY < beX ? beX : beY) : (beY > beX ? beX : beY));

				// inSampleSize should be 1 or num power of 2, otherwise the resample size is power of 2 to
				// its neighborhood by Bitmap's mechanism
				if (options.inSampleSize <= 1)
				{
					options.inSampleSize = 1;
				}

				// dynamic zoom by the max MAX_DECODE_PICTURE_SIZE
				while (options.outHeight * options.outWidth / options.inSampleSize > MAX_DECODE_PICTURE_SIZE)
				{ options.inSampleSize++; }


				// The loop above divides the pixel count by the sample size itself. At sample 1, a
				// 4000x3000 image (12,000,000 pixels) climbs to 5 before 12,000,000 / 5 =
				// 2,400,000 fits under 2,764,800.
				Log.d(TAG, "extractThumbNail: extract beX = " + beX + ", beY = " + beY
						+ ",inSampleSize = " + options.inSampleSize);
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFile(path, options);
				if (bm == null)
				{
					Log.e(TAG, "bitmap decode failed");
					return null;
				}

				// 根据缩放比例对bitmap进行缩放
				if (isKeepRatio)
				{
					// The target is reshaped to the source's ratio. For 4000x3000 into 200x200,
					// beX 20 > beY 15, so dstHeight = 3000 / 20 = 150 and the result is 200x150.
					if (beX > beY)
					{
						dstHeight = (int) (srcHeight / beX);
					}
					else
					{
						dstWidth = (int) (srcWidth / beY);
					}
				}

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, true);
				if (null != scaledBitmap)
				{
					// createScaledBitmap can return the decoded bitmap itself when the size
					// already matches, so bm is recycled only when a new bitmap was made.
					if (scaledBitmap != bm)
					{
						bm.recycle();
						bm = scaledBitmap;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, "decode bitmap failed: " + e.getMessage());
			options = null;

			// Any partial bitmap is recycled, and the call is retried with half the target size,
			// such as 200x200 then 100x100.
			if (bm != null)
			{
				bm.recycle();
				bm = null;
			}

			// try to decode it again
			return extractThumbNail(path, dstWidth / 2, dstHeight / 2, isKeepRatio);
		}

		return bm;
	}


}
