/*
 * Turns the result of a share post into short toast messages. onStart shows a waiting message, and
 * onComplete picks its feedback from the result code.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;

class ad implements SocializeListeners.SnsPostListener {

    final c mController;
    private final Context mContext;

    ad(c controller, Context context) {
        this.mController = controller;
        this.mContext = context;
    }

    @Override
    public void onStart() {
        // The text id comes from com.umeng.socialize.common.b.a, given the context, the STRING
        // kind and a resource name, and is then resolved through the context's resources.
        Toast.makeText(mContext, mContext.getResources().getString(com.umeng.socialize.common.b.a(mContext,
                com.umeng.socialize.common.b.a.STRING,
                "umeng_socialize_text_waitting_share")), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
        // authorization expired
        if (eCode == 5027 || eCode == 5028) {
            com.umeng.socialize.bean.ad.a(mContext, eCode, "授权已过期，请重新授权。");
            // Besides the message, this drops the platform's stored authorization through
            // OauthHelper.remove.
            OauthHelper.remove(mContext, platform);
        } else if (eCode == 200) {
            // Only code 200 shows a plain toast; every other code goes through the same bean.ad
            // helper with the code and a message.
            Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
        } else {
            com.umeng.socialize.bean.ad.a(mContext, eCode, "发送失败，请重试。");
        }
    }
}
