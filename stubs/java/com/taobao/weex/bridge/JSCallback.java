// Stand-in for the Weex host's callback into JS, which the host hands to each module call.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers JS once; the callback is then released. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
