// Stand-in for the Flutter webview plugin (not the real plugin): only the names the app's glue
// classes use. There is no Dart side to tell about WebView events, so they get the plain
// WebViewClient behaviour.
package io.flutter.plugins.webviewflutter;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientProxyApi {

    public static class WebViewClientImpl extends WebViewClient {

        /** A login request (realm, account, args) reported by the WebView: nothing to pass on. */
        public static void v(WebViewClientImpl client, WebView view, String realm, String account, String args) {
        }

        /** An HTTP auth request: with no Dart side to answer it, it is cancelled, as WebViewClient does. */
        public static void l(WebViewClientImpl client, WebView view, HttpAuthHandler handler, String host, String realm) {
            handler.cancel();
        }
    }
}
