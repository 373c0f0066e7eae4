// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.domain.mgmt;

public class MgmtFactory {
    private static final LocalSettingsManager manager = new LocalSettingsManager();

    public static LocalSettingsManager getLocalSettingsManager() {
        return manager;
    }

    public static class LocalSettingsManager {
        private final LocalSettings settings = new LocalSettings();

        public LocalSettings getLocalSettings() {
            return settings;
        }
    }

    public static class LocalSettings {
        private volatile String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }

        /** Set by the host to its own base URL. */
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }
}
