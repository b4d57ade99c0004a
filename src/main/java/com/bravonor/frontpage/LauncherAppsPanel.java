/*
 * Builds the launcher's full-screen drawer: a row of tabs over a content frame whose Apps page
 * holds a search field, a grid of first-letter groups, a sheet for one opened group, and a
 * filtered result list. The installed-app list is read for every user profile on the `d.inflater`
 * executor and handed back through `d.watcher`. It is applied only if the activity is alive and
 * `d.drawer` is still the root that started the load. `select` swaps freshly built Settings or
 * Themes pages into the same frame and records them in `d.drawerPage` and `d.drawerTab`. Shared
 * helpers turn the current theme into a `Look` and build the drawables and labels every page uses;
 * `Backdrop` paints a centre-cropped bitmap.
 */
package com.bravonor.frontpage;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** All-app drawer and native settings surface. */
final class LauncherAppsPanel {
    /**
     * Package whose launch intent `openPlayStore` asks the package manager for.
     */
    static final String PLAY_STORE = "com.android.vending";

    /**
     * Pairs a launcher activity with its label, read once at construction; sorting, grouping,
     * filtering and every row or tile read this stored label.
     */
    static final class Entry {
        final LauncherActivityInfo info;
        final String label;

        Entry(LauncherActivityInfo info) {
            this.info = info;
            label = info.getLabel().toString();
        }
    }

    /**
     * One run of entries whose `key` starts with the same character; `groups` sets both `from` and
     * `to` to that character, and `name` reports `from`.
     */
    static final class Group {
        String from;
        String to;
        final List<Entry> apps = new ArrayList<>();

        String name() {
            return from;
        }
    }

    /**
     * Colours resolved once per drawer by `look`: `glass` marks the two named glass themes, `body`
     * feeds the shaded gradients, `trim` colours strokes and titles, and `ink` is the same text
     * colour for every theme.
     */
    static final class Look {
        final boolean glass;
        final int body;
        final int trim;
        final int ink;

        Look(boolean glass, int body, int trim) {
            this.glass = glass;
            this.body = body;
            this.trim = trim;
            ink = 0xfffff1d8;
        }
    }

    /**
     * Order must match the `APPS`, `SETTINGS` and `THEMES` indexes, because tab buttons are tagged
     * "drawer-tab-" plus their index and `mark` and `select` find them by that index.
     */
    static final String[] TABS = {"Apps", "Settings", "Themes"};
    static final int APPS = 0, SETTINGS = 1, THEMES = 2;

