/*
 * Loads the site_url page in a WebView with JavaScript on and exposes a JavascriptInterface to it
 * as Android. When request code 1 comes back with RESULT_OK, the bridge's password goes to the
 * page's login callback.
 */
package com.tormero.androidwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Default page function for the password; the test shows that a callback passed to
     * getSavedLogin replaces it for later calls.
     */
    String loginCallback = "onSavedLogin";

    WebView webView;

    private JavascriptInterface javascriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        javascriptInterface = new JavascriptInterface(this);
        webView.addJavascriptInterface(javascriptInterface, "Android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.site_url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // JSONObject.quote makes the password one JavaScript string literal, so the password
            // it's "pw" yields cb("it's \"pw\"").
            webView.evaluateJavascript(loginCallback + "(" + JSONObject.quote(javascriptInterface.getUserPassword()) + ")", null);
        }
    }
}
