// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

/** Hears of the view inflated from an AuthRegisterXmlConfig's layout. */
public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}
