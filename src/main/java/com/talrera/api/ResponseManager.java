package com.talrera.api;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseManager {

    /**
     * Maps the response's "result" to the request code's class, or returns the whole response as
     * a JSONObject when the code has no class.
     */
    public static Object parse(RequestCode requestCode, String response, Gson gson) throws JSONException {
        JSONObject json = new JSONObject(response);
        Class<?> localClass = requestCode.getLocalClass();
        if (localClass == null) {
            return json;
        }
        return gson.fromJson(json.get("result").toString(), localClass);
    }
}
