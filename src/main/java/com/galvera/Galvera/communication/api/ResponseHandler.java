/*
 * Callbacks of one ApiClient.request: progress while reading, then success or failure.
 */
package com.galvera.Galvera.communication.api;

public interface ResponseHandler {
    void onSuccess(Object o);

    void onFailure(Exception e);

    void onProgress(long downloaded);
}
