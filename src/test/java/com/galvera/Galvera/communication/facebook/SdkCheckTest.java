/*
 * Tests checkFacebookSdkEnabled against a local GameServer. The flag comes from the current game's
 * facebook_sdk_enabled field, and each failure case checked here gives false rather than an error.
 * Each case points kGalveraApiUrl at the server and waits for the callback by idling the main
 * looper.
 */
package com.galvera.Galvera.communication.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galvera.Galvera.communication.GalveraContext;
import com.galvera.Galvera.settings.SettingsStore;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkCheckTest {

    private GameServer server;

    @Before
    public void handContextIn() {
        GalveraContext.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // A server is made only by the tests that set this field; stopping it frees its port.
        if (server != null) {
            server.stop();
        }
    }

    private void setApiUrl(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsStore.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("kGalveraApiUrl", url).commit();
    }

    /**
     * This waits at most 500 rounds of 10 ms, about 5 s. If no answer comes it returns null, which
     * fails the assertion against true or false.
     */
    private static Boolean check() throws InterruptedException {
        final Boolean[] result = new Boolean[1];
        FacebookLoginActivity.checkFacebookSdkEnabled(enabled -> result[0] = enabled);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            // Idling runs the tasks posted to the main looper, where ApiClient delivers its
            // results.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void enabledFlagComesFromTheServer() throws Exception {
        // The server answers only the fields the query names, so the extra id field does not
        // affect the result.
        server = new GameServer(new JSONObject().put("id", 7).put("facebook_sdk_enabled", true));
        setApiUrl(server.getUrl());
        assertEquals(true, check());
    }

    @Test
    public void missingFieldFailedRequestAndNoServerGiveFalse() throws Exception {
        // Without facebook_sdk_enabled the answer lacks the field, and the check gives false.
        server = new GameServer(new JSONObject().put("id", 7));
        setApiUrl(server.getUrl());
        assertEquals("missing field", false, check());

        // Any path appended after "/unknown" is no longer /games/current, so the server answers
        // 404.
        setApiUrl(server.getUrl() + "/unknown");
        assertEquals("error status", false, check());

        // putString with null removes the key, so SettingsStore.getString returns null for the
        // URL.
        setApiUrl(null);
        assertEquals("no server URL", false, check());
    }
}
