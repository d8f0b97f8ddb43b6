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
 * Authorization listener used before a share. It shows and dismisses the shared dialog
 * c.sProgressDialog, and after a successful authorization either posts the share or starts the
 * stored intent.
 */
class u implements SocializeListeners.UMAuthListener {

    final c mController;
    private final Context mContext;
    private final SocializeListeners.SnsPostListener mSnsListener;
    private final Intent mIntent;

    u(c controller, Context context, SocializeListeners.SnsPostListener snsListener, Intent intent) {
        this.mController = controller;
        this.mContext = context;
        this.mSnsListener = snsListener;
        this.mIntent = intent;
    }

    @Override
    public void onError(SocializeException e, SHARE_MEDIA platform) {
        if (c.sProgressDialog != null && c.sProgressDialog.isShowing()) {
            c.sProgressDialog.dismiss();
        }
    }

    @Override
    public void onComplete(Bundle value, SHARE_MEDIA platform) {
        if (c.sProgressDialog != null && c.sProgressDialog.isShowing()) {
            c.sProgressDialog.dismiss();
        }
        String uid = value.getString("uid");
        // A missing or empty uid ends here with no share, no started intent and no callback to the
        // share listener.
        if (!TextUtils.isEmpty(uid)) {
            // store the uid locally
            OauthHelper.setUsid(mContext, platform, uid);
            Log.d(c.TAG, "do oauth successed " + platform);
            if (mController.mShareAfterAuth) {
                // mShareAfterAuth is cleared before postShare, so the flag applies to one
                // authorization only; later ones start the intent instead.
                mController.mShareAfterAuth = false;
                mController.postShare(mContext, uid, platform, mSnsListener);
            } else {
                if (mSnsListener != null) {
                    // The listener is registered before the activity starts, so the started screen
                    // can report the share result to it.
                    mController.getConfig().registerListener(mSnsListener);
                }
                mContext.startActivity(mIntent);
            }
        }

    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
        if (c.sProgressDialog != null && c.sProgressDialog.isShowing()) {
            c.sProgressDialog.dismiss();
        }
        if (mSnsListener != null) {
            // Cancel is reported to the share listener as code -102 with the controller's entity.
            mSnsListener.onComplete(platform, -102, mController.getEntity());
        }
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        if (c.sProgressDialog != null) {
            c.sProgressDialog.show();
        }
    }

}
