/*
 * Builds a push notification model from an Intent's string extras, adding a resource id to the
 * base push message fields; from creates an instance and fills it through setFromIntent.
 */
package com.quanovo.staffsnap.model;

import android.content.Intent;

import com.quanovo.libv2.model.BasePushMessage;

/**
 * 通知用インテントデータ
 *
 */
public class PushMessageModel extends BasePushMessage {
    /**
     * Extra key that setFromIntent reads, so a sender must put the resource id under this same
     * key.
     */
    public static final String PUSH_INTENT_KEY_RESOURCE_ID = "resource_id";

    protected String resource_id;
    
    /**
     * Each field is read with getStringExtra, so a missing extra sets that field to null rather
     * than failing; bpm must be non-null.
     */
    public static void setFromIntent(Intent intent, PushMessageModel bpm) {
        bpm.setAlert(intent.getStringExtra("alert"));
        bpm.setBadge(intent.getStringExtra("badge"));
        bpm.setSound(intent.getStringExtra("sound"));
        bpm.setAction(intent.getStringExtra("action"));
        bpm.setUri(intent.getStringExtra("uri"));
        bpm.setPushid(intent.getStringExtra("pushid"));
        bpm.setResource_id(intent.getStringExtra(PUSH_INTENT_KEY_RESOURCE_ID));
    }


    public String getResource_id() {
        return resource_id;
    }
    
    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    @Override
    public String toString() {
        return "BasePushMessage [pushid=" + pushid + ", sound=" + sound + ", action=" + action
                + ", uri=" + uri + ", badge=" + badge + ", alert=" + alert + ", resource_id=" + resource_id + "]";
    }
    
    public static PushMessageModel from(Intent intent) {
        PushMessageModel pmm = new PushMessageModel();
        setFromIntent(intent, pmm);
        return pmm;
    }
}
