/*
 * Runs a sign-in page for the house host inside a WebView and finishes with RESULT_OK once a
 * navigation reaches a /feed/ path on that host. Navigation on the host stays in the view, and
 * main-frame links elsewhere are handed to another app. Errors replace the header title text. The
 * WebView is created in onCreate and released in onDestroy.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class FeedSignInActivity extends Activity {
    /**
     * Its next parameter points at /feed/, so the redirect after a successful sign-in lands on a
     * path that signedIn accepts.
     */
    static final String LOGIN =
            "https://house.example/login?next=%2Ffeed%2F";
    /**
     * Kept as a field so onDestroy can stop and destroy the view created in onCreate.
     */
    WebView web;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.BLACK);
        LinearLayout header = new LinearLayout(this);
        Button back = new Button(this); back.setText("Back"); back.setOnClickListener(v -> finish());
        header.addView(back);
        TextView title = new TextView(this); title.setText("Sign in to refresh the Feed"); title.setTextColor(Color.WHITE);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(header);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // Blocks file and content URLs, and with the lines below also blocks mixed content, pop-up
        // windows and third-party cookies.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the load in this view, and returning false lets the
                // WebView load it.
                return route(req.getUrl().toString(), req.isForMainFrame());
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Also catches loads that never pass through shouldOverrideUrlLoading, such as the
                // initial loadUrl. A second call to done is ignored once the activity is
                // finishing.
                if (signedIn(url)) done();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Cancelling refuses the page rather than proceeding past the certificate error.
                handler.cancel(); title.setText("Secure connection failed.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Failures of subresources are ignored, so only a failed page changes the title.
                if (req.isForMainFrame()) title.setText("No connection to the house. Check Wi-Fi or Tailscale.");
            }
        });
        // -1 is MATCH_PARENT, and a height of 0 with weight 1 lets the view fill the space under
        // the header.
        page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        web.loadUrl(LOGIN);
    }
    boolean route(String url, boolean main) {
        if (signedIn(url)) { done(); return true; }
        if (house(url)) return false;
        if (!main) return true;
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links launched from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, "No app is available for this link", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
    static boolean house(String url) {
        // Strings containing backslashes or whitespace are refused outright rather than being left
        // to Uri.parse.
        if (url == null || url.contains("\\") || url.matches(".*[\\s].*")) return false;
        Uri parsed = Uri.parse(url);
        return "https".equals(parsed.getScheme()) && "house.example".equals(parsed.getHost())
                && (parsed.getPort() == -1 || parsed.getPort() == 443) && parsed.getUserInfo() == null;
    }
    static boolean signedIn(String url) {
        // The path must begin with "/feed/", so "/feed" without the slash or "/feedback" does not
        // count.
        Uri parsed = Uri.parse(url); return house(url) && parsed.getPath() != null && parsed.getPath().startsWith("/feed/");
    }
    void done() {
        // Both route and onPageStarted may call this for one navigation, so the result is set only
        // once.
        if (isFinishing()) return;
        // Flushing writes the session cookies to storage before the activity ends.
        CookieManager.getInstance().flush(); setResult(RESULT_OK); finish();
    }
    /**
     * The view is stopped and destroyed before super.onDestroy.
     */
    @Override protected void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
