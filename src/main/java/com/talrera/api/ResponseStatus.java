/*
 * Plain holder for a reply's numeric status, message and untyped result; only isSuccess interprets
 * anything, by comparing status.
 */
package com.talrera.api;

/**
 * The common reply envelope, mapped by Gson.
 */
public class ResponseStatus {

    private int status;
    private String message;
    private Object result;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * True only on an exact match with RestClient.STATUS_SUCCESS; an absent status field leaves
     * Gson's int default of 0.
     */
    public boolean isSuccess() {
        return status == RestClient.STATUS_SUCCESS;
    }
}
