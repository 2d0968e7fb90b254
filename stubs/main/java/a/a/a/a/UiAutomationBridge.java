package a.a.a.a;

/**
 * Placeholder for the player SDK's UI automation part. This build is the "video" flavor with
 * BuildConfig.ENABLE_UIAUTOMATION false, so the class is never used; it only lets the player compile.
 */
public class UiAutomationBridge {
}
