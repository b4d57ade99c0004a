/*
 * Opens one of the family destinations named by the launching intent's data URL. It first tries to
 * hand that URL to another exported app that claims it, and otherwise shows it in an embedded
 * WebView under a small toolbar. onCreate resolves the destination index, which the labels,
 * contentUrl and reload all read, so it must be set before the UI is built. Every navigation
 * request passes through route, which keeps trusted pages in the WebView and turns other
 * main-frame links into a confirmation dialog. Fullscreen video is attached to the decor view, and
 * lifecycle callbacks pause, save and destroy the WebView and keep the system bars hidden.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public final class FamilyLinkActivity extends Activity {
    /**
     * fullscreen and fullscreenDone are set together by showFullscreen and cleared together by
     * hideFullscreen. externalPrompt stays true while the open-another-app dialog is showing, so a
     * second link cannot stack another dialog.
     */
    WebView web; View fullscreen; WebChromeClient.CustomViewCallback fullscreenDone; TextView status; boolean externalPrompt;
    /**
     * Index into FamilyDestinations; it is -1 until onCreate looks it up, and the activity
     * finishes if the lookup is negative.
     */
    int destination = -1;
    /**
     * Accepts only an https URL on the one fixed host, with no user info and no explicit port
     * other than 443. Backslashes and any whitespace are rejected before parsing, and null returns
     * false, which matters because WebView.getUrl can be null. For example, a URL with port 443
     * passes, the same URL with port 8443 fails the port check, and an http URL fails the scheme
     * check.
     */
    static boolean trusted(String value) {
        if (value == null || value.contains("\\") || value.matches(".*[\\s].*")) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "family.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }
    @Override public void onCreate(Bundle state) {
        // Runs before super.onCreate, so it acts before the activity's own setup.
        ThemeSurface.prepare(this);
        super.onCreate(state);
        // A negative index from FamilyDestinations.indexOf closes the activity before any UI
        // exists.
        destination = FamilyDestinations.indexOf(getIntent().getDataString());
        if (destination < 0) {
            finish();
            return;
        }
        // On a fresh start the URL is first offered to a native app; if that handoff succeeds, the
        // activity has already finished. After recreation (state != null) the handoff is skipped,
        // so the WebView is rebuilt instead of relaunching the other app.
        if (state != null || !openSelectedNative()) {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(0xff000000);
        LinearLayout bar = new LinearLayout(this);
        Button back = new Button(this);
        back.setText("Back");
        back.setContentDescription("Back to launcher or previous page");
        // Uses the same path as the system back action: leave fullscreen, go back in WebView
        // history, or finish.
        back.setOnClickListener(view -> onBackPressed());
        bar.addView(back);
        status = new TextView(this);
        status.setText(FamilyDestinations.LABELS[destination]);
        status.setTextColor(0xffffffff);
        // Width 0 with weight 1 lets the title take the space left between the buttons.
        bar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button reload = new Button(this);
        reload.setText("Reload");
        // Resets the status text, which the error callbacks may have replaced, then reloads the
        // destination URL with freshly chosen theme parameters.
        reload.setOnClickListener(view -> { status.setText(FamilyDestinations.LABELS[destination]); web.loadUrl(contentUrl()); });
        bar.addView(reload);
        Button more = new Button(this);
        more.setText("???");
        more.setContentDescription("More page options");
        more.setMinWidth(48);
        more.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(this, more);
            popup.getMenu().add("Open in browser");
            popup.setOnMenuItemClickListener(item -> {
                try {
                    // Hands the destination URL, not the WebView's current page, to an external
                    // browsable handler. A failure is shown in the status line instead of
                    // propagating.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl()))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException | SecurityException failure) {
                    status.setText("No browser available");
                }
                return true;
            });
            popup.show();
        });
        bar.addView(more);
        page.addView(bar);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, mixed content, extra windows and third-party cookies are all
        // turned off, while JavaScript and DOM storage stay on for the pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself; true means route has
                // blocked the load or taken it elsewhere.
                return route(request.getUrl().toString(), request.isForMainFrame());
            }
            // The older callback carries no frame information, so every URL is treated as a
            // main-frame navigation.
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String value) {
                return route(value, true);
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; there is no path that proceeds.
                handler.cancel();
                status.setText("Secure connection failed. Reload to retry.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored, so one broken image does not overwrite the
                // status text.
                if (request.isForMainFrame()) status.setText("Page unavailable. Check connection and reload.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame responses of 400 or more are reported; for example, a 503 shows
                // "Page unavailable (503). Reload to retry."
                if (request.isForMainFrame() && response.getStatusCode() >= 400)
                    status.setText("Page unavailable (" + response.getStatusCode() + "). Reload to retry.");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { showFullscreen(view, callback); }
            @Override public void onHideCustomView() { hideFullscreen(); }
        });
        // Height 0 with weight 1 makes the WebView fill everything below the bar.
        page.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ThemeSurface.apply(this, page); setContentView(page);
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // Pads for display cutouts and the keyboard only. The system bars are hidden by
            // immersive, so their insets are not added.
            Insets safe = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        // Loads the destination fresh unless saved state was restored and its current URL still
        // passes trusted, so a restored page on another host is replaced.
        if (state == null || web.restoreState(state) == null || !trusted(web.getUrl())) web.loadUrl(contentUrl());
        }
    }

    /**
     * Starts from FamilyDestinations.url for the current index. Only the five listed paths get
     * theme_profile=phone and a theme chosen by ThemeSurface.woodland; any other path is returned
     * unchanged. For example, a /family/ URL becomes
     * /family/?theme_profile=phone&theme=woodland-glass when woodland is true, and approved-glass
     * otherwise.
     */
    String contentUrl() {
        Uri uri = Uri.parse(FamilyDestinations.url(destination));
        if (!"/family/".equals(uri.getPath()) && !"/family/security.html".equals(uri.getPath())
                && !"/family/security3d.html".equals(uri.getPath())
                && !"/home/graphics".equals(uri.getPath())
                && !"/finance".equals(uri.getPath())) return uri.toString();
        return uri.buildUpon().appendQueryParameter("theme_profile", "phone")
                .appendQueryParameter("theme", ThemeSurface.woodland(this)
                        ? "woodland-glass" : "approved-glass").build().toString();
    }

    /**
     * Finds the default browsable handler for the launch URL and starts it explicitly. The handler
     * must be exported and matched through a filter naming at least one data authority, so
     * handlers matching by scheme alone are skipped. It must belong neither to this package nor to
     * the android package. Returns true only after the other activity has started and this one has
     * finished.
     */
    boolean openSelectedNative() {
        Intent content = new Intent(Intent.ACTION_VIEW, getIntent().getData())
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = getPackageManager().resolveActivity(content,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        if (target == null || target.activityInfo == null || !target.activityInfo.exported
                || target.filter == null || target.filter.countDataAuthorities() == 0
                || getPackageName().equals(target.activityInfo.packageName)
                || "android".equals(target.activityInfo.packageName)) return false;
        // Pinning the component keeps startActivity from resolving to a different target than the
        // one just checked.
        content.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        try {
            startActivity(content);
            finish();
            return true;
        } catch (ActivityNotFoundException | SecurityException failure) {
            return false;
        }
    }
    /**
     * Returns whether the WebView must not load value. Trusted URLs load in place, and untrusted
     * subframe loads are blocked silently. For a main frame, only https, mailto and tel go on to a
     * confirmation dialog, and any other scheme is blocked with a status message. For example,
     * mailto: shows the dialog, while a javascript: URL is blocked.
     */
    boolean route(String value, boolean mainFrame) {
        if (trusted(value)) return false;
        if (!mainFrame) return true;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if ((!"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme))) {
            status.setText("Unsupported link blocked");
            return true;
        }
        // While a dialog is up, further external links are dropped rather than queued. The dismiss
        // listener clears the flag for either button.
        if (externalPrompt) return true;
        externalPrompt = true;
        new AlertDialog.Builder(this).setTitle("Open another app?").setMessage(value)
                .setPositiveButton("Open", (dialog, button) -> {
                    try {
                        // The launch is implicit with CATEGORY_BROWSABLE, so the system picks the
                        // handler.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException | SecurityException failure) {
                        status.setText("No app is available for this link");
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(dialog -> externalPrompt = false)
                .show();
        return true;
    }
    /**
     * A second request while a view is already showing is refused at once through its callback, so
     * WebView is not left waiting on it.
     */
    void showFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        fullscreen = view; fullscreenDone = callback; view.setBackgroundColor(0xff000000);
        ((FrameLayout) getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        immersive();
    }
    void hideFullscreen() {
        // Returns early when nothing is shown, so onDestroy and onBackPressed can call it without
        // checking first.
        if (fullscreen == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(fullscreen);
        fullscreen = null;
        // The fields are cleared before the callback runs, so if WebView answers with
        // onHideCustomView, the early return stops a second removal.
        WebChromeClient.CustomViewCallback done = fullscreenDone;
        fullscreenDone = null;
        done.onCustomViewHidden();
        immersive();
    }
    @Override public void onBackPressed() {
        // web is null after a successful native handoff or after onDestroy, so it is checked
        // before use.
        if (fullscreen != null) hideFullscreen();
        else if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }
    /**
     * Saves the WebView's history so onCreate can restore it after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); if (web != null) web.saveState(state); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); immersive(); }
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive(); }
    /**
     * Hides the status and navigation bars and lets a swipe show them briefly. It is called again
     * on resume, on focus gain and on fullscreen changes because the system can bring the bars
     * back.
     */
    void immersive() {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
    @Override protected void onDestroy() {
        hideFullscreen();
        // The WebView is detached from its parent before destroy, and the field is cleared so
        // later callbacks see null.
        if (web != null) { ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
}
