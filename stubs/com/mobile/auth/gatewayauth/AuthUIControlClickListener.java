// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
package com.mobile.auth.gatewayauth;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/** Told of taps on the login page's own controls. */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, JSONObject jsonObj);
}
