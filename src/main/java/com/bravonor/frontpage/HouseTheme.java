package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;

/** Esquema cromático según el tema seleccionado. */
public final class HouseTheme {

    private HouseTheme() {
    }

    /** Paleta del tema actual para la imagen dada. */
    public static int[] palette(Context context, Bitmap avatar) {
        // The palette follows the current selection and is recomputed on every call.
        return RemotePage.palette(ThemeSelection.get(context), avatar);
    }

    /** ¿El tema actual está entre los de ThemeSpheres.BACKED? */
    public static boolean team(Context context) {
        // This is true only when the current selection appears in BACKED.
        return ThemeSpheres.BACKED.contains(ThemeSelection.get(context));
    }

    /** Sombra de un color (re-export de RemotePage.shade). */
    public static int shade(int base, float factor) { return RemotePage.shade(base, factor); }

    /** Figura de ThemeSpheres para el eje dado. */
    public static int figure(Context context, int axis) {
        // The same axis picks both the resource and the art.
        return ThemeSpheres.art(context, axis, ColorSpheres.resource(axis));
    }
}
