/*
 * Checks AppUtils' dp/px rounding at 440 dpi, where density is 440 / 160 = 2.75. 85 dp × 2.75 =
 * 233.75 rounds to 234 px, 234 / 2.75 ≈ 85.09 rounds to 85 dp, and 100 / 2.75 ≈ 36.36 rounds to
 * 36.
 */
package com.jalvadex.aliphonenumberauth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "440dpi")
public class AppUtilsTest {

    @Test
    public void roundsToTheNearestPixelAndDp() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2.75f, context.getResources().getDisplayMetrics().density, 0f);
        assertEquals(234, AppUtils.dp2px(context, 85));
        assertEquals(85, AppUtils.px2dp(context, 234));
        assertEquals(36, AppUtils.px2dp(context, 100));
        // Without a context the value is only truncated.
        assertEquals(85, AppUtils.dp2px(null, 85.9f));
    }
}
