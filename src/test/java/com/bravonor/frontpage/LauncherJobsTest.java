/*
 * Robolectric tests of work done off the click path: the weather job that fills three widget
 * kinds, the launcher's signed update check with a primary and a fallback root, and InboxCarry
 * copying a meals inbox into a content provider. Stubs.up runs before each test to start the local
 * services these paths reach. The update tests share one sequence: check opens the update panel
 * and waits for its status, signed and hand produce and upload a list signature, and
 * installStopsAtTheSigner follows a check that found an update. LauncherUpdates.publicKey is a
 * static that the update test swaps and restores.
 */
package com.bravonor.frontpage;

import static com.bravonor.frontpage.ThemeJobsTest.await;
import static com.bravonor.frontpage.ThemeJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonor.frontpage.pages.home.FamilyWidget;
import com.bravonor.frontpage.pages.work.WorkWidget;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Widgets with Open-Meteo weather, launcher updates and the Meals inbox against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LauncherJobsTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception {
        com.bravonor.Stubs.up();
        // Saves the current time under "checked" in LauncherUpdates' preferences before any test
        // launches the dashboard.
        LauncherUpdates.prefs(c).edit().putLong("checked", System.currentTimeMillis()).commit();
    }

    /**
     * Reads a TextView's text by id from a widget's or activity's view tree.
     */
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static <T extends View> T first(View v, Class<T> type) {
        // Same depth-first search as in the other tests, but type.cast keeps it free of unchecked
        // warnings.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void placedWidgetsShowWeatherAndTheBubbleChoosesAnApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        // Each widget update inflates new views, so getViewFor always shows the latest draw.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int front = widgets.createWidget(FrontWidget.class, R.layout.front_widget);
        int home = widgets.createWidget(FamilyWidget.class, R.layout.home_family_widget);
        int work = widgets.createWidget(WorkWidget.class, R.layout.work_work_widget);
        // Placing a widget queued the weather job; it reads the Open-Meteo stand-in and redraws.
        ThemeJobsTest.runJobs(c, FrontWeatherJob.class);
        // Element 0 of display is the temperature string the widgets show, for example "☁ 72°F" or
        // "☁ -3°F", as the pattern requires.
        String temp = FrontWeatherJob.display(c)[0];
        assertTrue(temp, temp.matches("☁ -?\\d+°F"));
        // The same string must appear in the front, home and work widgets, each under its own view
        // id.
        assertEquals(temp, text(widgets.getViewFor(front), R.id.front_weather_temp));
        assertEquals(temp, text(widgets.getViewFor(home), R.id.home_front_weather_temp));
        assertEquals(temp, text(widgets.getViewFor(work), R.id.work_front_weather_temp));

        // Front options: save returns the configured widget.
        android.appwidget.AppWidgetProviderInfo placed = new android.appwidget.AppWidgetProviderInfo();
        placed.provider = new ComponentName(c, FrontWidget.class);
        // Registering a FrontWidget provider for the id lets the options screen treat it as a
        // placed Front widget.
        widgets.putWidgetInfo(front, placed);
        FrontConfigActivity config = Robolectric.buildActivity(FrontConfigActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, front)).setup().get();
        find(config.getWindow().getDecorView(), "Save and finish").performClick();
        assertEquals(front, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The weather bubble, with no app chosen yet, offers the installed apps.
        ComponentName app = new ComponentName("com.example.weather", "com.example.weather.Main");
        // The weather app is registered as an exported activity with a MAIN/LAUNCHER filter so the
        // chooser lists it.
        ActivityInfo info = shadowOf(c.getPackageManager()).addActivityIfNotPresent(app);
        info.exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(app, launcher);
        // The bubble lives in the widget's view, not in an activity, so the started intent is read
        // from the application's shadow.
        widgets.getViewFor(front).findViewById(R.id.front_weather_bubble).performClick();
        Intent bubble = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FrontHeaderActivity page = Robolectric.buildActivity(FrontHeaderActivity.class, bubble).setup().get();
        find(page.getWindow().getDecorView(), "Choose weather app").performClick();
        ListView list = first(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), ListView.class);
        // Clicks position 0 with no child view and id 0; this is the only app the chooser offers.
        list.performItemClick(null, 0, 0);
        // The "" default makes a missing choice fail with a readable mismatch instead of null.
        assertEquals(app.flattenToString(), c.getSharedPreferences("front-weather-app", 0).getString("component", ""));
    }

    /** From the start, the drawer's Settings tab, Launcher updates, Check for update; returns the panel's status. */
    String check() throws Exception {
        // Opens the drawer on tab 1, where the "Launcher updates" entry sits.
        FullscreenDashboard d = ThemeJobsTest.drawer(1);
        find(d.drawer, "Launcher updates").performClick();
        View panel = LauncherUpdates.panel.getWindow().getDecorView();
        View button = find(panel, "Check for update");
        button.performClick();
        // The status text is assumed to be the first child of the button's parent.
        TextView status = (TextView) ((ViewGroup) button.getParent()).getChildAt(0);
        // Waits until the status has left its "Checking" text and the ACTIVE flag has cleared, so
        // the result and saved state are final.
        await(() -> !status.getText().toString().startsWith("Checking") && !LauncherUpdates.ACTIVE.get());
        return status.getText().toString();
    }

    /** The publisher's signature over the list as served from root, or any text, handed to the service. */
    static void hand(String root, String signature) throws Exception {
        // root must end with "/", because the signature path is appended directly to it.
        HttpURLConnection put = (HttpURLConnection) new URL(root + "phone/manifest.json.sig").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The Base64 signature text is sent as ASCII bytes in the PUT body.
        try (OutputStream out = put.getOutputStream()) { out.write(signature.getBytes(StandardCharsets.US_ASCII)); }
        // The service answers 204 when it has stored the signature.
        assertEquals(204, put.getResponseCode());
    }

    static String signed(KeyPair keys, String root) throws Exception {
        // Signs the exact bytes the root serves, so the signature matches that root's list.
        byte[] manifest = new URL(root + "phone/manifest.json").openStream().readAllBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        // The domain string is hashed before the manifest, so the signature covers their
        // concatenation and is valid only when verified in that same order.
        signer.update(LauncherUpdates.SIG_DOMAIN.getBytes(StandardCharsets.US_ASCII));
        signer.update(manifest);
        // The JCA ECDSA signature is DER-encoded; it is sent as standard Base64.
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Install available update, Continue; the package is downloaded and checked, but it is not signed by SIGNER. */
    void installStopsAtTheSigner() throws Exception {
        // Precondition: a check has already reported an update, so the panel offers the install
        // button.
        View install = find(LauncherUpdates.panel.getWindow().getDecorView(), "Install available update");
        install.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Status is the first child of the install button's parent, as in check.
        TextView status = (TextView) ((ViewGroup) install.getParent()).getChildAt(0);
        await(() -> status.getText().toString().startsWith("Update could not be verified"));
        // self_last holds the saved outcome of the last install attempt; it must record a
        // rejection.
        assertTrue(LauncherUpdates.prefs(c).getString("self_last", "").contains("\"rejected\""));
    }

    @Test public void updateCheckAndDownloadStopAtTheMakersKeys() throws Exception {
        // The service can't sign as the maker: the pinned key refuses its list.
        assertTrue(check().startsWith("Update check refused: the update list wasn't signed by Robin's key."));

        // The publisher signs the list with a key this test holds and hands the service the signature.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // A fresh 256-bit EC key pair exists only in this test, so nothing but the code below can
        // sign with it.
        ec.initialize(256);
        KeyPair keys = ec.generateKeyPair();
        hand(LauncherUpdates.ROOT, signed(keys, LauncherUpdates.ROOT));
        // Swaps the pinned key for the test key's X.509 encoding; the finally block restores
        // PUBLIC_KEY so later tests see the pinned key again.
        LauncherUpdates.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        try {
            // With a valid signature under the accepted key, the check reports the update.
            assertTrue(check().startsWith("Update 1.1 is available."));
            // Allowing package installs lets the install go as far as downloading and checking the
            // package.
            shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
            installStopsAtTheSigner();

            // With the primary root's list refused, the release comes from the fallback root, and the
            // list saved from there installs the same way.
            hand(LauncherUpdates.ROOT, "AAAA");
            // A valid signature is stored for the fallback root, while the primary root now holds
            // text that is not a valid signature over its list.
            hand(LauncherUpdates.FALLBACK_ROOT, signed(keys, LauncherUpdates.FALLBACK_ROOT));
            assertTrue(check().startsWith("Update 1.1 is available."));
            // The saved release refers to the fallback root, proving the update came from there.
            assertTrue(LauncherUpdates.prefs(c).getString("release", "").contains(LauncherUpdates.FALLBACK_ROOT));
            // Clearing self_last means the "rejected" found next can only come from the second
            // install attempt.
            LauncherUpdates.prefs(c).edit().remove("self_last").commit();
            installStopsAtTheSigner();
        } finally {
            LauncherUpdates.publicKey = LauncherUpdates.PUBLIC_KEY;
        }
    }

    @Test public void mealsInboxIsCarriedOnResumeAndServed() throws Exception {
        // Not signed in to the inbox host yet: nothing is carried.
        assertEquals(InboxCarry.SIGNED_OUT, InboxCarry.carry(c));
        // A POST to the login endpoint returns a session cookie, which is copied into the WebView
        // CookieManager for ORIGIN.
        HttpURLConnection login = (HttpURLConnection) new URL(InboxCarry.ORIGIN + "/meals-inbox/v1/login").openConnection();
        login.setRequestMethod("POST");
        assertEquals(200, login.getResponseCode());
        CookieManager.getInstance().setCookie(InboxCarry.ORIGIN, login.getHeaderField("Set-Cookie"));

        InboxCarry.last = 0;
        // Launching the dashboard triggers the carry; InboxCarry.last is zeroed just before.
        Start.launch();
        // Waits on an empty task submitted to WORKER; if WORKER runs its tasks in order,
        // everything the launch queued there has finished.
        InboxCarry.WORKER.submit(() -> { }).get();
        // Descriptor streams are left open: closing one needs java.io opened to Robolectric on Java 17.
        String provider = "content://com.example.frontpage.mealstheme/inbox/";
        // The envelope's payload is Base64 JSON; its first item's record names the photo to fetch.
        JSONObject envelope = new JSONObject(new String(c.getContentResolver()
                .openInputStream(Uri.parse(provider + "envelope")).readAllBytes(), StandardCharsets.UTF_8));
        String photo = new JSONObject(new String(Base64.getDecoder().decode(envelope.getString("payload")),
                StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0).getJSONObject("record").getString("photo");
        byte[] jpeg = c.getContentResolver().openInputStream(Uri.parse(provider + "photo/" + photo)).readAllBytes();
        // Photos are stored by name, and the name is the hex SHA-256 of the photo's bytes, so this
        // checks the bytes arrived intact.
        assertEquals(photo, InboxCarry.hex(InboxCarry.sha256(jpeg)));
    }
}
