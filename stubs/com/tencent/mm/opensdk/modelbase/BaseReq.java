package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK (a sign-in service not rebuilt here): a request to WeChat. */
public abstract class BaseReq {
}
