// Stand-in for the JS app host's callback into JS (the host is not served): called members only.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands data to JS and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
