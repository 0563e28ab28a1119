/*
 * Tests FacebookLoginActivity's login and permission flows under Robolectric against the Session
 * in stubs, playing both Android and the person. Each test starts a flow, builds the activity the
 * library launched and answers its login screen with OK or cancel. Both callbacks append to one
 * StringBuilder, so each assertion checks the exact text the library reported. Before each test
 * the application Context and an app ID are stored. After each test the global active Session is
 * cleared, so that a game session set by one test cannot reach the next.
 */
package com.galvera.Galvera.communication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.galvera.Galvera.communication.GalveraContext;
import com.galvera.Galvera.settings.SettingsStore;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * JUnit makes a new instance per test, so this starts empty in each test; a test that runs two
     * flows clears it itself.
     */
    private final StringBuilder outcome = new StringBuilder();

    private final LoginProvider provider = new LoginProvider() {
        @Override
        public void onSuccess(Type type, String accessToken, long expiresAt, String scopes) {
            // This gives "FACEBOOK token <token> expires <millis> scopes <scopes>". Split on
            // spaces, parts 0, 2, 4 and 6 are the type, token, expiry and scopes, as long as the
            // token and scopes hold no spaces.
            outcome.append(type).append(" token ").append(accessToken).append(" expires ").append(expiresAt).append(" scopes ").append(scopes);
        }

        @Override
        public void onError(Type type, Exception error) {
            outcome.append(type).append(" error ").append(error.getMessage());
        }
    };

    private final FacebookLoginActivity.PermissionsCallback permissionsCallback = new FacebookLoginActivity.PermissionsCallback() {
        @Override
        public void onError(Exception error) {
            // Unlike the provider, no type comes first, e.g. "error User cancelled".
            outcome.append("error ").append(error.getMessage());
        }

        @Override
        public void onSuccess(List<String> permissions) {
            outcome.append("granted ").append(permissions);
        }
    };

    @Before
    public void handContextAndAppIdIn() {
        GalveraContext.setContext(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the ID is stored before any flow starts.
        setAppId("1234567890");
    }

    @After
    public void dropGameSession() {
        // The active session is static; without this, the game session that one test sets would
        // stay active for later tests.
        Session.setActiveSession(null);
    }

    private static void setAppId(String appId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsStore.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("kGalveraFacebookAppId", appId).commit();
    }

    /**
     * Android's part: builds the activity that the library launched.
     */
    private static Activity startLaunchedActivity() {
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FacebookLoginActivity.class, launched).setup().get();
    }

    /**
     * The person's part: answers the login screen that the activity started.
     */
    private static void answerLoginScreen(Activity activity, int resultCode, String expectedPermission) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // 64206 is the request code the Session in stubs opens its login screen with, so a match
        // shows the screen came from Session.authorize; the first entry of the permissions extra
        // is what was requested.
        assertEquals(64206, login.requestCode);
        assertEquals(expectedPermission, login.intent.getStringArrayExtra("permissions")[0]);
        // Null data is enough, since Session.onActivityResult in stubs ignores the data Intent.
        shadowOf(activity).receiveResult(login.intent, resultCode, null);
    }

    @Test
    public void sdkIsAvailable() {
        assertTrue(FacebookLoginActivity.isSdkAvailable());
    }

    @Test
    public void loginAcceptedGivesTokenExpiryAndScopes() {
        // This is taken before the login, so the expiry, which is issued at answer time plus 60
        // days, must come after it.
        long before = System.currentTimeMillis();
        FacebookLoginActivity.startLogin(provider);
        Activity activity = startLaunchedActivity();
        answerLoginScreen(activity, Activity.RESULT_OK, "public_profile");

        String[] parts = outcome.toString().split(" ");
        assertEquals("FACEBOOK", parts[0]);
        assertNotNull(parts[2]);
        // The expiry is compared as milliseconds since the epoch against the earlier time.
        assertTrue(Long.parseLong(parts[4]) > before);
        assertEquals("public_profile", parts[6]);
        // The activity finishes once it has handed on the result, and it sets RESULT_OK as its own
        // result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginThroughTheGameSessionGivesItsToken() {
        // The game's own session is made active before the login. getAccessToken is read after the
        // answer, when that session holds the token issued on OK, so a login through a separate
        // session would report a different random token.
        Session gameSession = new Session.Builder(RuntimeEnvironment.getApplication()).build();
        Session.setActiveSession(gameSession);
        FacebookLoginActivity.startLogin(provider);
        answerLoginScreen(startLaunchedActivity(), Activity.RESULT_OK, "public_profile");
        assertTrue(outcome.toString().startsWith("FACEBOOK token " + gameSession.getAccessToken() + " "));
    }

    @Test
    public void loginCancelledOrWithoutAppIdGivesErrors() {
        FacebookLoginActivity.startLogin(provider);
        answerLoginScreen(startLaunchedActivity(), Activity.RESULT_CANCELED, "public_profile");
        // The session signals cancel with the message "Login cancelled", but the provider gets
        // "User cancelled", so this text is set by the library.
        assertEquals("FACEBOOK error User cancelled", outcome.toString());

        outcome.setLength(0);
        // putString with null removes the key, so the library finds no app ID.
        setAppId(null);
        FacebookLoginActivity.startLogin(provider);
        // The error comes just from building the activity; no login screen is started, so none is
        // answered.
        startLaunchedActivity();
        assertEquals("FACEBOOK error Could not construct new active session", outcome.toString());
    }

    @Test
    public void permissionsRequestedFromTokenAreGranted() {
        // "some-token" is an arbitrary token string; the granted list prints through
        // List.toString, hence the brackets.
        FacebookLoginActivity.requestPermissions("some-token", new String[] { "publish_actions" }, permissionsCallback);
        answerLoginScreen(startLaunchedActivity(), Activity.RESULT_OK, "publish_actions");
        assertEquals("granted [publish_actions]", outcome.toString());
    }

    @Test
    public void permissionsRequestCancelledGivesError() {
        FacebookLoginActivity.requestPermissions("some-token", new String[] { "publish_actions" }, permissionsCallback);
        answerLoginScreen(startLaunchedActivity(), Activity.RESULT_CANCELED, "publish_actions");
        // A cancelled permission request gives the same "User cancelled" text as a login, without
        // a type.
        assertEquals("error User cancelled", outcome.toString());
    }
}
