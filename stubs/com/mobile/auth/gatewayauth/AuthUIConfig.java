// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
package com.mobile.auth.gatewayauth;

/** The login page's look; this stand-in shows only the login button's text and background. */
public class AuthUIConfig {
    final String logBtnText;
    final String logBtnBackgroundPath;

    AuthUIConfig(Builder builder) {
        logBtnText = builder.logBtnText;
        logBtnBackgroundPath = builder.logBtnBackgroundPath;
    }

    public static class Builder {
        private String logBtnText = "Login";
        private String logBtnBackgroundPath;

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        /** The name of a drawable of the app's. */
        public Builder setLogBtnBackgroundPath(String path) {
            logBtnBackgroundPath = path;
            return this;
        }

        // Settings this stand-in does not show.
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int color) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setWebNavColor(int color) { return this; }
        public Builder setWebNavTextColor(int color) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setSloganTextSize(int size) { return this; }
        public Builder setSloganOffsetY(int offsetY) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setNumFieldOffsetY(int offsetY) { return this; }
        public Builder setLogBtnOffsetY(int offsetY) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setLogBtnHeight(int height) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setSwitchAccTextSize(int size) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setSwitchOffsetY(int offsetY) { return this; }
        public Builder setPrivacyMargin(int margin) { return this; }
        public Builder setPrivacyOffsetY(int offsetY) { return this; }
        public Builder setAuthPageActIn(String in, String out) { return this; }
        public Builder setAuthPageActOut(String in, String out) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setScreenOrientation(int orientation) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
