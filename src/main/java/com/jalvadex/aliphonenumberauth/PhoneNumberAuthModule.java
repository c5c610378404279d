/*
 * Offers a one-tap phone-number login to the JS side through a WXModule that also acts as the auth
 * helper's token listener. fastLogin stores the JS callback, gets the helper bound to this module,
 * passes it the sign from the manifest meta-data and starts the environment check. The helper
 * reports back through onTokenSuccess and onTokenFailed. A success with code 600024 builds the
 * custom login page and requests a login token, and a later success with code 600000 sends that
 * token to JS. The jsCallback and phoneNumberAuthHelper fields are shared by every method and are
 * set only in fastLogin, so fastLogin must run first.
 */
package com.jalvadex.aliphonenumberauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.jalvadex.aliphonenumberauth.model.SDCallResult;

/**
 * 阿里云一键登录
 */
public class PhoneNumberAuthModule extends WXModule implements TokenResultListener {
    private static final String TAG = "sander_authSDK";
    /**
     * Replaced on each fastLogin call and always invoked with keep-alive, so this one JS callback
     * receives every later token result, failure and third-party click.
     */
    private JSCallback jsCallback;
    private PhoneNumberAuthHelper phoneNumberAuthHelper;

    @JSMethod(uiThread = true)
    public void fastLogin(JSCallback cb) {
        this.jsCallback = cb;
        // This call sits outside the try, so if it throws, the exception goes to the caller and no
        // click listener is registered.
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mWXSDKInstance.getContext(), this);
        try {
            // If the manifest declares no meta-data, metaData is null and the sign stays unset, so
            // checkEnvAvailable reports the failure through onTokenFailed.
            ApplicationInfo appInfo = mWXSDKInstance.getContext().getPackageManager().getApplicationInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            String phoneNumberAuthSign = appInfo.metaData == null ? null : appInfo.metaData.getString("PhoneNumberAuthSign");
            // Only whether a sign is present is logged, never its value.
            Log.d(TAG, "flastLogin: " + (TextUtils.isEmpty(phoneNumberAuthSign) ? "no sign" : "sign set"));
            phoneNumberAuthHelper.getReporter().setLoggerEnable(true);
            phoneNumberAuthHelper.setAuthSDKInfo(phoneNumberAuthSign);
            phoneNumberAuthHelper.checkEnvAvailable(2);
        } catch (Exception e) {
            // Ignore exception here
            e.printStackTrace();
        }

