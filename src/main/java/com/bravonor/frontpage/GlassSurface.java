/*
 * When GlassLook reports glass is on, restyles views that are already laid out. apply blackens a
 * page background, and dialog pads and paints an AlertDialog's window; both then pass the view
 * tree to decorate. decorate walks every descendant recursively, recoloring text and giving
 * buttons a glass key background while keeping their size and padding.
 */
package com.bravonor.frontpage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** Applies glass surfaces to already-rendered views. */
public final class GlassSurface {

    private GlassSurface() {
    }

    /** Flattens a host page to opaque black when glass is active. */
    public static void apply(Context context, View surface) {
        // With glass off, the view is left exactly as rendered and its children are not visited.
        if (!GlassLook.on(context)) {
            return;
        }
        surface.setBackgroundColor(Color.BLACK);
        decorate(surface);
    }

    static void decorate(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(0xFFF2F5F7);      // legible on glass, any source
        }
        // Button extends TextView, so a button gets the text color above as well as this
        // background.
        if (view instanceof Button) {
            // setBackground can replace a view's padding with the new drawable's padding, so
            // minimum size and padding are read first and written back afterwards.
            int minWidth = view.getMinimumWidth();        // keep the button's size across setBackground
            int minHeight = view.getMinimumHeight();
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setBackground(GlassLook.key(view.getContext(), Glass.BLUE, 14f));
            view.setStateListAnimator(null);              // no elevation flash on the glass
            view.setMinimumWidth(minWidth);
            view.setMinimumHeight(minHeight);
            view.setPadding(left, top, right, bottom);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                decorate(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Themes an AlertDialog after show(). */
    public static AlertDialog dialog(AlertDialog dialog) {
        // The dialog is returned untouched when it is null, has no window, or glass is off.
        if (dialog == null || dialog.getWindow() == null
                || !GlassLook.on(dialog.getContext())) {
            return dialog;
        }
        dialog.getWindow().setBackgroundDrawable(GlassLook.panel(
                dialog.getContext(), Glass.STEEL, 20f));
        // Converts 12 dp to pixels: at density 2.0 this is 24 px, and at 2.625 it is 31.5, which
        // rounds to 32.
        int pad = Math.round(dialog.getContext().getResources()
                .getDisplayMetrics().density * 12f);
        dialog.getWindow().getDecorView().setPadding(pad, pad, pad, pad);
        decorate(dialog.getWindow().getDecorView());
        return dialog;
    }
}
