// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Called when a view added with addAuthRegistViewConfig is tapped. */
public interface CustomInterface {
    void onClick(Context context);
}
