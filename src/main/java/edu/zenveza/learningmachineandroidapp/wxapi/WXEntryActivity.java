/*
 * Turns WeChat's answer to an authorization request into a return to MainActivity. handleIntent
 * passes the response to onResp. Only a successful SendAuth response whose state WechatAuthHelper
 * accepts goes on to the server login and then the profile fetch. Every outcome ends in back.
 */
package edu.zenveza.learningmachineandroidapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.auth.wechat.WechatAuthHelper;
import app.auth.wechat.sdk.WxApiProvider;

import edu.zenveza.learningmachineandroidapp.MainActivity;

import org.json.JSONObject;

/**
 * 微信授权回调：校验 state 后用 code 登录，再回到首页（登录成功、需要绑定手机号或失败）。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the SDK does not take the intent, no onResp will follow, so the screen closes at
        // once.
        if (!WxApiProvider.createApi(this).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            back("loginError", "微信授权已取消");
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        if (!WechatAuthHelper.isValidState(this, auth.state)) {
            back("loginError", "微信授权已失效，请重新登录");
            return;
        }
        // The pending state is cleared only after it matched, and before the login call starts.
        WechatAuthHelper.clearPendingState(this);
        WechatAuthHelper.login(this, auth.code, new WechatAuthHelper.LoginCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // On success back gets a null key and puts no extra, so MainActivity opens with no
                // message; only a failed fetch carries the text.
                WechatAuthHelper.fetchUserInfo(WXEntryActivity.this, data, (success, userInfo) ->
                        back(success ? null : "loginError", "获取用户信息失败"));
            }

            @Override
            public void onNeedBind(String bindTicket) {
                back("bindTicket", bindTicket);
            }

            @Override
            public void onFailure(int code, String message) {
                back("loginError", message);
            }
        });
    }

    private void back(String extra, String value) {
        Intent intent = new Intent(this, MainActivity.class);
        if (extra != null) intent.putExtra(extra, value);
        startActivity(intent);
        finish();
    }
}
