/*
 * Returns this module's version string by passing this class to the shared version lookup.
 */
package name.quarovo.bart.hardware;

public final class VersionInfo {
    public static String getVersionInfo() {
        return name.quarovo.bart.util.lang.VersionInfo.retrieveVersionInfo(VersionInfo.class);
    }
}
