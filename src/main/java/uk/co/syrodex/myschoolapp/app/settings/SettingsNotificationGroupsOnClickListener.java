package uk.co.syrodex.myschoolapp.app.settings;

/**
 * Implemented by a host activity that opens the notification groups screen.
 */
public interface SettingsNotificationGroupsOnClickListener {
    void onNotificationGroupsClicked();
}
