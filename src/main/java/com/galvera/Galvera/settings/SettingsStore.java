package com.galvera.Galvera.settings;

import android.content.Context;

import com.galvera.Galvera.communication.GalveraContext;

// The game stores its settings in these SharedPreferences before it calls the library.
public class SettingsStore {

    /**
     * The game writes its settings under this name, so both sides must use it.
     */
    public static final String PREFERENCES_NAME = "GalveraSettings";

    /**
     * Null when the game stored nothing under the key.
     */
    public static String getString(String key) {
        // Throws NullPointerException before setContext. Keys are the game's, e.g. kGalveraApiUrl.
        return GalveraContext.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
