/*
 * Callbacks VolleyService uses to report each request's reply or failure message.
 */
package com.talrera.api;

public interface VolleyRequestListener {

    void onSuccess(RequestCode requestCode, Object object);

    void onException(RequestCode requestCode, String message);
}
