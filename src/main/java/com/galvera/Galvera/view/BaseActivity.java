package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

public class BaseActivity extends Activity {

    /**
     * Sets the result, hands it to the listener of the launch that started this activity, and
     * finishes.
     */
    protected void finishWithResult(int resultCode, Bundle bundle) {
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(resultCode, data);
        // Taken before finish() and called synchronously, so the listener runs while this activity
        // is still finishing.
        ActivityResultListener listener = ActivityLauncher.takeListener(getIntent());
        // Null when the activity was not started through ActivityLauncher or was already finished
        // once. The result is still set.
        if (listener != null) {
            listener.onResult(resultCode, data, bundle);
        }
        finish();
    }
}
