/*
 * Opens the active Facebook session once in onCreate, after the superclass setup and with the
 * sign-in UI allowed, then passes the result to setFacebookSession. Each subclass decides where
 * the session is stored and returns it from getFacebookSession.
 */
package com.quanovo.staffsnap.base;

import android.os.Bundle;

import com.facebook.Session;

/**
 * Base for the activity that holds the Facebook session. On creation it opens the active session
 * (signing in when needed), so getFacebookSession() and Session.getActiveSession() agree.
 */
public abstract class EFBaseFacebookActivity extends EFBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Facebookセッションを開いて保持する
		setFacebookSession(Session.openActiveSession(this, true, null));
	}

	// Facebookセッション
	abstract public Session getFacebookSession();

	abstract public void setFacebookSession(Session session);
}
