package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraContext;

import java.util.HashMap;
import java.util.Map;

public class ActivityLauncher {

    private static final String EXTRA_LAUNCH_ID = "com.galvera.Galvera.launch_id";
    /**
     * An entry stays until takeListener removes it.
     */
    private static final Map<Integer, ActivityResultListener> listeners = new HashMap<Integer, ActivityResultListener>();
    /**
     * Ids count up from 0, so -1, the default for an Intent without the extra, never finds a
     * listener.
     */
    private static int nextLaunchId = 0;

    /**
     * Starts the activity from the game's Context, which is no Activity, so as a new task. The
     * listener gets the result that the started BaseActivity finishes with.
     */
    public static synchronized void launch(Intent intent, ActivityResultListener listener) {
        int launchId = nextLaunchId++;
        listeners.put(launchId, listener);
        intent.putExtra(EXTRA_LAUNCH_ID, launchId);
        // Android can refuse to start an activity from a non-Activity Context without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GalveraContext.getContext().startActivity(intent);
    }

    /**
     * Gives the listener of the launch that started the activity with this Intent, once.
     */
    static synchronized ActivityResultListener takeListener(Intent intent) {
        // Removes the entry, so a second call for the same launch gets null.
        return listeners.remove(intent.getIntExtra(EXTRA_LAUNCH_ID, -1));
    }
}
