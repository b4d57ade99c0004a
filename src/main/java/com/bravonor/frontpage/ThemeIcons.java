/*
 * Looks up a themed drawable for an app by turning a package name, or failing that a label prefix,
 * into a short symbol, then building a resource name from the selected theme id plus that symbol.
 * symbol feeds name, name feeds resource, and resource feeds icon. A result of 0 from resource
 * means either that no symbol matched or that the app has no drawable with that name. covers and
 * missing run the same lookup across many packages to check whether a theme ships every icon. Both
 * tables are filled once in the static initializer and are read-only afterwards.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class ThemeIcons {
    /**
     * Maps an exact package name to its icon symbol; it is wrapped unmodifiable, so it cannot
     * change after class initialization.
     */
    static final Map<String, String> SYMBOLS;
    /**
     * Maps label prefixes to symbols; it is consulted only when the package has no entry in
     * SYMBOLS.
     */
    static final Map<String, String> LABELS;

    static {
        Map<String, String> symbols = new HashMap<>();
        symbols.put("com.anthropic.claude", "claude");
        symbols.put("com.openai.chatgpt", "chatgpt");
        symbols.put("com.google.android.apps.bard", "gemini");
        symbols.put("com.google.chromeremotedesktop", "chrome_remote_desktop");
        symbols.put("ai.x.grok", "grok");
        symbols.put("com.facebook.aura", "muse");
        symbols.put("com.coingecko.coingeckoapp", "coingecko");
        symbols.put("com.ninjatrader.voyager", "ninjatrader");
        symbols.put("com.xrpllabs.xumm", "xaman");
        symbols.put("com.tradingview.tradingviewapp", "tradingview");
        symbols.put("com.oanda.fxtrade", "oanda");
        symbols.put("com.kraken.trade", "kraken_pro");
        symbols.put("com.zypto", "zypto");
        symbols.put("io.safepal.wallet", "safepal");
        symbols.put("com.google.android.apps.docs.editors.docs", "google_docs");
        symbols.put("com.google.android.apps.docs", "google_drive");
        symbols.put("com.google.android.apps.nbu.files", "files_by_google");
        symbols.put("com.google.android.gm", "gmail");
        symbols.put("com.google.android.googlequicksearchbox", "google");
        symbols.put("com.android.vending", "play_store");
        symbols.put("com.google.android.apps.chromecast.app", "google_home");
        symbols.put("com.google.android.apps.maps", "google_maps");
        symbols.put("com.google.android.apps.photos", "google_photos");
        symbols.put("com.google.android.keep", "google_keep");
        symbols.put("com.google.android.apps.docs.editors.sheets", "google_sheets");
        symbols.put("com.google.android.calendar", "google_calendar");
        symbols.put("com.android.settings", "settings");
        symbols.put("mobiease.com.flashlight", "flashlight");
        symbols.put("com.sec.android.app.camera", "camera");
        symbols.put("com.sec.android.app.popupcalculator", "calculator");
        symbols.put("com.mcu.reolink", "reolink");
        symbols.put("com.google.android.deskclock", "clock");
        symbols.put("com.gamma.scan", "qr_scanner");

        symbols.put("com.squareup.cash", "cash_app");
        symbols.put("com.robinhood.android", "robinhood");
        symbols.put("com.robinhood.money", "robinhood_card");
        symbols.put("com.konylabs.capitalone", "capital_one");
        symbols.put("com.paypal.android.p2pmobile", "paypal");
        symbols.put("com.venmo", "venmo");
        symbols.put("com.ifs.banking.fiid8117", "westconsin");

        symbols.put("com.google.android.youtube", "youtube");
        symbols.put("com.spotify.music", "spotify");
        symbols.put("com.google.android.apps.youtube.kids", "youtube_kids");
        symbols.put("com.pandora.android", "pandora");
        symbols.put("com.zhiliaoapp.musically", "tiktok");

        symbols.put("com.facebook.katana", "facebook");
        symbols.put("com.samsung.android.dialer", "phone");
        symbols.put("com.samsung.android.app.contacts", "contacts");
        symbols.put("com.google.android.apps.messaging", "messages");
        symbols.put("com.facebook.orca", "messenger");
        symbols.put("com.yahoo.mobile.client.android.mail", "yahoo_mail");
        SYMBOLS = Collections.unmodifiableMap(symbols);
        LABELS = Collections.singletonMap("Phone Power", "power");
    }

    private ThemeIcons() {}

    /**
     * A package match wins, and labels are tried only on a miss with a non-null label. Each key is
     * tested with startsWith, and if several keys matched, the last one iterated would win. For
     * example, label "Phone Power Off" with an unknown package gives "power". Returns null when
     * nothing matches.
     */
    static String symbol(String packageName, String label) {
        String symbol = SYMBOLS.get(packageName);
        if (symbol == null && label != null) {
            for (Map.Entry<String, String> entry : LABELS.entrySet()) {
                if (label.startsWith(entry.getKey())) symbol = entry.getValue();
            }
        }
        return symbol;
    }

    static String name(String theme, String packageName) {
        return name(theme, packageName, null);
    }

    static String name(String theme, String packageName, String label) {
        String symbol = symbol(packageName, label);
        if (symbol == null) return null;
        // Android resource names cannot contain hyphens, so they become underscores: theme
        // "clear-glass-black" with package com.android.settings yields
        // "clear_glass_black_icon_settings".
        return theme.replace('-', '_') + "_icon_" + symbol;
    }

    static int resource(Context context, String theme, String packageName) {
        return resource(context, theme, packageName, null);
    }

    static int resource(Context context, String theme, String packageName, String label) {
        String name = name(theme, packageName, label);
        // getIdentifier also returns 0 for an unknown name, so callers treat "no symbol" and "no
        // drawable" alike.
        if (name == null) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Drawable icon(Context context, String packageName) {
        return icon(context, packageName, null);
    }

    public static Drawable icon(Context context, String packageName, String label) {
        // Reads the selected theme on every call, so a theme change shows up on the next lookup.
        int resource = resource(context, ThemeSelection.get(context), packageName, label);
        // A missing drawable yields null rather than a fallback icon.
        return resource == 0 ? null : context.getDrawable(resource);
    }

    public static boolean covers(Context context, Collection<String> packageNames) {
        String theme = ThemeSelection.get(context);
        for (String packageName : packageNames) {
            // Packages without a symbol are ignored, and the one package named here is exempt. An
            // empty collection, or one with no mapped packages, therefore reports true; any other
            // mapped package lacking a drawable in the selected theme makes it false.
            if (SYMBOLS.containsKey(packageName) && !"com.facebook.aura".equals(packageName)
                    && resource(context, theme, packageName) == 0) return false;
        }
        return true;
    }

    public static List<String> missing(Context context, String theme) {
        List<String> missing = new ArrayList<>();
        // Sorting the keys through a TreeSet gives a stable report order, since HashMap iteration
        // order is unspecified.
        for (String packageName : new TreeSet<>(SYMBOLS.keySet())) {
            if (resource(context, theme, packageName) == 0) {
                // Produces entries such as "com.android.settings (settings)".
                missing.add(packageName + " (" + SYMBOLS.get(packageName) + ")");
            }
        }
        for (Map.Entry<String, String> entry : LABELS.entrySet()) {
            // An empty package name finds no SYMBOLS entry, which forces the label fallback so
            // each label key is checked on its own.
            if (resource(context, theme, "", entry.getKey()) == 0) {
                missing.add("label '" + entry.getKey() + "' (" + entry.getValue() + ")");
            }
        }
        return missing;
    }
}
