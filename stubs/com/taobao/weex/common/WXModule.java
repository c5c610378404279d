// Stand-in for the JS app host's module base class (the host is not served): called members only.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the host when it creates the module. */
    public WXSDKInstance mWXSDKInstance;
}