        // This runs even when the setup above threw, because it follows the catch. Clicks on the
        // page's built-in controls are only logged and never reach JS.
        phoneNumberAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, JSONObject jsonObj) {
                StringBuilder sb = new StringBuilder();
                sb.append("OnUIControlClick:code=").append(code)
                        .append(", jsonObj=").append(jsonObj == null ? "" : jsonObj.toJSONString());
                Log.e(TAG, sb.toString());
            }
        });
    }

    @JSMethod(uiThread = true)
    public void quitLoginPage() {
        // The loading indicator is hidden before the page closes. Both calls dereference the
        // helper, so fastLogin must have run.
        phoneNumberAuthHelper.hideLoginLoading();
        phoneNumberAuthHelper.quitLoginPage();
    }

    private void getVerifyToken() {
        phoneNumberAuthHelper.getVerifyToken(5000);
    }

    private void getLoginToken() {
        Log.d(TAG, "getLoginToken" + mWXSDKInstance.getContext());
        // This is called from onTokenSuccess right after configLoginTokenLand, so the login page
        // opens with the custom views and UI config already applied.
        phoneNumberAuthHelper.getLoginToken(mWXSDKInstance.getContext(), 5000);
    }

    private void accelerateLoginPage() {
        // The pre-login outcome is only logged, and nothing is sent to JS.
        phoneNumberAuthHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.d(TAG, "accelerateLoginPage onTokenSuccess: " + vendor);
            }

            @Override
            public void onTokenFailed(String vendor, String s1) {
                Log.d(TAG, "accelerateLoginPage onTokenFailed: " + vendor + "  ===  " + s1);
            }
        });
    }

    private View thirdPartView;
    /**
     * Screen size in dp, recomputed on each configLoginTokenLand call.
     */
    private int mScreenWidthDp, mScreenHeightDp;

    private void configLoginTokenLand() {
        int screenHeightPixels = AppUtils.getPhoneHeightPixels(mWXSDKInstance.getContext());
        int screenHeightDp = AppUtils.px2dp(mWXSDKInstance.getContext(), screenHeightPixels);
        mScreenWidthDp = AppUtils.px2dp(mWXSDKInstance.getContext(), AppUtils.getPhoneWidthPixels(mWXSDKInstance.getContext()));
        mScreenHeightDp = screenHeightDp;
        // Earlier custom registrations are removed first, so each call starts from none before
        // adding its own view and XML layout.
        phoneNumberAuthHelper.removeAuthRegisterXmlConfig();
        phoneNumberAuthHelper.removeAuthRegisterViewConfig();

        // The cast requires the instance's context to be an Activity. Otherwise it throws, and the
        // catch in onTokenSuccess ends the call before getLoginToken.
        LayoutInflater layoutInflater = ((Activity)mWXSDKInstance.getContext()).getLayoutInflater();
        // The view is inflated with a null parent, so its layout params are set explicitly below.
        thirdPartView = LayoutInflater.from(mWXSDKInstance.getContext()).inflate(R.layout.layout_third_party, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtils.dp2px(mWXSDKInstance.getContext(), 85));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The top margin follows the screen height: on a 780 dp tall screen (2340 px at density 3)
        // it is 780 - 44 - 190 = 546 dp, converted to 1638 px.
        lp.setMargins(0, AppUtils.dp2px(mWXSDKInstance.getContext(), screenHeightDp - 44 - 190), 0, 0);
        thirdPartView.setLayoutParams(lp);

        // The third-party view is registered under "switch_acc_tv". Tapping it calls
        // loginThirdPart, which reports to JS directly instead of going through the helper.
        phoneNumberAuthHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(thirdPartView)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        loginThirdPart();
                    }
                }).build());

        // A custom top-bar layout is supplied, and its delegate does nothing with the created
        // view.
        phoneNumberAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_auth_top_bar, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {

                    }
                })
                .build());

        // Vertical positions for the switch-account text and the privacy text come from
        // screenHeightDp. On a 780 dp screen they are 780 - 44 - 220 = 516 dp and 780 - 44 - 70 =
        // 666 dp. The page is locked to sensor portrait.
        phoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyOne("《用户协议》", "http://invite.example/#/serviceagreement")
                .setAppPrivacyTwo("《隐私条款》", "http://invite.example/#/agreement")
                .setAppPrivacyColor(Color.GRAY, Color.RED)
                .setPrivacyState(false)
                .setWebNavColor(Color.parseColor("#E50014"))
                .setWebNavTextColor(Color.parseColor("#FFFFFF"))
                .setSwitchAccHidden(true).setSloganHidden(false)
                .setSloganTextSize(13)
                .setSloganOffsetY(300)
                .setNavHidden(false)
                .setNavColor(Color.parseColor("#E50014"))
                .setNavText("")
                .setStatusBarColor(Color.parseColor("#E50014"))
                .setCheckboxHidden(false)
                .setLogoHidden(true)
                .setNumFieldOffsetY(255)
                .setLogBtnOffsetY(340)
                .setLogBtnWidth(339)
                .setLogBtnHeight(50)
                .setLogBtnBackgroundPath("layout_login_bg")
                .setLogBtnText("本机号码一键登录")
                .setSwitchAccHidden(false)
                .setSwitchAccText("其他手机号登录？点我切换")
                .setSwitchAccTextSize(13)
                .setSwitchAccTextColor(Color.parseColor("#00A0E9"))
                .setSwitchOffsetY(screenHeightDp - 44 - 220)
                .setPrivacyMargin(10)
                .setPrivacyOffsetY(screenHeightDp - 44 - 70)
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#00A0E9"))
                .setCheckboxHidden(true) //  隐藏复选框
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());
    }

    private void loginThirdPart() {
        // The fixed code "10" and a fixed message go through the same keep-alive callback that
        // carries SDK result codes.
        SDCallResult result = new SDCallResult("10", "点击微信登录");
        // fastjson turns the bean into a JSONObject of its properties, and the cast depends on
        // that.
        JSONObject json = (JSONObject) JSONObject.toJSON(result);
        jsCallback.invokeAndKeepAlive(json);
    }

    @Override
    public void onTokenSuccess(String s) {
        Log.d(TAG, "onTokenSuccess");
        try {
            // The SDK result arrives as a JSON string mapped onto TokenRet. A parse failure or a
            // null code lands in the catch, and then nothing reaches JS.
            TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);
            SDCallResult result = new SDCallResult(tokenRet.getCode(), tokenRet.getMsg());
            // Code 600024 builds the login page and requests a login token. Code 600000 copies the
            // token into the result before it is sent. Any other success code produces no
            // callback.
            if (tokenRet.getCode().equals("600024")) {
                configLoginTokenLand();
                getLoginToken();
            } else if (tokenRet.getCode().equals("600000")) {
                result.setResult(tokenRet.getToken());
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(result);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenFailed(String s) {
        Log.d(TAG, "onTokenFailed: " + s);
        // Loading is hidden before parsing, so it is hidden even when the failure string cannot be
        // parsed.
        phoneNumberAuthHelper.hideLoginLoading();
        try {
            TokenRet ret = JSON.parseObject(s, TokenRet.class);
            // Only the code and message are forwarded, and setResult is not called, unlike on the
            // 600000 path.
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(new SDCallResult(ret.getCode(), ret.getMsg()));
            jsCallback.invokeAndKeepAlive(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
