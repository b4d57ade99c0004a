/*
 * Shows one widget folder as a full-screen grid of app bubbles, or skips the grid when the tapped
 * slot has a direct action. onCreate reads the widget id and slot from the launching intent and
 * rejects invalid ones. It hands slot 7 to FrontChromeActivity, and for slots 8 and up it launches
 * the first selected app; only when neither path closes the activity does it set ready, so that
 * onResume builds the page through show. show combines the stored skin, the slot's selected app
 * keys and the installed app list into a header, optional figure art and a grid whose cells launch
 * their app. The header's settings button opens a PopupMenu held in settingsMenu, which onPause
 * dismisses so no popup stays attached to a paused page.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FrontFolderActivity extends Activity {
    /**
     * Text size in sp for the label under each app icon; package-visible, so other classes in the
     * package can read it.
     */
    static final float LABEL_SP = 14f;

    /**
     * Widget id from the "widget" extra, -1 when absent; onCreate finishes unless
     * FrontWidget.valid accepts it.
     */
    private int widget;
    /**
     * Slot index from the "slot" extra; show uses it to index FrontModel.LABELS and
     * FrontWidget.VIEWS, so it must pass FrontModel.validSlot first.
     */
    private int slot;
    /**
     * Set only when onCreate falls through to the folder page, so onResume never builds a page for
     * an activity that is already finishing.
     */
    private boolean ready;
    /**
     * The open settings popup or null; tracked so a second tap replaces it and onPause can dismiss
     * it.
     */
    private PopupMenu settingsMenu;

    @Override
    public void onCreate(Bundle state) {
        // Called before super.onCreate, ahead of any window or view setup in this method.
        ThemeSurface.prepare(this);
        super.onCreate(state);
        widget = getIntent().getIntExtra("widget", -1);
        slot = getIntent().getIntExtra("slot", -1);
        // Both checks run before slot is used as an array index; an invalid id or slot closes the
        // activity with nothing shown.
        if (!FrontModel.validSlot(slot) || !FrontWidget.valid(this, widget)) { finish(); return; }
        // Slot 7 is the Chrome search sphere
        if (slot == 7) { FrontChromeActivity.open(this); finish(); return; }
        // Runs before the shortcut and grid paths read FrontApps.selected for this widget.
        FrontSeed.ensure(this, widget);
        // Slots from 8 on are single-app shortcuts
        if (slot >= 8) {
            List<String> apps = FrontApps.selected(this, widget, slot);
            // Only the first selected key is launched, and success closes the activity. An empty
            // list or a launch that throws falls through to the normal page, where the settings
            // menu offers a replacement.
            if (!apps.isEmpty()) {
                try { FrontApps.launch(this, apps.get(0)); finish(); return; }
                catch (Exception ignored) { Toast.makeText(this,
                        "App unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
            }
        }
        ready = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is rebuilt from stored selections on every resume, so choices made in the
        // picker or config screens appear on return.
        if (ready) show();
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the popup from staying attached to a page that the next resume
        // replaces.
        if (settingsMenu != null) { settingsMenu.dismiss(); settingsMenu = null; }
        super.onPause();
    }

    private void show() {
        ThemeStore.Skin skin = ThemeStore.load(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(16), dp(16), dp(12));
        // Black under GlassLook, otherwise a mostly opaque dark tint; a skin "background" image
        // set just below replaces this color.
        page.setBackgroundColor(GlassLook.on(this) ? 0xff000000 : 0xc9080d17);
        Drawable background = skin.image("background") == null ? null
                : new BitmapDrawable(getResources(), skin.image("background"));
        if (background != null) page.setBackground(background);

        // Figure art is looked up only when the current theme is one of ThemeSpheres.BUNDLED. A
        // result of 0 means no art, which switches the whole page to the figure-less layout: a
        // fixed header height, glass bubbles and smaller icons.
        boolean bundledSkin = Arrays.asList(ThemeSpheres.BUNDLED)
                .contains(ThemeSelection.get(this));
        int figure = bundledSkin ? ThemeSpheres.art(this, FrontWidget.VIEWS[slot], 0) : 0;
        boolean hasFigure = figure != 0;
        // Screen width in dp, the basis for the header, column and cell sizes below.
        float widthDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;

        FrameLayout header = new FrameLayout(this);
        // With a figure, the header is a third of the content width (screen minus 32dp of side
        // padding), clamped to 64..140dp; for example, a 411dp-wide screen gives (411-32)/3 ≈
        // 126dp. Without a figure it is a fixed 56dp.
        int headerHeight = dp(hasFigure ? Math.max(64, Math.min(140, (widthDp - 32) / 3)) : 56);
        if (hasFigure && skin.image("header") != null) {
            ImageView streak = new ImageView(this);
            streak.setScaleType(ImageView.ScaleType.CENTER_CROP);
            streak.setImageBitmap(skin.image("header"));
            // The streak is at most three header heights wide and never wider than the content
            // area, centered behind the title.
            header.addView(streak, new FrameLayout.LayoutParams(
                    Math.min(dp(widthDp - 32), headerHeight * 3), -1, Gravity.CENTER));
        }
        TextView title = label(FrontModel.LABELS[slot], 22);
        title.setTag("folder-title");
        header.addView(title, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        ImageButton menu = new ImageButton(this);
        menu.setImageResource(R.drawable.front_settings);
        menu.setImageResource(R.drawable.material_settings);
        menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menu.setBackgroundColor(0); menu.setPadding(dp(5), dp(5), dp(5), dp(5));
        menu.setContentDescription(FrontModel.LABELS[slot] + " folder settings");
        // The lambda captures this button as the popup's anchor.
        menu.setOnClickListener(ignored -> openSettings(menu));
        header.addView(menu, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL));
        page.addView(header, new LinearLayout.LayoutParams(-1, headerHeight));

        ScrollView stage = new ScrollView(this);
        stage.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, dp(12), 0, 0);
        stage.addView(content);
        // Zero height with weight 1 lets the scroll area take all vertical space left under the
        // header.
        page.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        if (hasFigure) {
            ImageView art = new ImageView(this);
            art.setTag("folder-figure");
            art.setImageResource(figure);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The figure is decorative, so screen readers skip it.
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            content.addView(art, new LinearLayout.LayoutParams(dp(112), dp(112)));
        }
        // Maps each entry key to its installed entry; selected keys missing from the map are drawn
        // as placeholder cells.
        Map<String, FrontApps.Entry> installed = new HashMap<>();
        for (FrontApps.Entry app : FrontApps.available(this)) installed.put(app.key(), app);
        List<String> selected = FrontApps.selected(this, widget, slot);
        // An empty folder still gets the page and its settings button; only this description
        // announces the empty state.
        if (selected.isEmpty()) content.setContentDescription(
                "Empty folder. Use folder settings to choose apps.");
        // One column per 150dp of width, clamped to 3..6; for example, 411dp gives 2, which is
        // raised to 3, and 1000dp gives 6.
        int columns = Math.max(3, Math.min(6, (int)(widthDp / 150)));
        GridLayout grid = new GridLayout(this);
        grid.setTag("folder-grid");
        grid.setColumnCount(columns);
        grid.setUseDefaultMargins(false);
        content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // The cell side is the column's share of the content width minus 24dp, clamped to
        // 56..96dp; with 411dp and 3 columns, (379/3)-24 ≈ 102, so 96dp.
        int cell = dp(Math.max(56, Math.min(96, ((widthDp - 32) / columns) - 24)));
        Set<String> shown = new HashSet<>();
        List<String> themedOwners = new ArrayList<>();
        // Package names of the installed selected apps decide whether the icon theme covers this
        // folder; when ThemeIcons.covers returns false, no cell uses a themed icon.
        for (String key : selected) { FrontApps.Entry app = installed.get(key); if (app != null) themedOwners.add(app.component.getPackageName()); }
        boolean themedIcons = ThemeIcons.covers(this, themedOwners);
        // Counts only cells actually added, so skipped duplicates leave no gaps in the grid.
        int index = 0;
        for (String key : selected) {
            FrontApps.Entry app = installed.get(key);
            // A missing app adds only its key to shown, so each distinct unavailable key still
            // gets its own placeholder cell.
            String label = app != null ? app.label : "Unavailable app";
            // Skip repeated keys and repeated package/label pairs
            if (!shown.add(key) || (app != null && !shown.add(app.component.getPackageName() + "|" + label))) continue;
            LinearLayout cellView = new LinearLayout(this);
            cellView.setOrientation(LinearLayout.VERTICAL); cellView.setGravity(Gravity.CENTER_HORIZONTAL);
            cellView.setPadding(dp(3), dp(8), dp(3), dp(12));
            cellView.setContentDescription(label); cellView.setFocusable(true); cellView.setClickable(true);
            FrameLayout bubble = new FrameLayout(this);
            if (!hasFigure) bubble.setBackgroundResource(R.drawable.glass_bubble);
            cellView.addView(bubble, new LinearLayout.LayoutParams(cell, cell));
            ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Icons fill 86% of the cell over figure art but 57% inside a glass bubble; for
            // example, a 96-pixel cell gives 82 or 54 pixels.
            int image = (int)(cell * (hasFigure ? 0.86f : 0.57f));
            bubble.addView(icon, new FrameLayout.LayoutParams(image, image, Gravity.CENTER));
            // Themed icons are tried only for installed apps and only when the theme covers the
            // folder; a null result falls back to the app's own icon.
            Drawable themed = app == null || !themedIcons ? null
                    : ThemeIcons.icon(this, app.component.getPackageName(), app.label);
            if (themed != null) { icon.setImageDrawable(themed); icon.setTag("themed-icon"); }
            else {
                // The thrown exception sends missing apps into the same default-icon fallback as
                // failed icon lookups.
                try { if (app == null) throw new IllegalStateException();
                    icon.setImageDrawable(getPackageManager().getActivityIcon(app.component)); }
                catch (Exception ignored) { icon.setImageResource(android.R.drawable.sym_def_app_icon); }
            }
            // GlassLook overrides the earlier bubble background. Otherwise, without figure art,
            // the bubble is built around the icon's drawable, so the icon must already be set at
            // this point.
            if (GlassLook.on(this)) bubble.setBackground(GlassLook.key(this, Glass.STEEL, 18));
            else if (!hasFigure) bubble.setBackground(FrontGlass.around(
                    this, icon.getDrawable(), skin));
            TextView text = label(label, LABEL_SP);
            text.setTag("folder-app-label");
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cellView.addView(text, new LinearLayout.LayoutParams(-1, -2));
            // Row and column come from the running index. Width 0 with column weight 1 lets the
            // columns share the grid width equally; for example, with 3 columns the fifth cell
            // (index 4) lands in row 1, column 1.
            GridLayout.LayoutParams bounds = new GridLayout.LayoutParams(
                    GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
            bounds.width = 0; bounds.height = -2;
            grid.addView(cellView, bounds); index++;
            // Launching goes by key, so a failed launch keeps the folder open and shows the toast
            // instead of finishing.
            cellView.setOnClickListener(ignored -> {
                try { FrontApps.launch(this, key); finish(); }
                catch (Exception unavailable) { Toast.makeText(this,
                        "App unavailable. Use folder settings to choose its replacement.",
                        Toast.LENGTH_LONG).show(); }
            });
        }
        FrontUi.show(this, page);
    }

    /**
     * Builds a plain-text report of each installed app selected in slots 0 through 7 of this
     * widget, one "package | name | folder N" line each. Uninstalled keys and slots from 8 up are
     * left out. openSettings shares this text.
     */
    String appList() {
        Map<String, FrontApps.Entry> installed = new HashMap<>();
        for (FrontApps.Entry app : FrontApps.available(this)) installed.put(app.key(), app);
        StringBuilder text = new StringBuilder("Launcher folder apps (package | name | folder)\n");
        for (int folder = 0; folder < 8; folder++)
            for (String key : FrontApps.selected(this, widget, folder)) {
                FrontApps.Entry app = installed.get(key);
                if (app != null) text.append(app.component.getPackageName()).append(" | ")
                        .append(app.label).append(" | folder ").append(folder).append('\n');
            }
        return text.toString();
    }

    /**
     * Replaces any open popup with a new one anchored at the settings button. The unmatched report
     * is read once, when the menu opens, and reused if item 2 is chosen.
     */
    private void openSettings(View anchor) {
        if (settingsMenu != null) settingsMenu.dismiss();
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.END);
        settingsMenu = menu;
        // Folder slots below 8 edit a set of apps; shortcut slots choose one app.
        menu.getMenu().add(0, 1, 0, slot < 8 ? "Edit apps" : "Choose app");
        String unmatched = FrontSeed.report(this, widget, slot);
        // The review item appears only when FrontSeed.report returns text for this slot.
        if (!unmatched.isEmpty()) menu.getMenu().add(0, 2, 1, "Review unmatched screenshot apps");
        menu.getMenu().add(0, 3, 2, "Configure all folders");
        menu.getMenu().add(0, 5, 3, "Share folder app list");
        menu.getMenu().add(0, 4, 3, "Close folder");
        menu.setOnMenuItemClickListener(item -> {
            // The popup state is cleared before the action runs, since case 4 finishes the
            // activity and case 1 may rebuild the page.
            menu.dismiss(); settingsMenu = null;
            switch (item.getItemId()) {
                // The picker's callback refreshes every widget and rebuilds this page in place.
                case 1: FrontPicker.show(this, widget, slot, () -> { FrontWidget.updateAll(this); show(); });
                    return true;
                case 2: GlassSurface.dialog(new AlertDialog.Builder(this).setTitle("First setup results")
                        .setMessage("These were not added automatically during the one-time setup. "
                                + "Use Edit apps to select them if available. Apps you later remove stay removed.\n\n"
                                + unmatched).setPositiveButton("OK", null).show());
                    return true;
                case 3: startActivity(new Intent(this, FrontConfigActivity.class)
                        .putExtra("appWidgetId", widget));
                    return true;
                case 4: finish(); return true;
                // A failure from createChooser or startActivity, such as no app accepting
                // text/plain, is caught as a RuntimeException and reported in a toast.
                case 5: try { startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,
                                    "Launcher folder apps").putExtra(Intent.EXTRA_TEXT,
                                    appList()), "Share folder app list")); }
                    catch (RuntimeException ignored) { Toast.makeText(this,
                            "Nothing on this device can share text.", Toast.LENGTH_LONG).show(); }
                    return true;
                default: return false;
            }
        });
        // The field is cleared only if it still points to this popup, so dismissing an old menu
        // never drops a newer one.
        menu.setOnDismissListener(ignored -> { if (settingsMenu == menu) settingsMenu = null; });
        menu.show();
    }

    private int dp(float value) { return FrontUi.dp(this, value); }
    /**
     * Header and cell labels use warm text with a dark shadow, centered on a single line that ends
     * in an ellipsis.
     */
    private TextView label(String value, float size) {
        TextView text = text(value, size); text.setTextColor(0xfffff1d8);
        text.setShadowLayer(8, 0, 1, 0xf0000000); text.setGravity(Gravity.CENTER);
        text.setMaxLines(1); text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(0, dp(4), 0, 0); return text;
    }
    private TextView text(String value, float size) {
        TextView text = new TextView(this); text.setText(value);
        text.setTextSize(size); text.setTextColor(0xffeef5ff); return text;
    }
}
