/*
 * Pairs an integer response code with a message of any type, both fixed at construction.
 */
package com.zaltatra.library.model;

public class Response<T> {
    private final int responseCode;
    private final T message;

    public Response(int responseCode, final T message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    /**
     * Leaves the message null and returns a raw Response.
     */
    public static <T> Response create(int responseCode) {
        return new Response(responseCode, null);
    }

    public static <T> Response create(int responseCode, T message) {
        return new Response(responseCode, message);
    }
}
