package com.jalvadex.aliphonenumberauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberAuthModuleTest {
    /**
     * Index 0 is the first callback the module makes, index 1 the second, and so on.
     */
    private final List<JSONObject> js = new ArrayList<>();
    private Activity activity;
    private PhoneNumberAuthModule module;

    /** Does the JS host's part: a page Activity, the module, fastLogin with a callback. */
    private void fastLogin(String number) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
        sim.setSimState(number == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        sim.setLine1Number(number);
        module = new PhoneNumberAuthModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        module.fastLogin(data -> js.add((JSONObject) data));
    }

    @Test
    public void tokenAfterLoginTapAndCode10AfterThirdPartyTap() {
        fastLogin("13800000000");
        View loginButton = activity.findViewById(android.R.id.button1);
        assertEquals(R.drawable.layout_login_bg, shadowOf(loginButton.getBackground()).getCreatedFromResId());
        // The environment check succeeded, yet JS has heard nothing, so that success is not passed
        // on.
        assertEquals(0, js.size());

        loginButton.performClick();
        assertEquals("600000", js.get(0).getString("code"));
        assertNotNull(js.get(0).getString("result"));

        activity.findViewById(R.id.third_party).performClick();
        assertEquals("10", js.get(1).getString("code"));

        module.quitLoginPage();
        // After quitLoginPage the page is detached from the Activity, so its button can no longer
        // be found.
        assertNull(activity.findViewById(android.R.id.button1));
    }

    @Test
    public void noSimGivesTheFailureToJs() {
        fastLogin(null);
        assertEquals(1, js.size());
        assertEquals("690002", js.get(0).getString("code"));
        assertNull(js.get(0).getString("result"));
        assertNull(activity.findViewById(android.R.id.button1));
    }
}
