// Stand-in for the JS app host's app start hook (the host is not served): called members only.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    /** Called by the host when the app starts. */
    void onCreate(Application application);
}
