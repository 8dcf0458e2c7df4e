package net.dorrilin.common;

/**
 * Keys of the app's stored settings.
 */
public enum Setting {
    ServerUrl,
    PushToken,
    AlertTriggersNeedUpdating,
    AlertTriggers,
    LoggedIn,
    AccountID,
    OrgName,
    UseDefaults,
    ReachBadgeCount,
    AppVersion,
    RecentNotifications,
    SuperintendentResponse
}
