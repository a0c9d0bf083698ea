/*
 * Replacement for the maker's own REST library, which is not served anywhere: written from this
 * project's callers, with only the members they call.
 */
package com.seltarex.rest.data;

/**
 * The status and body of one HTTP answer.
 */
public class ResponseData {

    private Status status;
    private String responseBody;

    public ResponseData(int statusCode, String responseBody) {
        this.status = new Status(statusCode);
        this.responseBody = responseBody;
    }

    public Status getStatus() {
        return status;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public static class Status {
        private final int statusCode;

        public Status(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
