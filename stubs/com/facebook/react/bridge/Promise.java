// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.bridge;

/** The result of one call from JavaScript; it keeps how it was settled for the caller to read. */
public class Promise {
    private boolean settled;
    private boolean resolved;
    private Object value;
    private String code;
    private String message;
    private Throwable error;

    public synchronized void resolve(Object value) {
        settle(true, value, null, null, null);
    }

    public synchronized void reject(String code, String message, Throwable error) {
        settle(false, null, code, message, error);
    }

    public synchronized void reject(Throwable error) {
        settle(false, null, null, error.getMessage(), error);
    }

    private void settle(boolean resolved, Object value, String code, String message, Throwable error) {
        if (settled) throw new IllegalStateException("Promise already settled");
        this.settled = true;
        this.resolved = resolved;
        this.value = value;
        this.code = code;
        this.message = message;
        this.error = error;
    }

    public synchronized boolean isSettled() { return settled; }

    public synchronized boolean isResolved() { return settled && resolved; }

    public synchronized boolean isRejected() { return settled && !resolved; }

    public synchronized Object getValue() { return value; }

    public synchronized String getCode() { return code; }

    public synchronized String getMessage() { return message; }

    public synchronized Throwable getError() { return error; }
}
