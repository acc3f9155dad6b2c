/*
 * Holds the X-Ray plugin's settings as a plain bean: each getter returns its field as stored, and
 * each setter replaces it, with no checks, defaults or derived values. Every field starts null, so
 * a new instance has nothing set, and callers must allow for null in the flags, the levels and the
 * three strings.
 */
package config;

/** The X-Ray plugin's settings; a null Boolean counts as off. */
public class XRaySettings {
    private Boolean notificationLogging;
    private Boolean crashReporting;
    private Boolean shortcutEnabled;
    private Boolean reactNativeDebugLogging;
    private Boolean timingLogging;
    /**
     * Each of the four level fields holds a LogLevelSetting; both a null field and a setting whose
     * level is null can occur, and a null level means that sink is off.
     */
    private LogLevelSetting adbLevel;
    private LogLevelSetting memoryLevel;
    private LogLevelSetting fileLevel;
    private LogLevelSetting reactLevel;
    /**
     * Stored as given; nothing here checks the pin or whether the two URLs parse.
     */
    private String remotePin;
    private String remoteLogUrl;
    private String ipLogUrl;

    public Boolean getNotificationLogging() { return notificationLogging; }

    public void setNotificationLogging(Boolean notificationLogging) { this.notificationLogging = notificationLogging; }

    public Boolean getCrashReporting() { return crashReporting; }

    public void setCrashReporting(Boolean crashReporting) { this.crashReporting = crashReporting; }

    public Boolean getShortcutEnabled() { return shortcutEnabled; }

    public void setShortcutEnabled(Boolean shortcutEnabled) { this.shortcutEnabled = shortcutEnabled; }

    public Boolean getReactNativeDebugLogging() { return reactNativeDebugLogging; }

    public void setReactNativeDebugLogging(Boolean reactNativeDebugLogging) { this.reactNativeDebugLogging = reactNativeDebugLogging; }

    public Boolean getTimingLogging() { return timingLogging; }

    public void setTimingLogging(Boolean timingLogging) { this.timingLogging = timingLogging; }

    public LogLevelSetting getAdbLevel() { return adbLevel; }

    /**
     * A LogLevelSetting can't be changed after it is created, so changing a level means setting a
     * new one.
     */
    public void setAdbLevel(LogLevelSetting adbLevel) { this.adbLevel = adbLevel; }

    public LogLevelSetting getMemoryLevel() { return memoryLevel; }

    public void setMemoryLevel(LogLevelSetting memoryLevel) { this.memoryLevel = memoryLevel; }

    public LogLevelSetting getFileLevel() { return fileLevel; }

    public void setFileLevel(LogLevelSetting fileLevel) { this.fileLevel = fileLevel; }

    public LogLevelSetting getReactLevel() { return reactLevel; }

    public void setReactLevel(LogLevelSetting reactLevel) { this.reactLevel = reactLevel; }

    public String getRemotePin() { return remotePin; }

    public void setRemotePin(String remotePin) { this.remotePin = remotePin; }

    public String getRemoteLogUrl() { return remoteLogUrl; }

    public void setRemoteLogUrl(String remoteLogUrl) { this.remoteLogUrl = remoteLogUrl; }

    public String getIpLogUrl() { return ipLogUrl; }

    public void setIpLogUrl(String ipLogUrl) { this.ipLogUrl = ipLogUrl; }
}
