package com.quanovo.staffsnap.base;

import android.os.Bundle;

import com.facebook.Session;

/**
 * Base for the activity that holds the Facebook session. On creation it takes over the session
 * that is already active, so getFacebookSession() and Session.getActiveSession() agree.
 */
public abstract class EFBaseFacebookActivity extends EFBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 有効なFacebookセッションを引き継ぐ
		setFacebookSession(Session.getActiveSession());
	}

	// Facebookセッション
	abstract public Session getFacebookSession();

	abstract public void setFacebookSession(Session session);
}
