/*
 * Scales bitmaps and drawables to the screen using rates held in public static fields.
 * setScaleRate must run first: it reads the display metrics and stores the
 * screen-to-reference-bitmap ratios and the density, which every scaling overload then reads.
 * Until then all rates are 1. The scale-type overload maps its constants onto the uniform and
 * one-axis bitmap overloads, and the drawable overloads unwrap the bitmap and rewrap the result.
 */
package com.fenrotix.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

public class ImageUntility {

    /**
     * These values select the mode in scaleBitmap(Bitmap, int, float); any other value falls back
     * to scaling both axes by the stored rates.
     */
    public final static int TYPE_SCALE_ONLY_WIDTH = 1;
    public final static int TYPE_SCALE_ONLY_HEIGHT = 2;
    public final static int TYPE_SCALE_WIDTH_AND_HEIGHT = 3;
    public final static int TYPE_SCALE_WIDTH_CROP_HEIGHT = 4;
    public final static int TYPE_SCALE_HEIGHT_CROP_WIDTH = 5;

    /**
     * Shared by every caller; the most recent setScaleRate call overwrites all three.
     */
    public static float SCALE_WIDTH_RATE = 1;
    public static float SCALE_HEIGHT_RATE = 1;
    public static float SCALE_DENSITY = 1;

    public static void setScaleRate(Activity context, Bitmap sourceBitmap, float offsetWidth, float offsetHeight){
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        SCALE_DENSITY = dm.density;
        // The offsets are added to the bitmap size before dividing, so a positive offset lowers
        // the rate; for example, a 1080 px wide screen and a 720 px bitmap with offset 0 give 1.5.
        SCALE_WIDTH_RATE = dm.widthPixels / (sourceBitmap.getWidth() + offsetWidth);
        SCALE_HEIGHT_RATE = dm.heightPixels / (sourceBitmap.getHeight() + offsetHeight);

        // The last two values convert the offsets from px to dp by dividing by the density and
        // truncating.
        Log.i("ImageUntility", "dm density " + SCALE_DENSITY +
                ", dm wPx " + dm.widthPixels +
                ", dm hPx " + dm.heightPixels +
                ", bitmap w " + sourceBitmap.getWidth() +
                ", bitmap h "+ sourceBitmap.getHeight() +
                ", scale rate w " + SCALE_WIDTH_RATE +
                ", scale rate h " + SCALE_HEIGHT_RATE +
                ", realOff w " + offsetWidth +
                ", realOff h "+ offsetHeight +
                ", pxToDp realOff w " + ((int) (offsetWidth / SCALE_DENSITY)) +
                ", pxToDp realOff h "+ ((int) (offsetHeight / SCALE_DENSITY))
        );
    }

    /**
     * The drawable must be a BitmapDrawable or the cast throws; a null drawable returns null.
     */
    public static Drawable scaleDrawable(Resources resources, Drawable targetDrawable){

        Drawable bitmapDrawable = null;
        if(null != targetDrawable) {
            // i. 將 Drawable 物件轉換成 Bitmap 物件
            Bitmap targetBitmap = ((BitmapDrawable) targetDrawable).getBitmap();

            // ii. 設定縮放比例
            Matrix matrix = new Matrix();
            matrix.postScale(SCALE_WIDTH_RATE, SCALE_HEIGHT_RATE);

            // iii. 建立新的 Bitmap 物件
            Bitmap disposedBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), matrix, true);

            bitmapDrawable = new BitmapDrawable(resources, disposedBitmap);
        }

        return bitmapDrawable;
    }

    /**
     * The scale type is interpreted by scaleBitmap(Bitmap, int, float); a null drawable returns
     * null.
     */
    public static Drawable scaleDrawable(Resources resources, Drawable targetDrawable, int scaleType, float otherSideNewSize){

        Drawable bitmapDrawable = null;
        if(null != targetDrawable) {
            // i. 將 Drawable 物件轉換成 Bitmap 物件
            Bitmap targetBitmap = ((BitmapDrawable) targetDrawable).getBitmap();

            // ii. 建立新的 Bitmap 物件
            Bitmap disposedBitmap = ImageUntility.scaleBitmap(targetBitmap, scaleType, otherSideNewSize);

            bitmapDrawable = new BitmapDrawable(resources, disposedBitmap);
        }

        return bitmapDrawable;
    }

    /**
     * Returns null for null input, otherwise a new bitmap scaled on both axes by the stored rates.
     */
    public static Bitmap scaleBitmap(Bitmap targetBitmap){

        Bitmap newBitmap = null;
        if(null != targetBitmap) {
            // i. 設定縮放比例
            Matrix matrix = new Matrix();
            matrix.postScale(SCALE_WIDTH_RATE, SCALE_HEIGHT_RATE);

            // ii. 建立新的 Bitmap 物件
            newBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), matrix, true);
        }

        return newBitmap;
    }

    /**
     * isAdjustHeight true scales the width by SCALE_WIDTH_RATE and sizes the height to
     * otherSideNewSize pixels; false does the reverse. A size of 0 or less leaves that other axis
     * at factor 1.
     */
    public static Bitmap scaleBitmap(Bitmap targetBitmap, boolean isAdjustHeight, float otherSideNewSize){

        Bitmap newBitmap = null;
        if(null != targetBitmap) {
            // i. 設定縮放比例
            Matrix matrix = new Matrix();
            if(isAdjustHeight){
                // For example, a 400 px tall bitmap with otherSideNewSize 200 gets a height factor
                // of 0.5.
                matrix.postScale(SCALE_WIDTH_RATE, otherSideNewSize > 0 ? otherSideNewSize / targetBitmap.getHeight() : 1);
            }else{
                matrix.postScale(otherSideNewSize > 0 ? otherSideNewSize / targetBitmap.getWidth() : 1, SCALE_HEIGHT_RATE);
            }

            // ii. 建立新的 Bitmap 物件
            newBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), matrix, true);
        }

        return newBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap targetBitmap, int scaleType, float otherSideNewSize){

        Bitmap newBitmap;
        // The ONLY types pass size 0 so the other axis keeps its size; the CROP types pass
        // otherSideNewSize through so the other axis is resized to it.
        switch (scaleType){
            case TYPE_SCALE_ONLY_WIDTH:
                newBitmap = scaleBitmap(targetBitmap, true, 0);
                break;
            case TYPE_SCALE_ONLY_HEIGHT:
                newBitmap = scaleBitmap(targetBitmap, false, 0);
                break;
            case TYPE_SCALE_WIDTH_AND_HEIGHT:
                newBitmap = scaleBitmap(targetBitmap);
                break;
            case TYPE_SCALE_WIDTH_CROP_HEIGHT:
                newBitmap = scaleBitmap(targetBitmap, true, otherSideNewSize);
                break;
            case TYPE_SCALE_HEIGHT_CROP_WIDTH:
                newBitmap = scaleBitmap(targetBitmap, false, otherSideNewSize);
                break;
            default:
                newBitmap = scaleBitmap(targetBitmap);
        }

        return newBitmap;
    }

    public static int pxFix(int px){
        // Multiplies by the stored density and truncates; for example, 10 at density 2.0 gives 20,
        // and before setScaleRate it returns px unchanged.
        return (int)(px * SCALE_DENSITY);
    }

}
