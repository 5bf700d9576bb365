/*
 * Collects a snapshot of the device and the host app from Android system services, as static
 * helpers that each query the system on every call and cache nothing. Memory and storage sizes
 * come back as whole mebibytes, and orientation comes back as one of the constants below. Missing
 * or failed lookups fall back to a fixed value: 0, an empty string, "Not Connected", or the
 * unadjusted screen metrics.
 */
package com.ixvofen.ratebolt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

class DeviceInfo {

    /**
     * Sent as the data-platform value on every analytics request.
     */
    public static int PLATFORM=1;
    /**
     * PORTRAIT and LANDSCAPE are the only values getOrientation returns.
     */
    public static int PORTRAIT=1;
    public static int LANDSCAPE=2;

    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getOrientation(Context context) {
        // Any orientation other than portrait, including an undefined one, is reported as
        // LANDSCAPE.
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? PORTRAIT : LANDSCAPE;
    }

    public static int getBatteryPercent(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // The level is divided by the scale. For example, level 57 on scale 100 gives 0.57, which
        // returns as 57. The cast truncates, so 0.999 becomes 99.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    public static boolean isPluggedIn(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Reads the same sticky battery broadcast as getBatteryPercent, without a receiver.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
        // Wireless charging counts as plugged in only above JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            isPlugged = isPlugged || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return isPlugged;
    }

    public static long getFreeRam(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mi);
        // Bytes are turned into whole mebibytes, rounding down. For example, 1,610,612,736 bytes
        // returns 1536.
        return mi.availMem / 1048576L;
    }

    public static long getTotalRam(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem / 1048576L;
        }
        // Before JELLY_BEAN the total is not read and 0 is returned.
        return 0;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeRom() {
        // Measures the internal data partition, not external storage.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize, availableBlocks;
        // From JELLY_BEAN_MR2 the long getters are used. Older releases use the deprecated int
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();

            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();

            availableBlocks = stat.getAvailableBlocks();
        }
        // The product is formed in long before dividing. For example, 2,621,440 free blocks of
        // 4096 bytes is 10,737,418,240 bytes, which returns as 10240.
        return availableBlocks * blockSize / 1048576L;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalRom() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize, totalBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            blockSize = stat.getBlockSizeLong();

            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        // Uses the same conversion as getFreeRom, but over all blocks instead of the available
        // ones.
        return totalBlocks * blockSize / 1048576L;
    }

    public static Point getScreenSize(Context context) {
        Point p = new Point();
        Display display=((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // These metrics can leave out system decoration areas. The version-specific blocks below
        // overwrite them when their call succeeds.
        display.getMetrics(metrics);
        p.x=metrics.widthPixels;
        p.y=metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                // These hidden methods are reached by reflection for API 14 to 16. Any failure
                // keeps the metrics values.
                p.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                p.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                Point realSize = new Point();
                // getRealSize fills realSize in place. If the reflective call throws, p keeps its
                // earlier values.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                p.x = realSize.x;
                p.y = realSize.y;
            } catch (Exception ignored) {
            }
        return p;
    }

    public static String getCountryCode(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the country code of the mobile network the device is registered on, as the
        // telephony service reports it.
        return tm.getNetworkCountryIso();
    }

    public static String getCarrierName(Context context)
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getNetworkType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile Data";
            }
        }
        // Reached both when there is no active network and for connected types other than Wi-Fi
        // and mobile.
        return "Not Connected";
    }

    public static String getLanguage()
    {
        // Gives the language name in the default locale, for example "English", not a code.
        return Locale.getDefault().getDisplayLanguage();
    }

    public static String getLocale()
    {
        // Gives the locale's code form, for example "en_US".
        return Locale.getDefault().toString();
    }

    public static String getAppVersionName(Context context)
    {
        // Stays "" when the package lookup fails.
        String appVersionName="";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        return appVersionName;
    }

    public static int getAppVersionCode(Context context)
    {
        // Stays 0 when the package lookup fails.
        int appVersionCode=0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }
}
