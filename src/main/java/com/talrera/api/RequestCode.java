package com.talrera.api;

/**
 * Names a RestClient or MultipartRequest call and the class its result is mapped to.
 */
public enum RequestCode {
    // The chat reply is read as raw JSON by ChatActivity
    UPLOAD_IMAGE(null);

    private final Class<?> localClass;

    RequestCode(Class<?> localClass) {
        this.localClass = localClass;
    }

    /**
     * The class the response's result maps to, or null to hand on the whole response as JSON.
     */
    public Class<?> getLocalClass() {
        return localClass;
    }
}
