/*
 * Receives a finished request's result object, or its error message and status.
 */
package com.talrera.api;

public interface RequestListener {

    void onRequestComplete(RequestCode requestCode, Object object);

    void onRequestError(String message, int status, RequestCode requestCode);
}
