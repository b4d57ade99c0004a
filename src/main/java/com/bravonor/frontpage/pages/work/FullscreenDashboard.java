package com.bravonor.frontpage.pages.work;

/** Reserved non-widget app-widget ID used for the fullscreen dashboard. */
final class FullscreenDashboard {
    /** Not a real widget ID. */
    static final int DASHBOARD_ID = 1879048191;
}
