/*
 * Groups a result string, a URL and an int code as package-visible fields.
 */
package com.solrera.httpwidget;

public class Response {
    String result;
    String url;
    int code;
}
