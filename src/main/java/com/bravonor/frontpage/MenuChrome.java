package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Header pieces of an opened service on the box remote: logo, search pill and search bar. */
final class MenuChrome {
    private MenuChrome() {}

    /** The service's logo, or null when it has none (the caller then shows its name). */
    static ImageView logoView(Context ctx, RemoteController.Tile tile) {
        final int logo = MenuRemoteView.logoFor(tile.q);
        if (logo == 0) return null;
        final ImageView view = new ImageView(ctx);
        view.setImageResource(logo);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setAdjustViewBounds(true);
        view.setTag("remote-service-logo");
        view.setContentDescription(tile.label);
        return view;
    }

    /** A pill that opens or closes the search bar; it reads as selected while open. */
    static View searchPill(Context ctx, boolean open, View.OnClickListener toggle) {
        final TextView pill = new TextView(ctx);
        pill.setText(open ? "✕  Close" : "⌕  Search");
        pill.setTag("remote-search-pill");
        pill.setContentDescription(open ? "Close search" : "Search this service");
        pill.setGravity(Gravity.CENTER);
        pill.setTextSize(14);
        pill.setSelected(open);
        pill.setTextColor(open ? 0xFF18202A : 0xFFCCDAE4);
        pill.setBackground(round(ctx, open ? 0xFFDAE7EC : 0xFF10151B, 19));
        pill.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0);
        pill.setFocusable(true);
        pill.setOnClickListener(toggle);
        return pill;
    }

    /** A white, rounded search bar holding {@code field}, with a clear key. */
    static View googleBar(Context ctx, String hint, EditText field, String tag) {
        final FrameLayout bar = new FrameLayout(ctx);
        bar.setTag(tag + "-bar");
        bar.setBackground(round(ctx, 0xFFFFFFFF, 24));
        field.setTag(tag);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setTextColor(0xFF202124);
        field.setHintTextColor(0xFF5F6368);
        field.setBackground(null);
        // The end padding keeps typed text clear of the clear key laid over the field.
        field.setPaddingRelative(dp(ctx, 18), 0, dp(ctx, 48), 0);
        bar.addView(field, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView clear = new TextView(ctx);
        clear.setText("×");
        clear.setTag(tag + "-clear");
        clear.setContentDescription("Clear search");
        clear.setGravity(Gravity.CENTER);
        clear.setTextSize(22);
        clear.setTextColor(0xFF5F6368);
        clear.setOnClickListener(v -> { field.setText(""); field.requestFocus(); });
        bar.addView(clear, new FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44),
                Gravity.CENTER_VERTICAL | Gravity.END));
        return bar;
    }

    /** Full width, 48 dp high, with a little room above and below. */
    static ViewGroup.LayoutParams barParams(Context ctx) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 48));
        params.setMargins(0, dp(ctx, 6), 0, dp(ctx, 8));
        return params;
    }

    /** A copy in newest-first order: the box lists items oldest first, so the list is reversed.
     *  The given list is never changed (ShowFilter may hand over the tile's own items). */
    static List<RemoteController.Tile> newestFirst(List<RemoteController.Tile> items) {
        final List<RemoteController.Tile> out = new ArrayList<>(items);
        Collections.reverse(out);
        return out;
    }

    private static GradientDrawable round(Context ctx, int color, int radius) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(ctx, radius));
        shape.setStroke(dp(ctx, 1), 0x304B6479);
        return shape;
    }

    private static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }
}
