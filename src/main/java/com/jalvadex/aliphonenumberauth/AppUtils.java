/*
 * Converts between dp and px using the context's display density, and reads the default display's
 * pixel width and height through the window service, all as static helpers with no shared state.
 */
package com.jalvadex.aliphonenumberauth;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtils {
    /**
     * dp转px
     *
     * @param dpValue dp
     * @return px
     */
    public static int dp2px(Context context, float dpValue) {
        float scale;
        try {
            // Any failure reading the density, such as a null context, is caught and the input is
            // returned truncated to int, as if the density were 1.
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }
        // Adding 0.5 before the int cast rounds positive results to the nearest whole number: 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px 转 dp
     *
     * @param pxValue px
     * @return dp
     */
    public static int px2dp(Context context, float pxValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // Same rounding in the other direction: 1080 px at density 2.75 is 392.7, plus 0.5, cast
        // to 393 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取手机的宽
     *
     * @param context
     * @return 宽度像素
     */
    public static int getPhoneWidthPixels(final Context context) {
        int screenWidthPixels = 0;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Without a window manager the metrics are never filled, so the method returns the field
        // value of a freshly constructed DisplayMetrics.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        screenWidthPixels = dm.widthPixels;
        return screenWidthPixels;
    }

    /**
     * 获取手机的高
     *
     * @param context
     * @return 高度像素
     */
    public static int getPhoneHeightPixels(final Context context) {
        int screenHeightPixels = 0;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        screenHeightPixels = dm.heightPixels;
        return screenHeightPixels;
    }

}
