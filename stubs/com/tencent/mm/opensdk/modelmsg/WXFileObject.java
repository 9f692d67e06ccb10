package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat OpenSDK (a sign-in and share service not rebuilt here): a file to share. */
public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;
}
