/*
 * Drives the TPush module and a push service that sends the SDK's broadcasts, then checks the
 * events sent to JavaScript, the answers given to Callbacks and the settings saved. Registering
 * yields a token that later calls echo, and unregistering clears it. Clicked notifications save
 * their custom content, replacing earlier content, even when no module exists yet. Events arrive
 * asynchronously, so each check waits for its event first.
 */
package com.talbetro.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.facebook.react.bridge.WritableNativeMap;
import com.tencent.android.tpush.XGPushServiceStandIn;
import com.talbetro.v2.utils.CommonUtil;

import org.junit.Test;

import java.lang.reflect.Field;

public class PushTest extends AppHarness {

    private TPushModule push() {
        return module("TPush");
    }

    /**
     * Gives the latest event of that name. When an earlier event of the same name exists, a test
     * must wait on a changed field instead, as the account and msgId checks do.
     */
    private WritableNativeMap awaitEvent(String name) {
        await(() -> lastEvent(name) != null);
        return (WritableNativeMap) lastEvent(name);
    }

    private String register() {
        push().registerPush();
        return awaitEvent("registerResult").getString("token");
    }

    @Test
    public void registerGivesATokenAndUnregisterDropsIt() throws Exception {
        // The token comes from the registerResult event, not from a return value.
        String token = register();
        assertNotNull(token);
        WritableNativeMap result = (WritableNativeMap) lastEvent("registerResult");
        assertEquals(0, result.getInt("accessId"));
        // Fails if a field is added to or removed from registerResult, because size() counts its
        // six keys.
        assertEquals(6, result.size());
        Answers answers = new Answers();
        push().getToken(answers);
        assertEquals(token, answers.next()[0]);

        push().unregisterPush();
        assertEquals(0, awaitEvent("unRegisterResult").getInt("errCode"));
        push().getToken(answers);
        // After unregistering, getToken answers null, so the stored token does not outlive the
        // unregister.
        assertNull(answers.next()[0]);
    }

    @Test
    public void bindAccountAnswersWithTheTokenOnlyWhenRegistered() throws Exception {
        Answers answers = new Answers();
        push().bindAccount("player-1", answers);
        // Before registering, bindAccount answers true with the account itself; once a token
        // exists, it answers false with that token.
        assertArrayEquals(new Object[]{true, "player-1"}, answers.next());

        String token = register();
        push().bindAccount("player-1", answers);
        assertArrayEquals(new Object[]{false, token}, answers.next());
        push().registerPush();
        // A registerResult already exists from the first registration, so the test waits until one
        // carries the bound account.
        await(() -> "player-1".equals(((WritableNativeMap) lastEvent("registerResult")).getString("account")));
        push().delAccount("player-1", answers);
        // delAccount answers with the token alone.
        assertArrayEquals(new Object[]{token}, answers.next());
    }

    @Test
    public void settingsReachThePushConfiguration() {
        push().enableOtherPush(true);
        push().setHuaweiDebug(true);
        push().initXiaomi("mi-id", "mi-key");
        push().initMeizu("mz-id", "mz-key");
        // Each setting lands under its own key in the "XGPushConfig" preferences; Xiaomi and Meizu
        // ids and keys are kept separately.
        SharedPreferences config = js.getSharedPreferences("XGPushConfig", 0);
        assertEquals(true, config.getBoolean("otherPush", false));
        assertEquals(true, config.getBoolean("huaweiDebug", false));
        assertEquals("mi-id", config.getString("miPushAppId", null));
        assertEquals("mi-key", config.getString("miPushAppKey", null));
        assertEquals("mz-id", config.getString("mzPushAppId", null));
        assertEquals("mz-key", config.getString("mzPushAppKey", null));
    }

    @Test
    public void textMessageReachesJavaScript() {
        // Title, content and custom content must reach the textMessage event unchanged, with the
        // JSON kept as a plain string.
        new XGPushServiceStandIn(js).deliverTextMessage("公告", "今晚维护", "{\"page\":\"news\"}");
        WritableNativeMap message = awaitEvent("textMessage");
        assertEquals("公告", message.getString("title"));
        assertEquals("今晚维护", message.getString("content"));
        assertEquals("{\"page\":\"news\"}", message.getString("customContent"));
    }

    @Test
    public void clickedNotificationIsReportedAndItsParamsSavedAndReplaced() throws Exception {
        XGPushServiceStandIn service = new XGPushServiceStandIn(js);
        service.showNotification(7, "活动", "双倍经验", "com.talbetro.v2.MainActivity", "{\"id\":7}");
        WritableNativeMap shown = awaitEvent("notificationShowedResult");
        assertEquals(7, shown.getInt("msgId"));
        assertEquals("com.talbetro.v2.MainActivity", shown.getString("activityName"));
        // Showing the notification posts exactly one notification.
        assertEquals(1, shadowOf(js.getSystemService(NotificationManager.class)).size());

        service.clickNotification(7);
        WritableNativeMap clicked = awaitEvent("notificationClickedResult");
        assertEquals("双倍经验", clicked.getString("content"));
        Answers answers = new Answers();
        // Clicking saves the notification's custom content, which getSaveParams then answers.
        push().getSaveParams(answers);
        assertEquals("{\"id\":7}", answers.next()[0]);

        service.showNotification(8, "活动", "限时礼包", "com.talbetro.v2.MainActivity", "{\"id\":8}");
        service.clickNotification(8);
        // A clicked event for msgId 7 is already recorded, so the test waits for msgId 8.
        await(() -> ((WritableNativeMap) lastEvent("notificationClickedResult")).getInt("msgId") == 8);
        push().getSaveParams(answers);
        // The second click replaces the saved params instead of adding to them.
        assertEquals("{\"id\":8}", answers.next()[0]);
    }

    @Test
    public void clickBeforeReactNativeStartsIsKeptForLater() throws Exception {
        // The push starts the process, so React Native has built no TPush module yet.
        Field moduleContext = TPushModule.class.getDeclaredField("context");
        moduleContext.setAccessible(true);
        // null as the target works because the field is static.
        moduleContext.set(null, null);
        XGPushServiceStandIn service = new XGPushServiceStandIn(js);
        service.showNotification(9, "活动", "回归奖励", "com.talbetro.v2.MainActivity", "{\"id\":9}");
        service.clickNotification(9);
        // With no module, the click's params must go to the "notifyInfo" settings so they can be
        // read later.
        await(() -> "{\"id\":9}".equals(CommonUtil.getSettingNote(js, "notifyInfo", "notifyParams")));
    }

    @Test
    public void tagResultsReachJavaScript() {
        XGPushServiceStandIn service = new XGPushServiceStandIn(js);
        service.setTag("vip");
        WritableNativeMap set = awaitEvent("setTagResult");
        // errCode 0 and the tag name must pass through to JavaScript; deleting reports the tag
        // name as well.
        assertEquals(0, set.getInt("errCode"));
        assertEquals("vip", set.getString("tagName"));
        service.deleteTag("vip");
        assertEquals("vip", awaitEvent("deleteTagResult").getString("tagName"));
    }
}
