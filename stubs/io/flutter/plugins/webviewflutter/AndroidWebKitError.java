// Stand-in for the Flutter webview plugin (not the real plugin): the error type it reports
// failures with, a code, a message and details.
package io.flutter.plugins.webviewflutter;

public class AndroidWebKitError extends RuntimeException {
    public final String code;
    public final Object details;

    public AndroidWebKitError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
