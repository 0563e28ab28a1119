package com.galvera.Galvera.communication.api;

// ApiClient hands its onSuccess the body as a JSONObject.
public abstract class JsonResponseHandler implements ResponseHandler {
}
