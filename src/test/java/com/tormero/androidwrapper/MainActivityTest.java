/*
 * Runs MainActivity under Robolectric with the stub keystore and push SDK and drives the Android
 * bridge end to end. It covers the page load, tag storage, encrypted login storage, and
 * getSavedLogin through a started confirmation activity to the script run in the WebView. Before
 * each test, start() installs the keystore providers, builds the activity and marks the device
 * secure, and confirm() plays back the user's answer.
 */
package com.tormero.androidwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import com.pushwoosh.PushManager;

import keystore.DeviceKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity screen;
    private ShadowWebView page;
    private JavascriptInterface bridge;

    @Before
    public void start() {
        // Security.addProvider skips a name already present, so calling this before every test
        // adds each provider only once per process.
        DeviceKeyStore.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = shadowOf(activity);
        page = shadowOf(activity.webView);
        bridge = (JavascriptInterface) page.getJavascriptInterface("Android");
        lockScreen(true);
    }

    private void lockScreen(boolean secure) {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    /**
     * Checks that the next activity started for result used request code 1, the only code
     * onActivityResult acts on, then returns resultCode so onActivityResult runs at once.
     */
    private void confirm(int resultCode) {
        ShadowActivity.IntentForResult check = screen.getNextStartedActivityForResult();
        assertEquals(1, check.requestCode);
        screen.receiveResult(check.intent, resultCode, null);
    }

    @Test
    public void startLoadsSiteWithBridge() {
        assertEquals("http://localhost:8080/", page.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void setUserTagKeepsTagForDevice() {
        bridge.setUserTag("alice");
        assertEquals("alice", activity.getSharedPreferences(PushManager.TAGS, Context.MODE_PRIVATE).getString("User", null));
        // The success text must be the second PUSHWOOSH log entry, spelled exactly as logged.
        assertEquals("Tags were succesfully sent", ShadowLog.getLogsForTag("PUSHWOOSH").get(1).msg);
    }

    @Test
    public void saveLoginDataStoresEncryptedPassword() {
        assertTrue(bridge.saveLoginData("alice", "pw"));
        // The password sits in a preferences file named account_type plus "__pass", keyed by user
        // name; the test shows only that it is not stored as plain text.
        String saved = activity.getSharedPreferences(activity.getString(R.string.account_type) + "__pass", Context.MODE_PRIVATE).getString("alice", "");
        assertFalse(saved.isEmpty());
        assertNotEquals("pw", saved);
    }

    @Test
    public void getSavedLoginHandsPasswordToCallback() {
        // The apostrophe and double quotes check that the password reaches the page as one escaped
        // string literal.
        bridge.saveLoginData("alice", "it's \"pw\"");
        assertTrue(bridge.getSavedLogin("alice", "cb"));
        confirm(MainActivity.RESULT_OK);
        assertEquals("cb(\"it's \\\"pw\\\"\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void getSavedLoginWithoutCallbackUsesTheOneSet() {
        bridge.saveLoginData("alice", "pw1");
        bridge.saveLoginData("bob", "pw2");
        assertTrue(bridge.getSavedLogin("bob"));
        confirm(MainActivity.RESULT_OK);
        assertEquals("onSavedLogin(\"pw2\")", page.getLastEvaluatedJavascript());
        // Naming cb once makes it the callback for later calls without one, so the final bob
        // lookup goes to cb rather than onSavedLogin.
        bridge.getSavedLogin("alice", "cb");
        confirm(MainActivity.RESULT_OK);
        bridge.getSavedLogin("bob");
        confirm(MainActivity.RESULT_OK);
        assertEquals("cb(\"pw2\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void getSavedLoginOpensNothingOrCallsNothing() {
        bridge.saveLoginData("alice", "pw");
        lockScreen(false);
        // A device without a secure lock screen or an unknown user gives false, and the null check
        // below shows neither started an activity.
        assertFalse(bridge.getSavedLogin("alice", "cb"));
        lockScreen(true);
        assertFalse(bridge.getSavedLogin("nobody", "cb"));
        assertNull(screen.getNextStartedActivityForResult());
        bridge.getSavedLogin("alice", "cb");
        // A cancelled confirmation runs no script, because onActivityResult acts only on
        // RESULT_OK.
        confirm(MainActivity.RESULT_CANCELED);
        assertNull(page.getLastEvaluatedJavascript());
    }
}
