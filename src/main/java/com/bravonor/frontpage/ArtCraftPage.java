package com.bravonor.frontpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The "ArtCraft" page: a grid of buttons, one per creator, each of which
 * opens that creator's page in the browser.
 *
 * <p>The grid lays itself out across whatever room it is given: it tries a
 * range of column counts and keeps the one that wastes the least area.
 */
final class ArtCraftPage {

    /** The deployment the deep links point at, with no trailing slash. */
    static final String ORIGIN = "https://craft-server.example:10000";

    /** Button labels. */
    static final String[] NAMES = {
            "PhotoCraft", "VectorCraft", "LightCraft", "PdfCraft",
            "EffectCraft", "DesignCraft", "FigCraft", "TextureCraft",
            "MaterialCraft", "SoundCraft", "WordCraft", "DeckCraft",
            "CADCraft", "GridCraft", "Craft Anything", "FilmCraft",
    };

    /** The URL path for each button, positionally matched to {@link #NAMES}. */
    static final String[] PATHS = {
            "photocraft", "vectorcraft", "lightcraft", "pdfcraft",
            "effectcraft", "designcraft", "figcraft", "texturecraft",
            "materialcraft", "soundcraft", "wordcraft", "deckcraft",
            "cadcraft", "gridcraft", "craft-anything", "filmcraft",
    };

    /** The URL for a creator page, with its trailing slash. */
    static String url(int index) {
        // ORIGIN has no trailing slash, so this joins with exactly one slash. NAMES and PATHS must
        // stay the same length and order.
        return ORIGIN + "/" + PATHS[index] + "/";
    }

    /** The intent behind a button: a browsable VIEW of the creator's URL in a new task. */
    static Intent intent(int index) {
        // BROWSABLE limits the match to activities that accept links.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url(index)))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The drawable for a button, looked up by name, or 0 when there is none. */
    static int icon(Context c, int index) {
        return c.getResources().getIdentifier(
                "artcraft_" + PATHS[index].replace('-', '_'), "drawable", c.getPackageName());
    }

    /** Tile tints, cycled by index. */
    static final Glass.Tint[] TINTS = {
            Glass.BLUE, Glass.ORANGE, Glass.TEAL, Glass.RED,
            Glass.PURPLE, Glass.GREEN, Glass.LIME, Glass.STEEL,
    };

    final FullscreenDashboard dashboard;
    final FrameLayout container;
    final LinearLayout root;
    final LinearLayout grid;
    int columns;

    ArtCraftPage(FullscreenDashboard dashboard, FrameLayout container) {
        this.dashboard = dashboard;
        this.container = container;

        root = new LinearLayout(dashboard);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(dashboard);
        title.setText("ArtCraft");
        title.setTextColor(0xFFF2F5F7);
        title.setTextSize(26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dashboard.dp(8), 0, dashboard.dp(12));
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        grid = new LinearLayout(dashboard);
        grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        container.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Rebuild the grid only when the container's size really changes.
        container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Posting defers the rebuild until after the current layout pass. Moves that keep the
            // same size are ignored.
            if (r - l != orr - ol || b - t != ob - ot) v.post(this::layout);
        });
    }

    /**
     * Picks the column count from 3 to 8 that leaves the least unused area,
     * given square cells: the leftover room for a candidate count is
     * {@code area minus NAMES.length * cell * cell}.
     */
    static int columnsFor(int width, int height) {
        int best = 4;
        float bestWaste = Float.MAX_VALUE;
        for (int cols = 3; cols <= 8; cols++) {
            // This is ceiling division: 16 names in 5 columns need 4 rows.
            int rows = (NAMES.length + cols - 1) / cols;
            float cell = Math.min((float) width / cols, (float) height / rows);
            // The area is a float product, so large widths and heights cannot overflow int. For 16
            // names in 800x600, 4 columns give 4 rows of 150px cells and waste 120000, while 6
            // columns give 3 rows of 133px cells and waste about 195600.
            float waste = width * (float) height - NAMES.length * cell * cell;
            // A strict comparison means a tie keeps the smaller column count. In 800x600, 5
            // columns also get 150px cells, so 4 stays.
            if (waste < bestWaste) {
                bestWaste = waste;
                best = cols;
            }
        }
        return best;
    }

    /** Fills whatever room the container has with a complete grid. */
    void layout() {
        int width = container.getWidth();
        int height = container.getHeight();
        // This returns before the first layout, while the container still has no size.
        if (width <= 0 || height <= 0) return;

        int pad = dashboard.dp(16);
        root.setPadding(pad, dashboard.dp(28), pad, dashboard.dp(20));

        int cols = columnsFor(width - pad * 2, height - dashboard.dp(110));

        // Nothing to do when the column count is unchanged and the grid is built.
        if (cols == columns && grid.getChildCount() > 0) return;
        columns = cols;

        grid.removeAllViews();
        for (int start = 0; start < NAMES.length; start += cols) {
            LinearLayout row = new LinearLayout(dashboard);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Short rows are padded with empty views so every cell keeps the same width.
            for (int slot = start; slot < start + cols; slot++) {
                // Short rows get empty views so every cell keeps the same width. With 5 columns,
                // the last row holds one tile and four spacers.
                View cell = slot < NAMES.length ? tile(slot) : new View(dashboard);
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            // Zero height with weight 1 splits the grid's height evenly across rows.
            grid.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    View tile(int index) {
        float density = dashboard.getResources().getDisplayMetrics().density;
        // Tints repeat every eight tiles, so index 8 is blue again.
        Glass glass = new Glass(TINTS[index % TINTS.length], Glass.Form.TILE, density);

        LinearLayout tile = new LinearLayout(dashboard);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(glass);

        int padding = glass.margin() + dashboard.dp(6);
        tile.setPadding(padding, padding, padding, padding);

        // Icon on top, name under it.
        ImageView art = new ImageView(dashboard);
        int icon = icon(dashboard, index);
        // A missing icon leaves the image empty rather than failing.
        if (icon != 0) art.setImageResource(icon);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setAdjustViewBounds(true);
        tile.addView(art, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView label = new TextView(dashboard);
        label.setText(NAMES[index]);
        label.setTextColor(0xFFF2F5F7);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tile.setContentDescription(NAMES[index] + ", opens in the browser");
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(v -> open(index));
        return tile;
    }

    void open(int index) {
        try {
            dashboard.startActivity(intent(index));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(dashboard, "No browser is available to open "
                    + NAMES[index] + ".", Toast.LENGTH_LONG).show();
        }
    }
}
