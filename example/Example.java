/*
 * Runs the library the way a game would, under Robolectric. It starts a local GameServer whose
 * current game has facebook_sdk_enabled true, hands in the application Context and stores the API
 * URL and Facebook app ID, then checks whether Facebook is enabled, logs in and asks for a
 * permission. Android's part and the person's part are done by hand. The main looper is idled
 * until the check answers. Each launched FacebookLoginActivity is built from the next started
 * Intent, and its login screen is answered with RESULT_OK. The settings are committed before any
 * library call so that reads through SettingsStore find them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.communication.GalveraContext;
import com.galvera.Galvera.communication.facebook.FacebookLoginActivity;
import com.galvera.Galvera.communication.facebook.LoginProvider;
import com.galvera.Galvera.settings.SettingsStore;

import gameserver.GameServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// What a game does with the library, run under Robolectric: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(new JSONObject().put("facebook_sdk_enabled", true));
        Application game = RuntimeEnvironment.getApplication();

        // The game's part: hand in its Context and store the settings.
        GalveraContext.setContext(game);
        // This is the same preferences file that SettingsStore.getString reads; commit writes
        // before returning, so the URL is there when the check reads it.
        game.getSharedPreferences(SettingsStore.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("kGalveraApiUrl", server.getUrl())
                .putString("kGalveraFacebookAppId", "1234567890")
                .commit();

        System.out.println("SDK available: " + FacebookLoginActivity.isSdkAvailable());

        // A one-element array lets the lambda store the answer; null means no answer has come yet.
        final Boolean[] enabled = new Boolean[1];
        FacebookLoginActivity.checkFacebookSdkEnabled(result -> enabled[0] = result);
        // Idling the main looper runs tasks posted to it, such as ApiClient's onSuccess and
        // onFailure. At most 500 rounds of 10 ms, about 5 s, are tried; if none answers, null is
        // printed.
        for (int i = 0; i < 500 && enabled[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Facebook enabled for this game: " + enabled[0]);
        // The check has answered or timed out by now, and the later steps make no request to this
        // server.
        server.stop();

        // startLogin only starts an activity; the provider hears back once that activity is built
        // and its login screen answered below.
        FacebookLoginActivity.startLogin(new LoginProvider() {
            @Override
            public void onSuccess(Type type, String accessToken, long expiresAt, String scopes) {
                System.out.println("Logged in: token " + accessToken + ", expires at " + expiresAt + ", scopes " + scopes);
            }

            @Override
            public void onError(Type type, Exception error) {
                System.out.println("Login failed: " + error.getMessage());
            }
        });
        // The activity must be built first, so that it starts its login screen; only then can that
        // screen be answered.
        acceptLoginScreen(startLaunchedActivity());

        FacebookLoginActivity.requestPermissions("some-token", new String[] { "publish_actions" }, new FacebookLoginActivity.PermissionsCallback() {
            @Override
            public void onSuccess(List<String> permissions) {
                System.out.println("Granted permissions: " + permissions);
            }

            @Override
            public void onError(Exception error) {
                System.out.println("Permissions refused: " + error.getMessage());
            }
        });
        acceptLoginScreen(startLaunchedActivity());
    }

    // Android's part: build the activity that the library launched.
    private static Activity startLaunchedActivity() {
        // This takes the oldest Intent started from the application, the one the library just
        // launched; building with it keeps its extras, and setup runs create, start and resume.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FacebookLoginActivity.class, launched).setup().get();
    }

    // The person's part: accept at the login screen.
    private static void acceptLoginScreen(Activity activity) {
        // This is the login screen the activity started for a result; receiveResult delivers
        // RESULT_OK with no data to the activity under that screen's request code.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
    }
}