    /**
     * The lists, adapter and the `show`/`all` lambdas live only in this method's closures, so the
     * returned root owns all Apps-page state; the async load applies only while `d.drawer` is this
     * root.
     */
    static View create(FullscreenDashboard d) {
        Look look = look(d);
        LinearLayout root = new LinearLayout(d);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setPadding(d.dp(18), d.dp(24), d.dp(18), d.dp(16));
        root.setBackground(ElkBackdrop.still(d));
        root.setTag("drawer-themed");
        root.setFitsSystemWindows(true);
        LinearLayout tabs = new LinearLayout(d);
        tabs.setTag("drawer-tabs");
        for (int tab = 0; tab < TABS.length; tab++) {
            // Copied into an effectively final local so each tab's lambda keeps its own index
            // instead of the loop variable.
            int current = tab;
            Button b = button(d, TABS[tab], () -> d.showDrawerTab(current));
            b.setTag("drawer-tab-" + tab);
            b.setTextSize(16);
            b.setTextColor(look.ink);
            b.setAllCaps(false);
            b.setBackground(plate(d, look, 14, true));
            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(0, d.dp(52), 1);
            // Only tabs after the first get a start margin, giving 8dp gaps between tabs and none
            // before the first.
            if (tab > 0) {
                tabParams.setMarginStart(d.dp(8));
            }
            tabs.addView(b, tabParams);
        }
        root.addView(tabs, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabs.setPadding(d.dp(12), 0, d.dp(12), 0);

        // The apps column stays in this frame permanently; `select` hides it and adds a Settings
        // or Themes page on top.
        FrameLayout content = new FrameLayout(d);
        content.setTag("drawer-content");
        content.setPadding(d.dp(12), 0, d.dp(12), 0);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        contentParams.topMargin = d.dp(12);
        root.addView(content, contentParams);

        LinearLayout appsColumn = new LinearLayout(d);
        appsColumn.setOrientation(LinearLayout.VERTICAL);
        appsColumn.setTag("drawer-apps");
        content.addView(appsColumn, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        EditText search = new EditText(d);
        search.setTag("app-search");
        search.setSingleLine(true);
        search.setTextColor(look.ink);
        search.setHintTextColor(0xcce8dcc4);
        search.setHint("🔍  Search all apps");
        search.setTextSize(19);
        search.setContentDescription("Search installed apps");
        search.setBackground(null);
        // The 52dp end padding keeps typed text clear of the 48dp clear button laid over the end
        // of the same frame.
        search.setPaddingRelative(d.dp(18), 0, d.dp(52), 0);
        // Setting empty text fires the `TextWatcher`, so `apply` runs and hides this button and
        // the result list again.
        final Button clear = button(d, "×", () -> {
            search.setText("");
            search.requestFocus();
        });
        clear.setTag("app-search-clear");
        clear.setTextSize(22);
        clear.setTextColor(look.ink);
        clear.setBackground(null);
        clear.setContentDescription("Clear search");
        clear.setVisibility(View.GONE);
        FrameLayout searchBar = new FrameLayout(d);
        searchBar.setTag("app-search-bar");
        searchBar.setBackground(plate(d, look, 18, true));
        searchBar.addView(search, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        searchBar.addView(clear, new FrameLayout.LayoutParams(
            d.dp(48), d.dp(48), Gravity.CENTER_VERTICAL | Gravity.END));
        appsColumn.addView(searchBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, d.dp(60)));

        // The result list is shown only while the search field holds text.
        ListView list = new ListView(d);
        list.setTag("app-list");
        list.setDivider(null);
        list.setDividerHeight(d.dp(8));
        list.setVisibility(View.GONE);
        // Stacks three children in one frame (result list, letter grid, opened group); `apply`,
        // `show` and `all` keep at most one of them visible.
        FrameLayout browser = new FrameLayout(d);
        LinearLayout.LayoutParams browserParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        browserParams.topMargin = d.dp(12);
        appsColumn.addView(browser, browserParams);
        browser.addView(list, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView groupScroll = new ScrollView(d);
        groupScroll.setTag("drawer-groups");
        browser.addView(groupScroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ScrollView groups = groupScroll;

        LinearLayout groupPanel = new LinearLayout(d);
        groupPanel.setOrientation(LinearLayout.VERTICAL);
        groupPanel.setTag("drawer-group-open");
        groupPanel.setVisibility(View.GONE);
        browser.addView(groupPanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LinearLayout panel = groupPanel;

        LauncherApps apps =
                (LauncherApps) d.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        List<Entry> entries = new ArrayList<>();
        List<Entry> shown = new ArrayList<>();
        // Screen width in dp drives both grids: 412dp gives 412/150 = 2, raised to the minimum of
        // 3 letter columns and 3 group columns; 900dp gives 6 and 6.
        int dp = (int) (d.getResources().getDisplayMetrics().widthPixels
            / d.getResources().getDisplayMetrics().density);
        final int columns = Math.max(3, dp / 150);
        final int groupColumns = dp >= 600 ? 6 : 3;
        // Reads `shown`, which `apply` refills before calling `notifyDataSetChanged`; `getView`
        // builds a new row on every call and ignores the recycled `row`.
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() {
                return shown.size();
            }

            @Override public Object getItem(int i) {
                return shown.get(i);
            }

            @Override public long getItemId(int i) {
                return i;
            }

            @Override public View getView(int i, View row, ViewGroup parent) {
                Entry e = shown.get(i);
                LinearLayout holder = new LinearLayout(d);
                holder.setGravity(Gravity.CENTER_VERTICAL);
                holder.setPadding(d.dp(12), d.dp(8), d.dp(12), d.dp(8));
                holder.setBackground(plate(d, look, 16, false));
                holder.addView(icon(d, look, e, 46));
                TextView name = ink(d, look, clean(e), 18, true);
                name.setPadding(d.dp(14), 0, 0, 0);
                holder.addView(name);
                holder.setContentDescription(clean(e));
                return holder;
            }
        };
        list.setAdapter(adapter);
        // One-element arrays let `show` and `all` reach each other from inside lambdas: the group
        // sheet's back button runs `all[0]` and each letter tile runs `show[0]`.
        final Consumer<Group>[] show = new Consumer[1];
        Runnable[] all = new Runnable[1];
        final int perRow = groupColumns;
        // Rebuilds the group sheet from scratch for group `g`, then hides the letter grid; the
        // sheet stays in `panel` after it is hidden, which `apply` relies on.
        show[0] = g -> {
            panel.removeAllViews();
            LinearLayout top = new LinearLayout(d);
            top.setGravity(Gravity.CENTER_VERTICAL);
            Button back = button(d, "‹  All letters", () -> all[0].run());
            back.setTag("group-back");
            back.setTextSize(17);
            back.setAllCaps(false);
            back.setTextColor(look.ink);
            back.setBackground(plate(d, look, 14, true));
            top.addView(back, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, d.dp(52)));
            TextView title = ink(d, look, g.name(), 24, true);
            title.setTextColor(look.trim);
            title.setPadding(d.dp(16), 0, 0, 0);
            top.addView(title);
            panel.addView(top, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView sheetScroll = new ScrollView(d);
            GridLayout sheet = new GridLayout(d);
            sheet.setTag("group-grid");
            sheet.setColumnCount(perRow);
            sheetScroll.addView(sheet);
            LinearLayout.LayoutParams sheetParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            sheetParams.topMargin = d.dp(12);
            panel.addView(sheetScroll, sheetParams);
            // Width per tile is the screen width less 64dp, split across `perRow` columns; for
            // example, 1080px with `dp(64)` = 168px and 3 columns gives (1080 − 168) / 3 = 304px.
            int width = (d.getResources().getDisplayMetrics().widthPixels
                    - d.dp(64)) / perRow;
            for (Entry e : g.apps) {
                LinearLayout holder = new LinearLayout(d);
                holder.setOrientation(LinearLayout.VERTICAL);
                holder.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.setTag("app-tile");
                holder.setPadding(d.dp(4), d.dp(10), d.dp(4), d.dp(10));
                holder.setContentDescription(clean(e));
                View art = icon(d, look, e, 58);
                holder.addView(art);
                TextView name = ink(d, look, clean(e), 13, true);
                name.setGravity(Gravity.CENTER);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(0, d.dp(6), 0, 0);
                holder.addView(name);
                // Launching through `open` closes the drawer only when the start succeeds.
                holder.setOnClickListener(x -> open(d, apps, e));
                GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                        new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                sheet.addView(holder, cell);
            }
            groups.setVisibility(View.GONE);
            panel.setVisibility(View.VISIBLE);
            panel.setContentDescription(g.name());
        };
        // Rebuilds the letter grid from the full `entries` list, ignoring any search text, and
        // leaves the group sheet hidden.
        all[0] = () -> {
            groups.removeAllViews();
            GridLayout tiles = new GridLayout(d);
            tiles.setTag("group-buttons");
            tiles.setColumnCount(columns);
            groups.addView(tiles);
            int width = (d.getResources().getDisplayMetrics().widthPixels
                    - d.dp(64)) / columns;
            List<Group> grouped = groups(entries);
            for (int i = 0; i < grouped.size(); i++) {
                Group g = grouped.get(i);
                LinearLayout holder = new LinearLayout(d);
                holder.setOrientation(LinearLayout.VERTICAL);
                holder.setGravity(Gravity.CENTER);
                holder.setTag("group-" + i);
                holder.setClickable(true);
                holder.setBackground(oval(d, look));
                holder.setContentDescription(g.name() + ", " + g.apps.size() + " apps");
                // Names produced by `groups` are one character, so they get size 28; longer names
                // drop to 22 above three characters and to 19 above five.
                int label = g.name().length() > 5 ? 19
                        : g.name().length() > 3 ? 22 : 28;
                TextView letter = ink(d, look, g.name(), label, true);
                letter.setSingleLine(true);
                letter.setTextColor(look.trim);
                letter.setGravity(Gravity.CENTER);
                holder.addView(letter);
                TextView count = ink(d, look, g.apps.size()
                        + (g.apps.size() == 1 ? " app" : " apps"), 13, false);
                count.setGravity(Gravity.CENTER);
                // The app-count label is added hidden; the glass branch below still sizes and
                // styles it.
                count.setVisibility(View.GONE);
                holder.addView(count);
                // Glass looks give the count a theme plaque; the "packers" branch shrinks the
                // letter to 80%. `getTextSize` returns pixels, so dividing by `scaledDensity`
                // converts back to sp before scaling: 28sp at `scaledDensity` 3 is 84px, then 28 ×
                // 0.8 = 22.4sp.
                if (look.glass) {
                    boolean packers =
                            "packers".equals(ThemeSelection.get(d));
                    count.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    count.setBackgroundResource(ThemeSpheres.plaque(
                            ThemeSelection.get(d)));
                    if (packers) {
                        holder.setPadding(0, d.dp(6), 0, 0);
                        letter.setTextSize(
                                letter.getTextSize() /
                                        d.getResources().getDisplayMetrics()
                                                .scaledDensity * .80f);
                        count.setTextSize(11);
                        count.setBackgroundResource(
                                R.drawable.label_plaque_packers_small);
                    } else {
                        holder.setPadding(0, 0, 0, 0);
                        letter.setShadowLayer(d.dp(2), 0, d.dp(1), 0xaa000000);
                    }
                }
                holder.setOnClickListener(x -> show[0].accept(g));
                // The 5dp margins on each side restore the 10dp removed from the width. Glass
                // tiles are square, or the width divided by the fixed ratio for "packers". Other
                // tiles are 1.22 × width, capped at 150dp: with 304px and `dp(10)` = 26, the width
                // is 278px and the height is round(339.16) = 339px, under a 394px cap.
                GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                        new ViewGroup.LayoutParams(width - d.dp(10),
                                look.glass ? Math.round((width - d.dp(10)) /
                                    ("packers".equals(ThemeSelection.get(d))
                                        ? 1.4634147f : 1f)) :
                                Math.min(d.dp(150), Math.round((width - d.dp(10)) * 1.22f))));
                cell.setMargins(d.dp(5), d.dp(5), d.dp(5), d.dp(5));
                tiles.addView(holder, cell);
            }
            panel.setVisibility(View.GONE);
            groups.setVisibility(View.VISIBLE);
        };

        // Refilters `shown` from the current text, then picks the visible view. While searching,
        // only the list shows. With no text, an empty `panel` means no group was ever opened, so
        // the grid is built. Otherwise the grid shows unless the panel is still visible. Because
        // searching sets the panel to GONE, ending a search returns to the letter grid.
        Runnable apply = () -> {
            shown.clear();
            shown.addAll(filter(entries, search.getText().toString()));
            adapter.notifyDataSetChanged();
            // Tests the raw length while `filter` trims, so text of only spaces shows the list
            // with every entry, since the empty needle matches all labels.
            boolean filtering = search.length() > 0;
            clear.setVisibility(filtering ? View.VISIBLE : View.GONE);
            list.setVisibility(filtering ? View.VISIBLE : View.GONE);
            if (filtering) {
                groups.setVisibility(View.GONE);
                panel.setVisibility(View.GONE);
            } else if (panel.getChildCount() == 0) {
                all[0].run();
            } else {
                groups.setVisibility(panel.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Every text change reruns `apply` over the whole entry list.
                apply.run();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // `pos` indexes `shown`, the same list the adapter renders.
        list.setOnItemClickListener((p, v, pos, id) -> open(d, apps, shown.get(pos)));
        // Runs on the `d.inflater` executor. Each profile is read inside its own try, so a
        // `RuntimeException` from one profile skips only that profile. The outer catch covers
        // failures in `UserManager` or the sort and posts whatever was collected, possibly
        // nothing. Entries are sorted by lower-cased label in `Locale.ROOT`.
        d.inflater.execute(() -> {
            List<Entry> loaded = new ArrayList<>();
            try {
                UserManager profiles = d.getSystemService(UserManager.class);
                for (UserHandle profile : profiles.getUserProfiles()) {
                    try {
                        List<LauncherActivityInfo> activities =
                                apps.getActivityList(null, profile);
                        for (LauncherActivityInfo activity : activities) {
                            loaded.add(new Entry(activity));
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                loaded.sort(Comparator.comparing(x -> x.label.toLowerCase(Locale.ROOT)));
            } catch (RuntimeException ignored) {
            }
            // Posted back through `d.watcher`. It is skipped once the activity is destroyed or
            // `d.drawer` has been replaced since `create`. `all` builds the grid first, then
            // `apply` accounts for any text typed while loading.
            d.watcher.post(() -> {
                if (!d.isDestroyed() && d.drawer == root) {
                    entries.addAll(loaded);
                    all[0].run();
                    apply.run();
                }
            });
        });
        // Tab buttons already exist under `root`, so the initial Apps highlight can be set before
        // the root is returned.
        mark(root, APPS);
        ThemeSurface.apply(d, root);
        return root;
    }

    /**
     * Expects every "drawer-tab-i" button to be under `root`. The selected tab becomes selected,
     * opaque and bold; the rest are set to 0.62 alpha and normal weight.
     */
    static void mark(View root, int selected) {
        for (int i = 0; i < TABS.length; i++) {
            TextView t = root.findViewWithTag("drawer-tab-" + i);
            t.setSelected(i == selected);
            t.setAlpha(i == selected ? 1.0f : 0.62f);
            t.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Builds a new Settings page on every call, a vertical column of action buttons and a closing
     * note; each button only runs its action.
     */
    static View settings(FullscreenDashboard d) {
        ScrollView scroll = new ScrollView(d);
        scroll.setTag("drawer-settings");
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(d);
        col.setOrientation(LinearLayout.VERTICAL);
        // Here -1 is `MATCH_PARENT` and -2 is `WRAP_CONTENT`, as in the following rows.
        scroll.addView(col,
            new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(button(d, "Launcher updates",
                () -> LauncherUpdates.show(d)),
                new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Page options / theme", d::pageOptions),
                new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "System settings",
                () -> launch(d, new Intent(Settings.ACTION_SETTINGS))),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Play Store", () -> openPlayStore(d)),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Change home app", d::restoreHome),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Use Maple Home as default", () ->
                GlassSurface.dialog(new AlertDialog.Builder(d)
                .setTitle("Choose your home app")
                .setMessage("Android will ask whether to use Maple Home "
                        + "instead of Smart Launcher. You can restore your "
                        + "previous launcher using Change home app. The lock "
                        + "screen and other apps stay under Android control.")
                .setPositiveButton("Choose home app",
                        (dialog, which) -> d.chooseHome())
                .setNegativeButton("Cancel", null).show())),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Phone",
            () -> launch(d, new Intent(Intent.ACTION_DIAL))),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Messages", () -> launch(d,
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING))),
            new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Web search", () -> {
            // Reuses whatever is typed in the drawer's search field as the web query; if there is
            // no drawer or no field, the query is an empty string.
            EditText searchBox = d.drawer == null ? null
                    : (EditText) d.drawer.findViewWithTag("app-search");
            String query = searchBox == null ? "" : searchBox.getText().toString();
            launch(d, new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, query));
        }), new LinearLayout.LayoutParams(-1, -2));
        col.addView(button(d, "Back to pages", d::closeDrawer),
            new LinearLayout.LayoutParams(-1, -2));
        TextView note = new TextView(d);
        note.setText("Notifications: swipe down from the very top. Android edge gestures remain available.");
        note.setTextColor(0xffc7cbd2);
        note.setTextSize(13);
        col.addView(note);
        return scroll;
    }

    /**
     * Wraps the theme choices that `UnifiedPages.themeOptions` adds to the column in a scroll view
     * that fills the viewport.
     */
    static View themes(FullscreenDashboard d) {
        ScrollView scroll = new ScrollView(d);
        scroll.setTag("drawer-themes");
        scroll.setFillViewport(true);
        LinearLayout column = new LinearLayout(d);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        UnifiedPages.themeOptions(d, column);
        return scroll;
    }

    /**
     * Needs `d.drawer` set to a root from `create`. The previous Settings or Themes page is
     * removed and discarded, and Settings or Themes are built anew each time, so nothing on them
     * persists across tab switches. Choosing Apps only removes the page and shows the apps column.
     * Theme styling is reapplied to the whole drawer after a page is added; the glass surface goes
     * on the Settings page only.
     */
    static void select(FullscreenDashboard d, int index) {
        ViewGroup content = (ViewGroup) d.drawer.findViewWithTag("drawer-content");
        if (d.drawerPage != null) {
            content.removeView(d.drawerPage);
            d.drawerPage = null;
        }
        content.findViewWithTag("drawer-apps").setVisibility(
            index == APPS ? View.VISIBLE : View.GONE);
        if (index == SETTINGS) {
            d.drawerPage = settings(d);
        } else if (index == THEMES) {
            d.drawerPage = themes(d);
        }
        if (d.drawerPage != null) {
            content.addView(d.drawerPage,
                new FrameLayout.LayoutParams(-1, -1));
            ThemeSurface.apply(d, d.drawer);
            if (index == SETTINGS) {
                GlassSurface.apply(d, d.drawerPage);
            }
        }
        d.drawerTab = index;
        mark(d.drawer, index);
    }

    /**
     * Takes one of three paths. When `GlassLook` is on it returns a keyed drawable, `BLUE` for
     * tabs and `STEEL` otherwise. A glass `Look` gets a fixed dark gradient. Any other look shades
     * `body`, keeps only the RGB bits and forces alpha to 0xee at the top and 0xf2 at the bottom,
     * whatever alpha `shade` returned.
     */
    static Drawable plate(FullscreenDashboard d, Look look, float radius, boolean tab) {
        if (GlassLook.on(d)) {
            return GlassLook.key(d, tab ? Glass.BLUE : Glass.STEEL, radius);
        }
        GradientDrawable base;
        if (look.glass) {
            base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{tab ? 0xf22a2c31 : 0xe6202226, 0xf2030304});
        } else {
            base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{(0xffffff & RemotePage.shade(look.body, tab ? .95f : .70f)) | 0xee000000,
                    (0xffffff & RemotePage.shade(look.body, .32f)) | 0xf2000000});
        }
        base.setCornerRadius(d.dp(radius));
        // The stroke is never thinner than 2px, even where 1.5dp rounds lower.
        base.setStroke(Math.max(2, d.dp(1.5f)), look.trim);
        return new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), base, null);
    }

    /**
     * Glass looks use the theme's square drawable, but the white oval mask still keeps the touch
     * ripple round on every path that reaches it.
     */
    static Drawable oval(FullscreenDashboard d, Look look) {
        if (GlassLook.on(d)) return GlassLook.key(d, Glass.BLUE, 22);
        Drawable base;
        if (look.glass) {
            base = d.getDrawable(ThemeSpheres.square(
                    ThemeSelection.get(d)));
        } else {
            GradientDrawable flat = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{(0xffffff & RemotePage.shade(look.body, .95f)) | 0xee000000,
                    (0xffffff & RemotePage.shade(look.body, .32f)) | 0xf2000000});
            flat.setShape(GradientDrawable.OVAL);
            flat.setStroke(Math.max(2, d.dp(2)), look.trim);
            base = flat;
        }
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), base, mask);
    }

    /**
     * A themed icon found by package and label is returned bare at `dp`×`dp` and tagged
     * "themed-icon". Otherwise the system's badged icon, which marks apps from other profiles,
     * sits inside a plate padded by 18% of `dp` (46dp gives an 8.28dp inset). If loading it
     * throws, the plate is shown empty.
     */
    static View icon(FullscreenDashboard d, Look look, Entry e, int dp) {
        Drawable themed = ThemeIcons.icon(d, e.info.getComponentName().getPackageName(),
                e.label);
        ImageView image = new ImageView(d);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (themed != null) {
            image.setImageDrawable(themed);
            image.setTag("themed-icon");
            image.setLayoutParams(new LinearLayout.LayoutParams(d.dp(dp),
                d.dp(dp)));
            return image;
        }
        try {
            image.setImageDrawable(e.info.getBadgedIcon(
                d.getResources().getDisplayMetrics().densityDpi));
        } catch (RuntimeException ignored) {
        }
        FrameLayout frame = new FrameLayout(d);
        frame.setBackground(plate(d, look, dp * .28f, false));
        frame.setTag("stock-icon");
        int inset = d.dp(dp * .18f);
        frame.setPadding(inset, inset, inset, inset);
        frame.addView(image, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setLayoutParams(new LinearLayout.LayoutParams(d.dp(dp), d.dp(dp)));
        return frame;
    }

    /**
     * Every drawer label shares the look's ink colour and the same dark drop shadow so it reads
     * over the backdrop; `sp` is a scaled text size.
     */
    static TextView ink(FullscreenDashboard d, Look look, String text, float sp, boolean bold) {
        TextView t = new TextView(d);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(look.ink);
        t.setShadowLayer(d.dp(4), 0, d.dp(1), 0xe6000000);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Only "brewers" and "packers" count as glass. The palette comes from the theme name plus the
     * stored header image; glass themes replace `palette[1]` with a fixed trim.
     */
    static Look look(FullscreenDashboard d) {
        String tone = ThemeSelection.get(d);
        boolean glass = "brewers".equals(tone) || "packers".equals(tone);
        int[] palette = RemotePage.palette(tone,
            ThemeStore.load(d).image("header"));
        return new Look(glass, palette[0], glass ? 0xffd6b048 : palette[1]);
    }

    /**
     * Sorts a copy by `key`, which differs from the load order by lower-cased label, then starts a
     * new group whenever the first key character changes. Because `key` never returns an empty
     * string, `substring(0, 1)` cannot fail.
     */
    static List<Group> groups(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> key(a).compareTo(key(b)));
        List<Group> result = new ArrayList<>();
        Group current = null;
        for (Entry e : sorted) {
            String k = key(e).substring(0, 1);
            if (current == null || !current.from.equals(k)) {
                current = new Group();
                current.from = k;
                current.to = k;
                result.add(current);
            }
            current.apps.add(e);
        }
        return result;
    }

    /**
     * Upper-cases, then strips everything outside A–Z and 0–9, and prefixes "A" when the result is
     * empty or starts with a digit. "2048" becomes "A2048" and files under A; "Été" becomes "ÉTÉ",
     * loses both É and leaves "T".
     */
    static String key(Entry e) {
        String normalized = e.label.toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
        return normalized.isEmpty() || normalized.charAt(0) < 'A'
            || normalized.charAt(0) > 'Z' ? "A" + normalized : normalized;
    }

    /**
     * Single point where display text comes from an entry; rows, tiles and content descriptions
     * all call it.
     */
    static String clean(Entry e) {
        return e.label;
    }

    /**
     * Case-insensitive substring match on the label with a trimmed query; an empty needle keeps
     * every entry, and matches keep the input order.
     */
    static List<Entry> filter(List<Entry> entries, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries) {
            if (e.label.toLowerCase(Locale.ROOT).contains(needle)) result.add(e);
        }
        return result;
    }

    /**
     * Default text size 12 with a 48dp minimum height; `create` overrides size, colour and
     * background for tabs.
     */
    static Button button(FullscreenDashboard d, String label, Runnable action) {
        Button b = new Button(d);
        b.setText(label);
        b.setTextSize(12);
        b.setMinHeight(d.dp(48));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Starts the activity in the entry's own user profile. On success the drawer closes; any
     * `RuntimeException` shows a toast and leaves the drawer open.
     */
    static void open(FullscreenDashboard d, LauncherApps apps, Entry e) {
        try {
            apps.startMainActivity(e.info.getComponentName(), e.info.getUser(),
                null, null);
            d.closeDrawer();
        } catch (RuntimeException ignored) {
            Toast.makeText(d, "App unavailable or profile paused. Retry after enabling it.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null intent means the package manager found no launchable activity for that package, so a
     * toast is shown. `NEW_TASK` is added because `c` may be any `Context`.
     */
    static void openPlayStore(Context c) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(PLAY_STORE);
        if (i == null) {
            Toast.makeText(c, "No available app for this action.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        launch(c, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Catches only `ActivityNotFoundException` and `SecurityException`; both show the same short
     * toast, and other exceptions propagate.
     */
    static void launch(Context c, Intent i) {
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException |
                SecurityException ignored) {
            Toast.makeText(c, "No available app for this action.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws a bitmap centre-cropped to fill its bounds, or a solid fallback colour when the bitmap
     * is null.
     */
    static final class Backdrop extends Drawable {
        final Bitmap bitmap;
        final int fallback;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        Backdrop(Bitmap bitmap, int fallback) {
            this.bitmap = bitmap;
            this.fallback = fallback;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect target = getBounds();
            if (bitmap == null) {
                canvas.drawColor(fallback);
                return;
            }
            // The larger ratio makes the bitmap cover both dimensions. For bounds 1080×2400 and a
            // 2000×2000 bitmap, the scale is max(0.54, 1.2) = 1.2. The crop is 900×2000, so the
            // source is (550, 0, 1450, 2000).
            float scale = Math.max(target.width() / (float) bitmap.getWidth(),
                target.height() / (float) bitmap.getHeight());
            float cropWidth = target.width() / scale;
            float cropHeight = target.height() / scale;
            Rect source = new Rect(
                (int) ((bitmap.getWidth() - cropWidth) / 2f),
                (int) ((bitmap.getHeight() - cropHeight) / 2f),
                (int) ((bitmap.getWidth() + cropWidth) / 2f),
                (int) ((bitmap.getHeight() + cropHeight) / 2f));
            canvas.drawBitmap(bitmap, source, target, paint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}

        /**
         * Reported as opaque, so the view system may skip drawing what lies behind it.
         */
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.OPAQUE;
        }
    }
}
