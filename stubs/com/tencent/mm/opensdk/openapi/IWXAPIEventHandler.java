package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat OpenSDK (a sign-in service not rebuilt here). */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
