// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
package com.mobile.auth.gatewayauth;

import android.view.View;

/** A view of the app's own shown on the login page. */
public class AuthRegisterViewConfig {
    final View view;
    final CustomInterface customInterface;

    AuthRegisterViewConfig(Builder builder) {
        view = builder.view;
        customInterface = builder.customInterface;
    }

    public static class Builder {
        private View view;
        private CustomInterface customInterface;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            this.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(this);
        }
    }
}
