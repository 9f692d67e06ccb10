package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK (a sign-in service not rebuilt here): WeChat's answer. */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
