/*
 * Tests the device and app queries of TGBAndroidUtils and FloatingStrategy against a Robolectric
 * package manager set up with fake apps. installApps runs after the harness has started the app.
 * It signs the app itself with a certificate read from the test resources. It then installs four
 * packages that each differ in one respect: a launchable app with the same certificate, a
 * launchable app with a different certificate, an app with the same certificate that cannot be
 * launched, and a system app. Results come back through Answers callbacks, which are read in order
 * with next().
 */
package com.talbetro.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.talbetro.v2.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceUtilsTest extends AppHarness {
    private PackageManager pm;
    private byte[] acmeCertificate;

    /** Records the task that is moved to the front, which Robolectric's ActivityManager drops. */
    @Implements(ActivityManager.class)
    public static class MovedTaskShadow extends ShadowActivityManager {
        /**
         * The field is static and starts at -1, so the assertion can tell whether moveTaskToFront
         * was ever called; its value persists for the rest of the process.
         */
        static int movedTaskId = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            movedTaskId = taskId;
        }
    }

    @Before
    public void installApps() throws Exception {
        pm = js.getPackageManager();
        // The app itself and two of the fake apps are signed with this certificate, so the
        // company-name lookups below can match it.
        acmeCertificate = Files.readAllBytes(new File("src/test/resources/acme.der").toPath());
        // Changes the signature on the package info Robolectric already keeps for the app itself,
        // instead of installing a new package.
        PackageInfo self = shadowOf(pm).getInternalMutablePackageInfo(js.getPackageName());
        self.signatures = new Signature[]{new Signature(acmeCertificate)};
        install("com.acme.game", 0, acmeCertificate, true);
        // Three arbitrary bytes stand in place of a real certificate, which leads to the fallback
        // company name in the expectations below.
        install("com.acme.chat", 0, new byte[]{1, 2, 3}, true);
        install("com.acme.tool", 0, acmeCertificate, false);
        install("com.android.sys", ApplicationInfo.FLAG_SYSTEM, acmeCertificate, true);
    }

    private void install(String name, int flags, byte[] certificate, boolean launchable) throws Exception {
        // Each fake APK is a real 5-byte temporary file, so the size reported for the app is "5".
        File apk = File.createTempFile(name, ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3, 4, 5});
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.2";
        info.versionCode = 12;
        info.signatures = new Signature[]{new Signature(certificate)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        // The tests expect this value back as "minSDK".
        info.applicationInfo.targetSdkVersion = 30;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "App " + name;
        shadowOf(pm).installPackage(info);
        // Only launchable apps get a MAIN/LAUNCHER activity, which is what getArrayPackageInfo
        // filters on.
        if (launchable) {
            ComponentName main = new ComponentName(name, name + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    private TGBAndroidUtilsModule utils() {
        return module("TGBAndroidUtils");
    }

    @Test
    public void setTokenStoresTheUserTokenAndNullKeepsIt() {
        utils().setToken("user-1");
        // setToken stores the token under the key "Value" of the "User" preferences file.
        assertEquals("user-1", js.getSharedPreferences("User", 0).getString("Value", null));
        // Passing null leaves the stored token as it was instead of clearing it.
        utils().setToken(null);
        assertEquals("user-1", utils().getToken());
    }

    @Test
    public void installedPackageInfoListsNonSystemAppsWithTheirCompany() throws Exception {
        Answers answers = new Answers();
        utils().getInstalledPackageInfo(answers);
        WritableNativeArray apps = (WritableNativeArray) answers.next()[0];
        WritableNativeMap game = null;
        WritableNativeMap chat = null;
        for (Object app : apps) {
            WritableNativeMap map = (WritableNativeMap) app;
            assertFalse(map.getString("packageName").equals("com.android.sys"));
            game = map.getString("packageName").equals("com.acme.game") ? map : game;
            chat = map.getString("packageName").equals("com.acme.chat") ? map : chat;
        }
        // Four non-system packages remain: the app itself, the game, the chat app and the tool
        // app; the system package is left out.
        assertEquals(4, apps.size());
        assertEquals("App com.acme.game", game.getString("appName"));
        assertEquals("1.2", game.getString("versionName"));
        assertEquals("12", game.getString("versionCode"));
        assertEquals("30", game.getString("minSDK"));
        // The size is the byte length of the 5-byte APK file written by install.
        assertEquals("5", game.getString("appSize"));
        assertTrue(game.getString("apkDir").endsWith(".apk"));
        byte[] icon = Base64.decode(game.getString("icon"), Base64.DEFAULT);
        // Bytes 1 to 3 of any PNG file spell "PNG", so this check confirms that the icon was
        // encoded as PNG without comparing pixels.
        assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
        assertEquals("Acme Games", game.getString("devCompanyName"));
        // A certificate that does not match gives this fixed string as the company name.
        assertEquals("未解析厂商", chat.getString("devCompanyName"));
    }

    @Test
    public void onePackageInfoIsEmptyForSystemAppsAndUnknownOnes() throws Exception {
        Answers answers = new Answers();
        // The tool app cannot be launched yet still gets full info, so this method does not filter
        // on launchability.
        utils().getOnePackageInfo("com.acme.tool", answers);
        WritableNativeMap tool = (WritableNativeMap) answers.next()[0];
        assertEquals("com.acme.tool", tool.getString("packageName"));
        assertEquals("Acme Games", tool.getString("devCompanyName"));
        utils().getOnePackageInfo("com.android.sys", answers);
        // The same Answers instance is reused, and each next() takes the next callback in the
        // order it arrived.
        assertTrue(((WritableNativeMap) answers.next()[0]).isEmpty());
        utils().getOnePackageInfo("com.nobody", answers);
        assertTrue(((WritableNativeMap) answers.next()[0]).isEmpty());
    }

    @Test
    public void arrayPackageInfoKeepsLaunchableNonSystemAppsInOrder() throws Exception {
        WritableNativeArray names = new WritableNativeArray();
        // The names include the unlaunchable tool app, the system app and a package that is not
        // installed; only chat and game pass the filter, and they keep their order from the input.
        names.addAll(Arrays.asList("com.acme.chat", "com.acme.tool", "com.android.sys", "com.nobody", "com.acme.game"));
        Answers answers = new Answers();
        utils().getArrayPackageInfo(names, answers);
        WritableNativeArray apps = (WritableNativeArray) answers.next()[0];
        assertEquals(2, apps.size());
        assertEquals("com.acme.chat", apps.getMap(0).getString("packageName"));
        assertEquals("com.acme.game", apps.getMap(1).getString("packageName"));
    }

    @Test
    public void gpsIsReportedAndItsSettingsOpenFromTheCurrentActivity() throws Exception {
        LocationManager location = js.getSystemService(LocationManager.class);
        Answers answers = new Answers();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        utils().isOpenGPS(answers);
        assertEquals(false, answers.next()[0]);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        utils().isOpenGPS(answers);
        assertEquals(true, answers.next()[0]);

        utils().openGPS();
        // openGPS starts the location settings screen for a result from the current activity, so
        // it shows up on the activity rather than on the application.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void usageStatsNeedUsageAccessThenGiveTheLastHoursMinutes() throws Exception {
        // Without usage access, a dialog is shown instead of data, and the callback is not called.
        setUsageAccess(false);
        Answers answers = new Answers();
        utils().getAppsUsageStats(answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用提现功能需要打开查看应用状态的权限，是否打开？", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper once, so the click handler's work has run before the started
        // activity is checked.
        await(() -> true);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertTrue(answers.calls.isEmpty());

        setUsageAccess(true);
        // Even with access granted, there are no stats yet, so no callback arrives; this is
        // checked at once, without waiting.
        utils().getAppsUsageStats(answers);
        assertTrue(answers.calls.isEmpty());
        long now = System.currentTimeMillis();
        // One daily entry: last used a minute ago, with 150,000 ms in the foreground.
        shadowOf(js.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.acme.game")
                        .setFirstTimeStamp(now - 1_800_000).setLastTimeStamp(now - 1000)
                        .setLastTimeUsed(now - 60_000).setTotalTimeInForeground(150_000).build());
        utils().getAppsUsageStats(answers);
        WritableNativeArray stats = (WritableNativeArray) answers.next()[0];
        assertEquals(1, stats.size());
        assertEquals("com.acme.game", stats.getMap(0).getString("pkgName"));
        // lastTime is the last-used time in whole minutes since the epoch, that is, (now - 60,000)
        // / 60,000.
        assertEquals(String.valueOf((now - 60_000) / 60_000), stats.getMap(0).getString("lastTime"));
        // 150,000 ms is 2.5 minutes, and the division truncates it to "2".
        assertEquals("2", stats.getMap(0).getString("totalTime"));
    }

    @Test
    @Config(shadows = MovedTaskShadow.class)
    public void openAppBringTaskToFrontAndLaunchedActivity() {
        FloatingStrategyModule strategy = module("FloatingStrategy");
        // An unknown package starts no activity at all.
        strategy.openApp("com.nobody");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        strategy.openApp("com.acme.game");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.acme.game", started.getComponent().getPackageName());

        strategy.bringTaskToFront();
        // bringTaskToFront moves the task that holds the running MainActivity.
        assertEquals(activity.getTaskId(), MovedTaskShadow.movedTaskId);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(js, MainActivity.class);
        ActivityManager am = js.getSystemService(ActivityManager.class);
        // With no running tasks, isLaunchedActivity is false.
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        assertFalse(ViewUtils.isLaunchedActivity(js, MainActivity.class));
        // A task whose base activity is MainActivity makes isLaunchedActivity true.
        shadowOf(am).setTasks(List.of(task));
        assertTrue(ViewUtils.isLaunchedActivity(js, MainActivity.class));
    }
}
