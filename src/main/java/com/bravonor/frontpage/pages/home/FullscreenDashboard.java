/*
 * Holds a single fixed integer identifier and has no behavior.
 */
package com.bravonor.frontpage.pages.home;

final class FullscreenDashboard {
    static final int DASHBOARD_ID = 1879048191;
}
