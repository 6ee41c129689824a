/*
 * Checked exception carrying a user-facing message plus the HTTP status, read back through
 * statusCode().
 */
package com.weldanix.launcher;

final class ApiException extends Exception {
    private final int statusCode;

    ApiException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    int statusCode() {
        return statusCode;
    }
}
