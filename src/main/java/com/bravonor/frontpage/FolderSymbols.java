/*
 * Maps a flattened "package/class" component string to a drawable constant for a folder tile, and
 * returns 0 when nothing matches. The single method first tries an exact match on the whole
 * string. Only if that misses does it try a second lookup on the package part alone. Entries are
 * grouped by role, so many launcher classes from different device builds share one drawable, such
 * as the settings, calendar or phone symbol. The input is in the form that FrontApps.Entry.key
 * produces, with full class names rather than the shortened ".Class" form.
 */
package com.bravonor.frontpage;

final class FolderSymbols {
    /**
     * A switch on a String throws NullPointerException for null, so callers must pass a non-null
     * component. Case labels must be distinct at compile time, so each component string maps to
     * exactly one drawable, and the order of the cases has no effect on the result.
     */
    static int exact(String component) {
        switch (component) {
            // Each listed entry class of the platform settings package returns the settings
            // drawable. The package fallback below lists no settings package, so an unlisted class
            // such as "com.android.settings/com.android.settings.Other" misses both switches and
            // yields 0.
            case "com.android.settings/com.android.settings.MainSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.Settings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.HWSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.MiuiSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.oppo.settings.SettingsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.transsion.faq.activity.MainActivity": return R.drawable.folder_glass_settings;
            // Two contacts launchers from different packages share the contacts drawable.
            case "com.google.android.contacts/com.android.contacts.activities.PeopleActivity": return R.drawable.folder_glass_contacts;
            case "com.samsung.android.app.contacts/com.samsung.android.contacts.contactslist.PeopleActivity": return R.drawable.folder_glass_contacts;
            // Five gallery or photo launchers, spread across three packages, all return the photos
            // drawable.
            case "com.sec.android.gallery3d/com.sec.android.gallery3d.app.Gallery": return R.drawable.folder_glass_photos;
            case "com.sec.android.gallery3d/com.sec.android.gallery3d.app.GalleryOpaqueActivity": return R.drawable.folder_glass_photos;
            case "com.sec.android.gallery3d/com.samsung.android.gallery.app.activity.GalleryActivity": return R.drawable.folder_glass_photos;
            case "com.google.android.apps.photos/com.google.android.apps.photos.home.HomeActivity": return R.drawable.folder_glass_photos;
            case "com.google.android.apps.photosgo/com.google.android.apps.photosgo.home.HomeActivity": return R.drawable.folder_glass_photos;
            // Clock launchers return the timer drawable. The alarm class listed further down,
            // apart from this group, maps to the same drawable.
            case "com.google.android.deskclock/com.android.deskclock.DeskClock": return R.drawable.folder_glass_timer;
            case "com.sec.android.app.clockpackage/com.sec.android.app.clockpackage.TabletClockPackage": return R.drawable.folder_glass_timer;
            case "com.sec.android.app.clockpackage/com.sec.android.app.clockpackage.ClockPackage": return R.drawable.folder_glass_timer;
            case "com.sec.android.app.clockpackage/com.sec.android.app.clockpackage.common.activity.ClockPackage": return R.drawable.folder_glass_timer;
            case "com.sec.android.app.clockpackage/com.sec.android.app.clockpackage.TabletClockPackageWC": return R.drawable.folder_glass_timer;
            case "com.samsung.android.app.notes/com.samsung.android.app.notes.memolist.MemoListActivity": return R.drawable.folder_glass_notes;
            case "com.google.android.keep/com.google.android.keep.activities.BrowseActivity": return R.drawable.folder_glass_notes;
            case "com.sec.android.app.clockpackage/com.sec.android.app.clockpackage.alarm.Alarm": return R.drawable.folder_glass_timer;
            case "com.microsoft.todos/com.microsoft.todos.ui.LaunchActivity": return R.drawable.folder_glass_tasks;
            case "com.google.android.apps.tasks/com.google.android.apps.tasks.ui.TaskListsActivity": return R.drawable.folder_glass_tasks;
            // Both the launch activity and the lists activity of one package return the lists
            // drawable, so either class reported as the launcher entry gets the same symbol.
            case "com.headcode.ourgroceries/com.headcode.ourgroceries.android.LaunchActivity": return R.drawable.folder_glass_lists;
            case "com.headcode.ourgroceries/com.headcode.ourgroceries.android.ListsActivity": return R.drawable.folder_glass_lists;
            case "com.purplecover.anylist/com.purplecover.anylist.ui.LaunchActivity": return R.drawable.folder_glass_lists;
            case "com.google.android.apps.docs.editors.docs/com.google.android.apps.docs.app.NewMainProxyActivity": return R.drawable.folder_glass_docs;
            // Calendar entries span three packages and include non-launcher screens such as event
            // editing and event info, so whichever of these classes is reported resolves to the
            // calendar drawable.
            case "com.samsung.android.calendar/com.android.calendar.AllInOneActivity": return R.drawable.folder_glass_calendar;
            case "com.samsung.android.calendar/com.samsung.android.app.calendar.activity.MainActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.AllInOneActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.meizu.flyme.calendar.AllInOneActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.CalendarTabActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.homepage.AllInOneActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.ChooserActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.EditEventActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.EventInfoActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.LaunchActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.LaunchTasksActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.JumpActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.MonthActivity": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.timeline.EventListWithStartTime": return R.drawable.folder_glass_calendar;
            case "com.android.calendar/com.android.calendar.AgendaActivity": return R.drawable.folder_glass_calendar;
            // The same class names under another calendar package need their own cases, because
            // the match is on the full string with the package included.
            case "com.google.android.calendar/com.android.calendar.AllInOneActivity": return R.drawable.folder_glass_calendar;
            case "com.google.android.calendar/com.android.calendar.LaunchActivity": return R.drawable.folder_glass_calendar;
            case "com.google.android.calendar/com.android.calendar.HtcCalendarProvider": return R.drawable.folder_glass_calendar;
            // These launchers map to the teams, mail and cloud drawables, and all three classes of
            // the mail package share the mail one.
            case "com.microsoft.teams/com.microsoft.skype.teams.Launcher": return R.drawable.folder_glass_teams;
            case "com.microsoft.office.outlook/com.microsoft.office.outlook.MainActivity": return R.drawable.folder_glass_mail;
            case "com.microsoft.office.outlook/com.microsoft.office.outlook.ui.miit.MiitLauncherActivity": return R.drawable.folder_glass_mail;
            case "com.microsoft.office.outlook/com.microsoft.office.outlook.MainActivityEdu": return R.drawable.folder_glass_mail;
            case "com.microsoft.skydrive/com.microsoft.skydrive.MainActivity": return R.drawable.folder_glass_cloud;
            // All eleven classes of the search package, including its setup, settings and voice
            // screens, return the same google drawable.
            case "com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.SearchActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.gsa.staticplugins.opa.setupwizard.SetupWizardActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.archive.ReactivateActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.search.assistant.surfaces.onboarding.setupwizard.SetupWizardActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.search.assistant.surfaces.settings.deeplink.AliasAssistantSettingsGatewayActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.gsa.settingsui.VoiceSearchPreferences": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.search.googleapp.settingsui.SettingsActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.VoiceSearchActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.voicesearch.greco3.languagepack.InstallActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.search.soundsearch.shortcut.AliasAddShortcutActivity": return R.drawable.folder_glass_google;
            case "com.google.android.googlequicksearchbox/com.google.android.apps.search.assistant.surfaces.voice.robin.launcher.RobinEntryPointActivity": return R.drawable.folder_glass_google;
            // Dialer launchers from several builds return the phone drawable; a separate dialer
            // package further down gives the same result.
            case "com.android.dialer/com.android.dialer.TwelveKeyDialer": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.dialpad": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.app.DialtactsActivity": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.app.calllog.CallLogActivity": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.app.ContactsTabByAlias": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.DialtactsActivity": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.HQDialtactsActivity": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.oneplus.contacts.activities.OPDialtactsActivity": return R.drawable.folder_glass_phone;
            case "com.android.dialer/com.android.dialer.main.impl.MainActivity": return R.drawable.folder_glass_phone;
            case "com.google.android.dialer/com.google.android.dialer.extensions.GoogleDialtactsActivity": return R.drawable.folder_glass_phone;
            // These app-specific entries return the same drawables as the package fallback below,
            // so an unlisted activity of one of these packages still gets that app's symbol.
            case "com.google.android.apps.bard/com.google.android.apps.bard.shellapp.BardEntryPointActivity": return R.drawable.folder_glass_app_gemini;
            case "com.anthropic.claude/com.anthropic.claude.mainactivity.MainActivity": return R.drawable.folder_glass_app_claude;
            case "com.openai.chatgpt/com.openai.chatgpt.MainActivity": return R.drawable.folder_glass_app_chatgpt;
            case "ai.x.grok/ai.x.grok.main.GrokActivity": return R.drawable.folder_glass_app_grok;
            case "com.google.chromeremotedesktop/com.google.remoting.androidwrapper.MainActivity": return R.drawable.folder_glass_app_chrome_remote_desktop;
            case "com.google.chromeremotedesktop/org.chromium.chromoting.Chromoting": return R.drawable.folder_glass_app_chrome_remote_desktop;
            // A further dialer package maps to the phone drawable; its position after the
            // app-specific entries does not affect matching.
            case "com.samsung.android.dialer/com.samsung.android.dialer.DialtactsActivity": return R.drawable.folder_glass_phone;
            // Nested activity classes appear with "$" between the outer and inner class names, as
            // flattenToString writes them, so the literal must keep the "$" to match.
            case "com.android.settings/com.android.settings.Settings$SprdManageApplicationsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.framework.activity.HtcSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.Settings$SecuritySettingsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.Settings$WifiApSettingsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.Settings$EdgeSettingsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.SettingsTabActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.dual.DualManagerAppActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.TetherSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.TetherSettingsActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.TetherSettingsWifi": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.KstFaceLockActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.GridSettings": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.MiuiPasswordGuardActivity": return R.drawable.folder_glass_settings;
            case "com.android.settings/com.android.settings.MainEntry": return R.drawable.folder_glass_settings;
            // A missed exact match falls through to the package lookup instead of returning.
            default: break;
        }

        // With a limit of 2, the string splits only at the first "/" and element 0 is the package;
        // a string with no "/" is used whole as the package.
        String pkg = component.split("/", 2)[0];
        // Only five packages have a whole-package fallback. Every other package, including the
        // platform settings, calendar and dialer packages, returns 0 when its exact class is not
        // listed.
        switch (pkg) {
            case "com.anthropic.claude": return R.drawable.folder_glass_app_claude;
            case "com.openai.chatgpt": return R.drawable.folder_glass_app_chatgpt;
            case "com.google.android.apps.bard": return R.drawable.folder_glass_app_gemini;
            case "ai.x.grok": return R.drawable.folder_glass_app_grok;
            case "com.google.chromeremotedesktop": return R.drawable.folder_glass_app_chrome_remote_desktop;
            // 0 tells the caller there is no symbol for this component.
            default: return 0;
        }
    }
}
