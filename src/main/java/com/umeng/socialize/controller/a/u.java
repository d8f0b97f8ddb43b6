package com.umeng.socialize.controller.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;

/**
 * Authorization listener used before a share. It shows and dismisses the shared dialog c.c_4, and
 * after a successful authorization either posts the share or starts the stored intent.
 */
class u implements SocializeListeners.UMAuthListener {

    final c a;
    private final Context b;
    private final SocializeListeners.SnsPostListener c_3;
    private final Intent d;

    u(c controller, Context context, SocializeListeners.SnsPostListener snsListener, Intent intent) {
        this.a = controller;
        this.b = context;
        this.c_3 = snsListener;
        this.d = intent;
    }

    @Override
    public void onError(SocializeException e, SHARE_MEDIA platform) {
        if (c.c_4 != null && c.c_4.isShowing()) {
            c.c_4.dismiss();
        }
    }

    @Override
    public void onComplete(Bundle value, SHARE_MEDIA platform) {
        if (c.c_4 != null && c.c_4.isShowing()) {
            c.c_4.dismiss();
        }
        String uid = value.getString("uid");
        // A missing or empty uid ends here with no share, no started intent and no callback to the
        // share listener.
        if (!TextUtils.isEmpty(uid)) {
            // store the uid locally
            OauthHelper.setUsid(b, platform, uid);
            Log.d(c.h, "do oauth successed " + platform);
            if (a.k_2) {
                // k_2 is cleared before postShare, so the flag applies to one authorization only;
                // later ones start the intent instead.
                a.k_2 = false;
                a.postShare(b, uid, platform, c_3);
            } else {
                if (c_3 != null) {
                    // The listener is registered before the activity starts, so the started screen
                    // can report the share result to it.
                    a.getConfig().registerListener(c_3);
                }
                b.startActivity(d);
            }
        }

    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
        if (c.c_4 != null && c.c_4.isShowing()) {
            c.c_4.dismiss();
        }
        if (c_3 != null) {
            // Cancel is reported to the share listener as code -102 with the controller's entity.
            c_3.onComplete(platform, -102, a.getEntity());
        }
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        if (c.c_4 != null) {
            c.c_4.show();
        }
    }

}
