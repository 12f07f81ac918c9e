/*
 * Pairs an int status code with a message; only the code can be read from outside, and it keeps
 * its constructed value.
 */
package com.pelsavio.billingsecurity.common;

public class StatusItem {
    public static int TYPE_WARNING = 1;
    public static int TYPE_ERROR = 2;
    private final String message;

    private int code;

    public StatusItem(int code, String message) {
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
