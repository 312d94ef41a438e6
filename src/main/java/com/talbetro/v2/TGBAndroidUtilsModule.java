/*
 * Exposes device queries to React Native: details of installed non-system apps, a stored user
 * token, GPS state and settings, and app usage statistics. All three package queries build the
 * same record per package. It holds label, package name, version name and code, targetSdkVersion
 * under "minSDK", APK size and path, a Base64 PNG icon, and the organisation taken from the first
 * signing certificate. Usage statistics are gathered only when usage access is granted. When it is
 * missing, a dialog leads to the system settings screen instead of answering. The token lives in
 * the private "User" SharedPreferences file under "Value".
 */
package com.talbetro.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * React Native module exposed to JS as "TGBAndroidUtils". The package queries run on new threads
 * and answer through a callback; a package whose info can't be read is left out of the answer.
 */
public class TGBAndroidUtilsModule extends ReactContextBaseJavaModule {
    /**
     * Kept for SharedPreferences, system services and starting the settings activity; it is the
     * same context getReactApplicationContext returns.
     */
    private ReactApplicationContext reactContext;
    /**
     * Reassigned on every getToken and setToken call; it carries no state between calls.
     */
    private SharedPreferences sp;

    public TGBAndroidUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "TGBAndroidUtils";
    }

    /**
     * 将应用图标转换为Bitmap，内存不足时返回null
     */
    public Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            // Opaque icons use RGB_565 (2 bytes per pixel) instead of ARGB_8888 (4 bytes). For
            // example, a 192×192 icon needs 73,728 bytes instead of 147,456. A drawable with no
            // intrinsic size (width or height -1) makes createBitmap throw
            // IllegalArgumentException, which is not caught here. In the package queries, that
            // exception drops the package.
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            // Bounds equal to the full canvas make the drawable scale to fill the bitmap at its
            // intrinsic size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * 从签名证书中获取厂商
     */
    public String getCompanyFromSignature(byte[] cert) {
        try {
            // Parses the encoded certificate bytes as X.509. Only CertificateException is caught,
            // so any other failure propagates to the caller.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream input = new ByteArrayInputStream(cert);
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            String subjectDN = c.getSubjectDN().getName();
            // The subject is split on commas, and the first part that begins exactly with "O="
            // wins. For example, "CN=Dev,O=Example Org,C=US" gives "Example Org". A part with a
            // leading space does not match, and an organisation containing a comma is cut at that
            // comma.
            String[] ds = subjectDN.split(",");
            for (int i = 0; i < ds.length; i++) {
                if (ds[i].indexOf("O=") == 0) {
                    return ds[i].substring(2);
                }
            }
            // The same fallback text is returned both when no organisation part exists and when
            // parsing fails.
            return "未解析厂商";
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return "未解析厂商";
    }

    /**
     * 获取用户token
     */
    public String getToken() {
        // Not a ReactMethod, so only Java callers can read the token. It returns null when nothing
        // has been stored.
        sp = reactContext.getSharedPreferences("User", Activity.MODE_PRIVATE);
        return sp.getString("Value", null);
    }

    /**
     * 设置用户token
     *
     * @param token
     */
    @ReactMethod
    public void setToken(String token) {
        Log.i("TGBAndroidUtilsModule：", "-------------setToken:----------------- ");
        // A null token is ignored, leaving any stored value in place. commit writes synchronously
        // on the calling thread, and any failure is silently dropped.
        if (token != null) {
            try {
                sp = reactContext.getSharedPreferences("User", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("Value", token);
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取所有应用信息
     */
    @ReactMethod
    public void getInstalledPackageInfo(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = getReactApplicationContext().getPackageManager(); //获取包管理器
                    if (null != pm) { //当前系统是否支持分析应用
                        WritableNativeArray resultArray = new WritableNativeArray();//返回给RN
                        // Flags 0 means the returned infos carry no signatures, which is why each
                        // package is fetched again with GET_SIGNATURES below.
                        List<PackageInfo> packages = pm.getInstalledPackages(0);
                        for (int i = 0; i < packages.size(); i++) {
                            try {
                                PackageInfo packageInfo = packages.get(i);
                                // FLAG_SYSTEM is a single bit, so the masked value is either 0 or
                                // that bit, and <= 0 keeps only apps without it. Updated
                                // preinstalled apps still carry the bit and are excluded.
                                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { //不是系统应用时
                                    WritableNativeMap map = new WritableNativeMap();
                                    map.putString("appName", packageInfo.applicationInfo.loadLabel(pm).toString());
                                    map.putString("packageName", packageInfo.packageName);
                                    map.putString("versionName", packageInfo.versionName);
                                    // Values are turned into strings by concatenation. The value
                                    // stored under "minSDK" is targetSdkVersion.
                                    map.putString("versionCode", packageInfo.versionCode + "");
                                    map.putString("minSDK", packageInfo.applicationInfo.targetSdkVersion + "");
                                    String apkPath = packageInfo.applicationInfo.sourceDir;//安装路径
                                    // File.length gives 0 when the path is missing or unreadable.
                                    // Only the base APK at sourceDir is measured.
                                    map.putString("appSize", new File(apkPath).length() + "");//大小
                                    map.putString("apkDir", apkPath);
                                    Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                                    Bitmap bitmap = getBitmapFromDrawable(icon);
                                    if (bitmap != null) { //应用图标不为空
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality argument has no effect.
                                        // The bitmap is recycled right after compression, and only
                                        // the encoded bytes are kept.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                        byte[] bytes = os.toByteArray();
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                        System.gc();
                                        map.putString("icon", Base64.encodeToString(bytes, Base64.DEFAULT));
                                    }
                                    // Only signatures[0] is used. An empty or null array throws,
                                    // and the per-package catch drops that package.
                                    PackageInfo pinfo = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                                    Signature[] signatures = pinfo.signatures;
                                    Signature sig = signatures[0];
                                    map.putString("devCompanyName", getCompanyFromSignature(sig.toByteArray()));//厂商
                                    resultArray.pushMap(map);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // The callback fires once with the full list, less any package that failed.
                        callback.invoke(resultArray);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 获取具体某一个应用信息
     */
    @ReactMethod
    public void getOnePackageInfo(final String packagename, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取应用包管理器
                    PackageManager pm = getReactApplicationContext().getPackageManager();
                    if (null != pm) { //当前系统是否支持分析应用
                        // An unknown package name throws here; the catch answers with an empty map.
                        PackageInfo packageinfo = pm.getPackageInfo(packagename, 0);
                        WritableNativeMap map = new WritableNativeMap();
                        // A system app gets no fields, so JS receives an empty map, the same shape
                        // as the not-found case.
                        if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { //不是系统应用时
                            map.putString("appName", packageinfo.applicationInfo.loadLabel(pm).toString());
                            map.putString("packageName", packageinfo.packageName);
                            map.putString("versionName", packageinfo.versionName);
                            map.putString("versionCode", packageinfo.versionCode + "");
                            map.putString("minSDK", packageinfo.applicationInfo.targetSdkVersion + "");
                            String apkPath = packageinfo.applicationInfo.sourceDir;//安装路径
                            map.putString("appSize", new File(apkPath).length() + "");//大小
                            map.putString("apkDir", apkPath);
                            Drawable icon = packageinfo.applicationInfo.loadIcon(pm);
                            Bitmap bitmap = getBitmapFromDrawable(icon);
                            if (bitmap != null) { //应用图标不为空
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                byte[] bytes = os.toByteArray();
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                System.gc();
                                map.putString("icon", Base64.encodeToString(bytes, Base64.DEFAULT));
                            }
                            PackageInfo pinfo = pm.getPackageInfo(packageinfo.packageName, PackageManager.GET_SIGNATURES);
                            Signature[] signatures = pinfo.signatures;
                            Signature sig = signatures[0];
                            map.putString("devCompanyName", getCompanyFromSignature(sig.toByteArray()));//厂商
                        }
                        callback.invoke(map);
                    }
                } catch (Exception e) {
                    // This catch also covers signature or certificate failures, so a partial
                    // record is replaced by an empty map.
                    callback.invoke(new WritableNativeMap());
                }
            }
        }).start();
    }

    /**
     * 根据包名数组获取对应的信息
     */
    @ReactMethod
    public void getArrayPackageInfo(final ReadableArray packagenameList, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取应用包管理器
                    PackageManager pm = getReactApplicationContext().getPackageManager();
                    if (null != pm) { //当前系统是否支持分析应用
                        WritableNativeArray resultArray = new WritableNativeArray();//返回给RN
                        // Output keeps input order but has no placeholder for skipped names, so
                        // indexes in the result need not match indexes in packagenameList.
                        for (int i = 0; i < packagenameList.size(); i++) {
                            try {
                                // getLaunchIntentForPackage is null for unknown packages and for
                                // those without a launcher activity. Both are skipped without
                                // error.
                                Intent intent = pm.getLaunchIntentForPackage(packagenameList.getString(i));
                                if (intent != null) {
                                    PackageInfo packageinfo = pm.getPackageInfo(packagenameList.getString(i), 0);
                                    if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { //不是系统应用时
                                        WritableNativeMap map = new WritableNativeMap();
                                        map.putString("appName", packageinfo.applicationInfo.loadLabel(pm).toString());
                                        map.putString("packageName", packageinfo.packageName);
                                        map.putString("versionName", packageinfo.versionName);
                                        map.putString("versionCode", packageinfo.versionCode + "");
                                        map.putString("minSDK", packageinfo.applicationInfo.targetSdkVersion + "");
                                        String apkPath = packageinfo.applicationInfo.sourceDir;//安装路径
                                        map.putString("appSize", new File(apkPath).length() + "");//大小
                                        map.putString("apkDir", apkPath);
                                        Drawable icon = packageinfo.applicationInfo.loadIcon(pm);
                                        Bitmap bitmap = getBitmapFromDrawable(icon);
                                        if (bitmap != null) { //应用图标不为空
                                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                            byte[] bytes = os.toByteArray();
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                            System.gc();
                                            map.putString("icon", Base64.encodeToString(bytes, Base64.DEFAULT));
                                        }
                                        PackageInfo pinfo = pm.getPackageInfo(packageinfo.packageName, PackageManager.GET_SIGNATURES);
                                        Signature[] signatures = pinfo.signatures;
                                        Signature sig = signatures[0];
                                        map.putString("devCompanyName", getCompanyFromSignature(sig.toByteArray()));//厂商
                                        resultArray.pushMap(map);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        callback.invoke(resultArray);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 判断系统是否开启GPS
     */
    @ReactMethod
    public void isOpenGPS(Callback callback) {
        LocationManager locationManager = (LocationManager) this.reactContext.getSystemService(Context.LOCATION_SERVICE);
        // Answers synchronously on the calling thread with a boolean; no permission is needed to
        // read provider state.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); //true则开启
        if (!gpsEnabled) {
            callback.invoke(false);
        } else {
            callback.invoke(true);
        }
    }

    /**
     * 如果没有开启GPS，点击跳转至系统设置界面开启GPS
     */
    @ReactMethod
    public void openGPS() {
        // getCurrentActivity is null when no activity is attached, and startActivityForResult then
        // throws NullPointerException. Request code 0 is what a result handler would see.
        Activity activity = this.getCurrentActivity();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 0); //此为设置完成后返回到获取界面
    }

    private String getDateTime(long milliseconds) {
        // Output keeps the brackets and spaces of the pattern and uses the device's default time
        // zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("[yyyy/MM/dd - HH:mm:ss]");
        return formatter.format(new Date(milliseconds));
    }

    /**
     * 获取统计数据
     */
    @ReactMethod
    public void getAppsUsageStats(final Callback callback) {
        // When permission is missing, only the dialog is shown and this call's callback never
        // fires, so JS must call again after access is granted.
        if (needsUsageStatsPermission()) {
            confirmDialog();
        } else {
            WritableNativeArray resultArray = new WritableNativeArray();//返回给RN
            if (postLollipop()) {
                try {
                    UsageStatsManager usm = (UsageStatsManager) getReactApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
                    long currentTime = System.currentTimeMillis();
                    //仅查询最近一小时内的统计
                    List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 60 * 60, currentTime);
                    // A null or empty result returns without invoking the callback.
                    if (stats == null || stats.isEmpty()) return;
                    for (UsageStats us : stats) {
                        WritableNativeMap map = new WritableNativeMap();
                        map.putString("pkgName", us.getPackageName());
                        // Both values are truncated to whole minutes. lastTime counts minutes
                        // since the epoch, and a total of 119,999 ms in the foreground reports
                        // "1".
                        map.putString("lastTime", (us.getLastTimeUsed() / 1000 / 60) + "");
                        map.putString("totalTime", (us.getTotalTimeInForeground() / 1000 / 60) + "");
                        resultArray.pushMap(map);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    PackageManager pm = getReactApplicationContext().getPackageManager();
                    // This fallback for releases before Lollipop returns install and update times
                    // instead of usage, and unlike the other queries it includes system apps.
                    List<PackageInfo> packages = pm.getInstalledPackages(0);
                    for (PackageInfo packageInfo : packages) {
                        WritableNativeMap map = new WritableNativeMap();
                        map.putString("pkgName", packageInfo.packageName);
                        map.putString("firstInstallTime", getDateTime(packageInfo.firstInstallTime));//首次安装时间
                        map.putString("lastUpdateTime", getDateTime(packageInfo.lastUpdateTime));//上次修改时间
                        resultArray.pushMap(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the method returns without invoking the callback.
                    return;
                }
            }
            callback.invoke(resultArray);
        }
    }

    /**
     * 是否需要增加权限
     */
    private void confirmDialog() {
        // Needs a current activity as the dialog's context; neither button answers the pending
        // getAppsUsageStats call.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setMessage("使用提现功能需要打开查看应用状态的权限，是否打开？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestUsageStatsPermission();
                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * @return true if this app needs permission to view usage stats, and does not already have this permission.
     */
    private boolean needsUsageStatsPermission() {
        // Releases before Lollipop never need the permission, so they go straight to the
        // package-list fallback.
        return postLollipop() && !hasUsageStatsPermission(reactContext);
    }

    /**
     * 打开增加权限窗口
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestUsageStatsPermission() {
        // Rechecks access because it may have been granted since the dialog appeared.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        if (!hasUsageStatsPermission(reactContext)) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
        }
    }

    /**
     * 判断当前手机系统版本
     */
    private boolean postLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 判断是否允许
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as granted,
        // so MODE_DEFAULT and MODE_IGNORED both lead to the dialog.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }
}
