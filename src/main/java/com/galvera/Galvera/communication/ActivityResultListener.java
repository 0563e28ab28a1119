/*
 * Receives a launched activity's result code, result Intent and extras Bundle.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultListener {
    void onResult(int resultCode, Intent data, Bundle bundle);
}
