package com.jalvadex.aliphonenumberauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.example.aiotclient.AiotMqttClientProxy;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Does the JS app host's part for the one-click login, run by the README's command (not part of
 * the default test run). Setting: sim, the SIM's number; without it there is no SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberLoginExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String number = System.getProperty("sim");
        ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
        sim.setSimState(number == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        sim.setLine1Number(number);
        new AiotMqttClientProxy().onCreate(activity.getApplication());

        PhoneNumberAuthModule module = new PhoneNumberAuthModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        module.fastLogin(data -> System.out.println("JS receives: " + data));
        View loginButton = activity.findViewById(android.R.id.button1);
        if (loginButton != null) {
            loginButton.performClick();
            activity.findViewById(R.id.third_party).performClick();
        }
        module.quitLoginPage();
    }
}
