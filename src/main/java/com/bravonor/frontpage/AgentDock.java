/*
 * Describes five agent slots in index-aligned arrays and binds them into widget RemoteViews. Each
 * slot gets a portrait, a 48dp square size, and a click that opens AgentLaunchActivity with its
 * index.
 */
package com.bravonor.frontpage;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.List;

public final class AgentDock {
    /**
     * Index i refers to the same slot in IDS, NAMES, PACKAGES and portrait(); indexForViewId maps
     * a clicked view back to that index, or -1.
     */
    public static final int[] IDS = {
            R.id.front_portrait2, R.id.front_portrait1, R.id.front_portrait4,
            R.id.front_portrait3, R.id.front_portrait5,
    };
    public static final String[] NAMES = {
            "Kit", "Jarvis", "Claude Duet", "Gemini", "Doc",
    };
    public static final String[] PACKAGES = {
            "com.facebook.aura",
            "com.openai.chatgpt",
            null,
            "com.google.android.apps.bard",
            null,
    };
    /**
     * Index of the last slot, whose PACKAGES entry is null.
     */
    public static final int DOC = 4;
    public static final String DOC_URL = "https://agents.family.example/family/agents/doc/";
    public static final String KANE_URL = "https://agents.family.example/family/agents/kane/";
    public static final String NAUS_URL = "https://agents.family.example/family/agents/naus/";
    public static final String DUET_LABEL = "Claude Duet";

    static int indexForViewId(int viewId) {
        for (int i = 0; i < IDS.length; ++i) {
            if (IDS[i] == viewId) return i;
        }
        return -1;
    }

    static int portrait(int index) {
        // Builds the array on every call; an index outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        return new int[] {
                R.drawable.clear_portrait_kit,
                R.drawable.clear_portrait_jarvis,
                R.drawable.dock_mark_claude,
                R.drawable.dock_mark_gemini,
                R.drawable.dock_mark_doc,
        }[index];
    }

    static Intent launchIntent(Context context, int index) {
        // The index in the data URI makes the intents differ under Intent.filterEquals, so each
        // slot keeps its own PendingIntent.
        return new Intent(context, AgentLaunchActivity.class)
                .setData(Uri.parse("frontpage://agent/" + index))
                .putExtra("agent", index);
    }

    static PendingIntent launchPendingIntent(Context context, int index) {
        // The request code is 1790 plus the index, so slot 2 uses 1792; FLAG_UPDATE_CURRENT
        // refreshes an existing intent's extras.
        return PendingIntent.getActivity(
                context,
                1790 + index,
                launchIntent(context, index),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Label matching is trimmed and case-insensitive; none or more than one match returns null, so
     * an ambiguous label picks nothing.
     */
    static ComponentName duetComponent(List<FrontApps.Entry> launchable) {
        ComponentName match = null;
        for (FrontApps.Entry entry : launchable) {
            if (entry.label == null || !DUET_LABEL.equalsIgnoreCase(entry.label.trim())) continue;
            if (match != null) return null;
            match = entry.component;
        }
        return match;
    }

    public static void bind(Context context, RemoteViews views, int widthPx) {
        for (int i = 0; i < IDS.length; ++i) {
            views.setOnClickPendingIntent(IDS[i], launchPendingIntent(context, i));
            views.setImageViewResource(IDS[i], portrait(i));
            views.setViewLayoutWidth(IDS[i], 48, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(IDS[i], 48, TypedValue.COMPLEX_UNIT_DIP);
        }
    }
}
