package com.bravonor.frontpage;

import android.view.View;

import com.bravonor.remote.RemoteController;
import com.bravonor.remote.Trust;

import java.util.List;

/** The owner a MenuRemoteView (the Choose-a-Service front) calls back into. */
interface MenuHost {
    /** Pixels for {@code value} dp. */
    int dp(float value);

    /** The phone's trust store; null when it could not be read. */
    Trust trust();

    /** The nav keys, so the owner can enable or disable them. */
    List<View> controlViews();

    /** Leaves for the old-school remote. */
    void openOldSchool();

    /** Picks the box to control ("v6-home" or "v6-cabin"). */
    void selectTarget(String box);

    /** One nav key: back, home, up, down, left, right or center. */
    void menuKey(String key);

    /** Opens a service; null is the "Set up the TV remote" tile. */
    void openService(RemoteController.Tile tile);

    /** The services to show, in display order. */
    List<RemoteController.Tile> serviceTiles();
}
