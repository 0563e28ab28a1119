package com.galvera.Galvera.communication;

import android.content.Context;

// Holds the application Context that the game hands in before it calls the library.
public class GalveraContext {

    /**
     * Null until setContext is called. SettingsStore and ActivityLauncher then throw
     * NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        GalveraContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
