// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.common;

/** An exception thrown by JavaScript code, with its extra data as JSON text. */
public class JavascriptException extends RuntimeException {
    private String extraDataAsJson;

    public JavascriptException(String message) {
        super(message);
    }

    public String getExtraDataAsJson() {
        return extraDataAsJson;
    }

    public JavascriptException setExtraDataAsJson(String extraDataAsJson) {
        this.extraDataAsJson = extraDataAsJson;
        return this;
    }
}
