/*
 * Robolectric tests that launch the dashboard with Start.launch, tap the Front page, and check the
 * activities those taps start: FrontFolderActivity and its app picker, FrontConfigActivity for a
 * placed FrontWidget, FrontChromeActivity, and FrontHeaderActivity for the clock and weather
 * bubbles. Most tests go through tap, which clicks a view on page 0, takes the intent the
 * dashboard started, checks its class, and builds that activity from the intent. Apps become
 * visible through app, which calls LauncherStartTest.installApp and adds a MAIN/LAUNCHER filter.
 * Saved folder contents are read back with FrontApps.selected for the dashboard id and a slot
 * number.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The Front page's activities: folders, the picker, options, Chrome and the header bubbles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FrontActivitiesTest {
    /**
     * Application context used by every test to reach the package manager, the widget manager and
     * FrontApps' saved lists.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    /** Taps a Front page view and starts the activity it asks for. */
    private static <T extends Activity> T tap(FullscreenDashboard d, int view, Class<T> type) {
        // Only pages[0] is searched, so the dashboard must still be on the Front page; a fresh
        // launch is, as launcherIconOpensTheFrontPage asserts.
        d.pager.pages[0].findViewById(view).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap sees only its own
        // start. If the click started nothing, next is null and the following line throws instead
        // of failing an assertion.
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its views exist by the
        // time the caller searches them.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Returns null when the activity started nothing, which badWidgetOrSlotClosesTheFolder
     * asserts.
     */
    private static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    private static View find(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a label that appears twice fails with the label as the
        // message instead of clicking an arbitrary view.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Installs a launcher app that FrontApps lists. */
    private String app(String pkg, String label) throws Exception {
        LauncherStartTest.installApp(pkg, label);
        // Matches the ".Main" activity name that installApp registers, so the filter and the
        // LauncherApps entry name the same component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(main, filter);
        // The flattened "package/class" form is what the tests later compare launched components
        // and saved choices against.
        return main.flattenToString();
    }

    @Test public void folderSphereOpensFolderAndLaunchesApp() throws Exception {
        String claude = app("com.example.claude", "Claude");
        FrontFolderActivity folder = tap(Start.launch(), R.id.front_ai, FrontFolderActivity.class);
        // The first-run preset put Claude in the AI folder.
        View cell = ((ViewGroup) folder.getWindow().getDecorView().findViewWithTag("folder-grid")).getChildAt(0);
        // The cell's content description carries the app label, so this confirms which app sits in
        // the folder's first cell.
        assertEquals("Claude", cell.getContentDescription());
        cell.performClick();
        // Clicking the cell launches exactly the component that app returned.
        assertEquals(claude, started(folder).getComponent().flattenToString());
        // Launching an app also finishes the folder activity.
        assertTrue(folder.isFinishing());
    }

    @Test public void pickerSavesFolderApps() throws Exception {
        String notes = app("com.example.notes", "Field Notes");
        FrontFolderActivity folder = tap(Start.launch(), R.id.front_markets, FrontFolderActivity.class);
        AlertDialog picker = openPicker(folder);
        // Field Notes is the only installed app here, so list item 0 is it.
        shadowOf(first(picker.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // The markets folder's list is stored under slot 1, read back after Start.settle.
        assertEquals(List.of(notes), FrontApps.selected(c, FullscreenDashboard.DASHBOARD_ID, 1));
        // The folder is rebuilt with the saved app.
        assertTrue(Start.texts(folder.getWindow().getDecorView()).contains("Markets | Field Notes"));
    }

    @Test public void pickerStopsAt48AppsPerFolder() throws Exception {
        // Installs 49 apps, one more than the folder limit, so only the last click can go over it.
        for (int i = 0; i < 49; i++) app("com.example.a" + i, "App " + i);
        FrontFolderActivity folder = tap(Start.launch(), R.id.front_docs, FrontFolderActivity.class);
        AlertDialog picker = openPicker(folder);
        ListView list = first(picker.getWindow().getDecorView(), ListView.class);
        // Clicks every item in order: the first 48 are accepted and the 49th produces the toast.
        for (int i = 0; i < 49; i++) shadowOf(list).performItemClick(i);
        assertEquals("Up to 48 apps per folder", ShadowToast.getTextOfLatestToast());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // The refused 49th click is not saved, so slot 2, the docs folder, holds exactly 48.
        assertEquals(48, FrontApps.selected(c, FullscreenDashboard.DASHBOARD_ID, 2).size());
    }

    @Test public void configSaveRedrawsWidgetsAndReturnsOk() {
        AppWidgetManager manager = c.getSystemService(AppWidgetManager.class);
        // createWidget returns the new widget id, which the result intent must echo later.
        int placed = shadowOf(manager).createWidget(FrontWidget.class, R.layout.front_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(c, FrontWidget.class);
        // Without provider info for the id, the options screen could not tie the widget to
        // FrontWidget.
        shadowOf(manager).putWidgetInfo(placed, info);
        // Forces every update to inflate a new view object, so the identity check at the end can
        // tell whether a redraw happened.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        FullscreenDashboard d = Start.launch();
        // Opens the app drawer, switches to tab 1 and picks the page options entry, which starts
        // FrontConfigActivity.
        d.pager.openApps.run();
        d.showDrawerTab(1);
        find(d, "Page options / theme").performClick();
        Activity config = Robolectric.buildActivity(FrontConfigActivity.class,
                shadowOf(d).getNextStartedActivity()).setup().get();
        // Keeps the widget's current view so the redraw can be detected by comparing object
        // identity after saving.
        View before = shadowOf(manager).getViewFor(placed);
        find(config, "Save and finish").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result carries the placed widget's id; the 0 default would only show up if the extra
        // were missing.
        assertEquals(placed, shadowOf(config).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The placed widget was drawn anew.
        assertTrue(before != shadowOf(manager).getViewFor(placed));
    }

    @Test public void googleSphereOpensChromeOrSaysItIsMissing() {
        FullscreenDashboard d = Start.launch();
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. No browser is installed, so FrontChromeActivity shows its
        // "not available" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(d, R.id.front_google, FrontChromeActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chrome is not available"));
        // With checks off, the start goes through unresolved, so the intent itself can be
        // inspected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent opened = started(tap(d, R.id.front_google, FrontChromeActivity.class));
        // The intent opens the search home page and is aimed at one browser package instead of any
        // handler.
        assertEquals("https://www.google.com/", opened.getDataString());
        assertEquals("com.android.chrome", opened.getPackage());
    }

    @Test public void clockOpensAlarmsAndWeatherOpensChosenApp() throws Exception {
        String weather = app("com.example.weather", "Sky Watch");
        FullscreenDashboard d = Start.launch();
        Activity clock = tap(d, R.id.front_clock_bubble, FrontHeaderActivity.class);
        // The clock bubble forwards to the system alarms screen.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started(clock).getAction());
        // No weather app chosen yet: the tap shows the chooser page.
        Activity page = tap(d, R.id.front_weather_bubble, FrontHeaderActivity.class);
        assertTrue(Start.texts(page.getWindow().getDecorView()).contains("Weather app: Not selected"));
        find(page, "Choose weather app").performClick();
        // Picks list item 1, which the last assert shows is the installed weather app; the choice
        // is saved, so the next tap launches it directly.
        shadowOf(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(1);
        Activity again = tap(d, R.id.front_weather_bubble, FrontHeaderActivity.class);
        assertEquals(weather, started(again).getComponent().flattenToString());
    }

    @Test public void badWidgetOrSlotClosesTheFolder() {
        // Slot 12 does not exist; widget 5 is not this launcher's.
        for (int[] extras : new int[][] {{FullscreenDashboard.DASHBOARD_ID, 12}, {5, 0}}) {
            // Each extras pair is {widget, slot}: first an unknown slot for the real dashboard id,
            // then an id the launcher did not place.
            Activity a = Robolectric.buildActivity(FrontFolderActivity.class, new Intent(c, FrontFolderActivity.class)
                    .putExtra("widget", extras[0]).putExtra("slot", extras[1])).setup().get();
            // Either bad input makes the folder finish at once and start nothing.
            assertTrue(a.isFinishing());
            assertNull(started(a));
        }
    }

    /** Opens the folder's settings menu and picks "Edit apps". */
    private static AlertDialog openPicker(FrontFolderActivity folder) {
        // The first ImageButton in the folder layout is taken to be the settings button that shows
        // the popup menu.
        first(folder.getWindow().getDecorView(), ImageButton.class).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu listener directly with item id 1 instead of clicking the popup's view.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static <V> V first(View v, Class<V> type) {
        // Depth-first search in child order that returns the root itself if it matches, or null
        // when no view of the type exists.
        if (type.isInstance(v)) return (V) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
