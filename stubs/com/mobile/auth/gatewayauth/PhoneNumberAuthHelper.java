// Stand-in for the phone-number sign-in SDK (a sign-in service, not served): called members only.
// No carrier is asked: it checks the sign and the SIM, shows a plain login page in the caller's
// Activity and makes the token from the SIM's number.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhoneNumberAuthHelper {
    public static final String CODE_ENV_AVAILABLE = "600024";
    public static final String CODE_LOGIN_TOKEN = "600000";
    /** This stand-in's own failure codes. */
    public static final String CODE_NO_SIGN = "690001";
    public static final String CODE_NO_SIM = "690002";
    /** What the UI click listener hears when the login button is tapped. */
    public static final String CLICK_LOGIN_BUTTON = "login";

    private final Context context;
    private final TokenResultListener listener;
    private final List<AuthRegisterViewConfig> viewConfigs = new ArrayList<>();
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private AuthUIConfig uiConfig = new AuthUIConfig.Builder().create();
    private AuthUIControlClickListener uiClickListener;
    private String sign;
    private View page;

    private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(context, listener);
    }

    public Reporter getReporter() {
        return new Reporter();
    }

    public void setAuthSDKInfo(String sign) {
        this.sign = sign;
    }

    public void setUIClickListener(AuthUIControlClickListener uiClickListener) {
        this.uiClickListener = uiClickListener;
    }

    public void setAuthUIConfig(AuthUIConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
        viewConfigs.add(config);
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    public void removeAuthRegisterViewConfig() {
        viewConfigs.clear();
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    /** Answers through the listener: a sign and a ready SIM are needed. */
    public void checkEnvAvailable(int type) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (TextUtils.isEmpty(sign)) {
            listener.onTokenFailed(answer(CODE_NO_SIGN, "no sign set", null));
        } else if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            listener.onTokenFailed(answer(CODE_NO_SIM, "no SIM ready", null));
        } else {
            listener.onTokenSuccess(answer(CODE_ENV_AVAILABLE, "env available", null));
        }
    }

    /** Opens the login page in the given Activity; its button gives the token. */
    public void getLoginToken(Context context, int timeout) {
        // The timeout is ignored here, and the page stays until quitLoginPage; the SDK gives up on
        // the token request when the timeout runs out.
        Activity activity = (Activity) context;
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.WHITE);
        for (AuthRegisterXmlConfig config : xmlConfigs) {
            View view = LayoutInflater.from(activity).inflate(config.layoutId, layout, false);
            layout.addView(view);
            config.delegate.onViewCreated(view);
        }
        for (AuthRegisterViewConfig config : viewConfigs) {
            config.view.setOnClickListener(v -> config.customInterface.onClick(activity));
            layout.addView(config.view);
        }
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        button.setText(uiConfig.logBtnText);
        button.setTextColor(Color.WHITE);
        if (uiConfig.logBtnBackgroundPath != null) {
            button.setBackgroundResource(activity.getResources().getIdentifier(
                    uiConfig.logBtnBackgroundPath, "drawable", activity.getPackageName()));
        }
        button.setOnClickListener(v -> {
            if (uiClickListener != null) {
                uiClickListener.onClick(CLICK_LOGIN_BUTTON, activity, null);
            }
            listener.onTokenSuccess(answer(CODE_LOGIN_TOKEN, "login token", token()));
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(button, lp);
        activity.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page = layout;
    }

    public void quitLoginPage() {
        if (page != null && page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        page = null;
    }

    /**
     * Empty in this stub; in the SDK this hides the loading indicator on the login page.
     */
    public void hideLoginLoading() {
    }

    /**
     * Does nothing here, so the listener never hears a result; the SDK requests a
     * number-verification token and reports it through the TokenResultListener.
     */
    public void getVerifyToken(int timeout) {
    }

    /**
     * The given listener is never called here; the SDK fetches the login-page data ahead of time
     * and reports the outcome to the PreLoginResultListener.
     */
    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
    }

    private String token() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = sign + ":" + telephony.getLine1Number();
        return UUID.nameUUIDFromBytes(number.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String answer(String code, String msg, String token) {
        TokenRet ret = new TokenRet();
        ret.setCode(code);
        ret.setMsg(msg);
        ret.setToken(token);
        return JSON.toJSONString(ret);
    }

    public static class Reporter {
        public void setLoggerEnable(boolean enable) {
        }
    }
}
