package com.talrera;

/**
 * How RestClient sends a request: the Volley request kind and the HTTP method.
 */
public enum RequestType {
    STRING_REQUEST_GET, GET, POST, JSON_REQUEST_GET, STRING_REQUESTPOST, JSON_REQUEST_POST
}
