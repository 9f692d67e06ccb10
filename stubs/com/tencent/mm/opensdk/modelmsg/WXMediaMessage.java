package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat OpenSDK (a sign-in and share service not rebuilt here): a shared message. */
public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
