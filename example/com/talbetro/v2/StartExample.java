/*
 * Boots the app under Robolectric and drives its native modules the way JavaScript would, printing
 * each result. MainActivity is set up first, because the React context only exists once the
 * application and its host exist. Each module is then looked up by the name JavaScript uses for
 * it. The calls run in order: TGBAndroidUtils first, then TPush, then TurboSDKModule. Two steps
 * set up state before a call reads it: the GPS provider is switched on before isOpenGPS, and the
 * main looper is idled after registerPush and before getToken.
 */
package com.talbetro.v2;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.talbetro.v2.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start example: starts MainActivity under Robolectric with the app's own Application,
 * package and modules, then does the JavaScript side's part: calls a few module methods and prints
 * what their callbacks and events return. Run it with: mvn -B -ntp -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // setup() drives the activity through its lifecycle up to visible, which also creates
        // MainApplication and its ReactNativeHost.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The context comes from the application's own host, so the modules looked up below are
        // those TalbetroPackage creates.
        ReactApplicationContext js = ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactApplicationContext();
        System.out.println("current activity: " + js.getCurrentActivity().getClass().getSimpleName());
        // These are the names the modules register under, the same strings JavaScript passes to
        // reach them.
        for (String name : new String[]{"FloatingStrategy", "TGBAndroidUtils", "TPush", "TurboSDKModule"}) {
            System.out.println("module " + name + ": " + js.getNativeModule(name).getClass().getSimpleName());
        }

        TGBAndroidUtilsModule utils = (TGBAndroidUtilsModule) js.getNativeModule("TGBAndroidUtils");
        utils.setToken("user-token-1");
        System.out.println("TGBAndroidUtils.getToken: " + utils.getToken());
        // Robolectric's LocationManager reports providers from its shadow state, so GPS is marked
        // enabled here for the isOpenGPS callback to see it on.
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        utils.isOpenGPS(args -> System.out.println("TGBAndroidUtils.isOpenGPS callback: " + Arrays.toString(args)));

        TPushModule push = (TPushModule) js.getNativeModule("TPush");
        push.registerPush();
        // Runs whatever registerPush posted to the main looper, so the token request below comes
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        push.getToken(args -> System.out.println("TPush.getToken callback: " + Arrays.toString(args)));
        push.bindAccount("player-1", args -> System.out.println("TPush.bindAccount callback: " + Arrays.toString(args)));

        TurboSDKModule turbo = (TurboSDKModule) js.getNativeModule("TurboSDKModule");
        turbo.turboCTokenCB("ctoken-1", "player-1");
        // Reads back the "token" key of the "userinfo" preferences file; getSettingNote gives ""
        // if nothing was saved there.
        System.out.println("saved ctoken: " + CommonUtil.getSettingNote(activity, "userinfo", "token"));
    }
}
