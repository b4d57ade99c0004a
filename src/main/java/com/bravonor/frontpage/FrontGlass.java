/*
 * Builds the drawable placed around a folder icon by delegating to ColorSpheres.around.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.drawable.Drawable;

final class FrontGlass {
    static Drawable around(Context context, Drawable icon, ThemeStore.Skin skin) {
        return ColorSpheres.around(context, icon);
    }
}
