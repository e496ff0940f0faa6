/*
 * Creates a WeChat API object for the game activity and the WeChat app id kept in XDCore, and
 * registers that id with WeChat before returning it. Each call makes a new object.
 */
package com.xd.sdklib.helper;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.xdsdk.XDCore;

public class WXAPIHelper {

    /**
     * WeChat's API for the configured WeChat app id, registered with WeChat.
     */
    public static IWXAPI getWxApi() {
        IWXAPI api = WXAPIFactory.createWXAPI(XDCore.getInstance().getActivity(), XDCore.getWXAppId(), true);
        api.registerApp(XDCore.getWXAppId());
        return api;
    }
}
