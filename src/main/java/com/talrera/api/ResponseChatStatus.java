package com.talrera.api;

/**
 * The chat reply envelope, whose status is a word ("success", "fail", ...), mapped by Gson.
 */
public class ResponseChatStatus {

    private String status;
    private Object result;

    public String getStatus() {
        return status;
    }

    public Object getResult() {
        return result;
    }
}
