/*
 * Shows the house login page in a WebView and finishes with RESULT_OK once a navigation reaches a
 * /colony/ path on the house host. house() decides which URLs count as the house, and signedIn()
 * adds the path test. Every navigation passes through route(), and onPageStarted checks signedIn
 * as well, so a colony page that starts loading also ends the sign-in. done() can be reached from
 * both places; its isFinishing check lets only the first call act.
 */
package com.bravonor.briefing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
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

// Signs in to the house in a WebView. Only exact-host house URLs load in place;
// other main-frame links open in the system browser, and off-host subresources
// are refused.
public final class SignInActivity extends Activity {
    /**
     * The next parameter sends the house to /colony/briefing after login, a path that satisfies
     * signedIn.
     */
    static final String LOGIN =
        "https://house.example/login?next=%2Fcolony%2Fbriefing";

    WebView web;
    TextView title;

    static boolean house(String url) {
        if (url == null || url.contains("\\") || url.matches(".*\\s.*")) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
            && "house.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null;
    }

    // Signed-in => the house has left the login route for a colony route.
    static boolean signedIn(String url) {
        Uri uri = Uri.parse(url);
        return house(url) && uri.getPath() != null && uri.getPath().startsWith("/colony/");
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFF000000);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // 8dp converted to pixels for the current screen density.
        int px = Math.round(8 * getResources().getDisplayMetrics().density);
        header.setPadding(px, px, px, px);
        Button back = new Button(this);
        back.setText("Back");
        back.setTag("signin-back");
        // Finishing here sets no result, so the caller receives RESULT_CANCELED.
        back.setOnClickListener(v -> finish());
        header.addView(back);
        title = new TextView(this);
        title.setText("Sign in to the house to load your Briefing");
        title.setTextColor(0xFFF2F5F7);
        title.setPadding(px, 0, 0, 0);
        title.setTag("signin-title");
        header.addView(title, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(header);

        web = new WebView(this);
        web.setTag("signin-web");
        WebSettings settings = web.getSettings();
        // The login page gets script and DOM storage, while file and content URLs are closed to it
        // and mixed content is blocked.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // With multiple windows off, new-window requests stay in this WebView.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Session cookies from the house are kept, while third-party cookies are refused.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, following the WebViewClient contract.
                return route(request.getUrl().toString(), request.isForMainFrame());
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (signedIn(url)) done();
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled, never proceeded past, and the title
                // says why.
                handler.cancel();
                title.setText("Secure connection failed.");
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a failed page changes the message.
                if (request.isForMainFrame()) {
                    title.setText("Can’t reach the house. Check Wi-Fi or Tailscale, then tap Back and Try again.");
                }
            }
        });
        column.addView(web, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(column);
        web.loadUrl(LOGIN);
    }

    // Returns true to block a load: a signed-in URL finishes the sign-in, house
    // URLs load in place, other main-frame URLs open in the system browser, and
    // anything else is refused.
    boolean route(String url, boolean mainFrame) {
        // The colony page is blocked from loading here because the activity closes instead.
        if (signedIn(url)) { done(); return true; }
        if (house(url)) return false;
        // Off-host frame navigations that are not the main frame are dropped without opening
        // anything.
        if (!mainFrame) return true;
        try {
            // CATEGORY_BROWSABLE restricts handlers to apps that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException noBrowser) {
            Toast.makeText(this, "No app is available for this link", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    void done() {
        if (isFinishing()) return;
        // Flushing writes the cookie store to disk before the caller resumes and sends requests of
        // its own.
        CookieManager.getInstance().flush();
        setResult(RESULT_OK);
        finish();
    }

    @Override protected void onDestroy() {
        // Loading stops and the WebView is destroyed before the activity is torn down.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
