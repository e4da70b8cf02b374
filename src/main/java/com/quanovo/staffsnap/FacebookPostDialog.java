/*
 * Builds and shows a custom dialog that posts a message, optionally with a photo, to the user's
 * Facebook feed through the active session. setDialogIds must be called first, since it loads the
 * layout and binds the views that setInitialText, setImage, setLink and the submit button use. In
 * PHOTO mode the image view is filled from the network by the image cache manager, and submitting
 * sends its bitmap to me/photos; TEXT mode posts to me/feed with no picture. A non-cancelable
 * progress dialog covers the request, and its callback shows any error in an alert and then closes
 * the post dialog.
 */
package com.quanovo.staffsnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

public class FacebookPostDialog {

	private static final String TAG = "FacebookPostDialog";
	
	/**
	 * Chooses the request path and whether a picture is attached; the one-argument constructor
	 * uses PHOTO.
	 */
	public static enum Mode { TEXT, PHOTO };
	
	private Context mContext;
	private Dialog mPostDialog;
	private EditText mEditMessage;
	private Button mButtonSubmit;
	private TextView mTextLink;
	private ImageView mImagePhoto;
	private ProgressBar mProgressPhoto;
	private HttpImageCacheManager mHICM;
	private ProgressDialog mProgressDialog;
	private Mode mMode;
	
    public FacebookPostDialog(Activity activity) {
    	mContext = activity;
    	mPostDialog = new Dialog(activity);
		mPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPostDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mHICM = new HttpImageCacheManager(activity);
		mMode = Mode.PHOTO;
    }	

    public FacebookPostDialog(Activity activity, Mode mode) {
    	mContext = activity;
    	mPostDialog = new Dialog(activity);
		mPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPostDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mHICM = new HttpImageCacheManager(activity);
		mMode = mode;
    }	

	public FacebookPostDialog setDialogIds(int layoutId, int titleTextId, int tweetEditId, int backButtonId, int postButtonId,
										   int linkTextId, int photoImage, int photoProgress) {
		mPostDialog.setContentView(layoutId);
		
		TextView textTitle = (TextView)mPostDialog.findViewById(titleTextId);		

		mEditMessage = (EditText)mPostDialog.findViewById(tweetEditId);

		mButtonSubmit = (Button)mPostDialog.findViewById(postButtonId);
		mButtonSubmit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPhoto();
			}
		});
		mTextLink = (TextView)mPostDialog.findViewById(linkTextId);
		
		mImagePhoto = (ImageView)mPostDialog.findViewById(photoImage);
		// The photo starts hidden, and the progress bar shows only in PHOTO mode, where an image
		// is expected.
		mImagePhoto.setVisibility(View.INVISIBLE);
		mProgressPhoto = (ProgressBar)mPostDialog.findViewById(photoProgress);
		mProgressPhoto.setVisibility(mMode == Mode.PHOTO ? View.VISIBLE : View.GONE);
		
		mPostDialog.findViewById(backButtonId).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPostDialog.dismiss();
			}
		});
		
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("書き込み中...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Non-cancelable, so the spinner stays until the request callback dismisses it.
		mProgressDialog.setCancelable(false);
		
		return this; 	
	}
	
	
    public FacebookPostDialog setInitialText(String message) {
		mEditMessage.append(message);
		// The text is appended to any existing content and the cursor is then moved to the start.
		mEditMessage.setSelection(0);
    	return this;
    }
    
    public FacebookPostDialog setImage(String url) {
		// Load the image from network.
		mHICM.request(url, mImagePhoto, mProgressPhoto);
		return this;
    }
	
    public FacebookPostDialog setLink(String url) {
		mTextLink.setText(url);
		return this;
	}
    
	public void show() {
		mPostDialog.show();
	}


	private void sendPhoto() {
		Log.d(TAG, "enter sendPhoto()");

		Bundle parameters = new Bundle(1);
		
		if ( mMode == Mode.PHOTO ) {
			// If nothing has loaded yet the drawable is null and the bundled Facebook icon is sent
			// instead, so a PHOTO post always carries a picture.
			BitmapDrawable bd = (BitmapDrawable)mImagePhoto.getDrawable();
			Bitmap image;
			if ( bd != null ) {
				image = bd.getBitmap();
			} else {
				image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_facebook);
			} 
			parameters.putParcelable("picture", image);
		}
		
		// The link text follows the message after one space, so "Hi" and "abc" give "Hi abc"; with
		// an empty link the message ends in a space.
		parameters.putString("message", mEditMessage.getText().toString() + " " + mTextLink.getText().toString());
		
		Session session = Session.getActiveSession();
		// Without an active session the method only logs and returns: no progress dialog appears
		// and the post dialog stays open.
		if ( session == null ) {
			Log.e(TAG, "session is null!", null);
			return;
		}
		
		// The permissions are only logged; nothing here checks for a particular one.
		Log.d(TAG, "checking permissions (" + session.getPermissions().size() + "):");
		for ( String permission : session.getPermissions() ) {
			Log.d(TAG, permission);
		}
		
		String requestPath;
		switch ( mMode ) {
		case TEXT:
			requestPath = "me/feed";
			break;
		case PHOTO:
			requestPath = "me/photos";
			break;
		default:
			requestPath = "me/feed";
		}
		Request request = new Request(
				Session.getActiveSession(), requestPath, parameters, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// Runs on success and failure alike, so the post dialog closes either way
						// after any error is shown.
						mProgressDialog.dismiss();
						showMessageIfError(response.getGraphObject(), response.getError());
						mPostDialog.dismiss();
					}
				});
		mProgressDialog.show();
		request.executeAsync();
	}

	private void showMessageIfError(GraphObject result, FacebookRequestError error)  {
		// Success only logs; an error opens an alert over the construction context whose OK button
		// just closes it.
		if ( error == null ) {
			Log.d(TAG, "FacebookRequestError: null");
		} else {
			String dialogTitle = "エラーが発生しました";
			String dialogBody = error.getErrorMessage();
			Log.d(TAG, "FacebookRequestError: " + error.getErrorMessage() + "(code:" + error.getErrorCode() + ")");
			new AlertDialog.Builder(mContext)
				.setTitle(dialogTitle)
				.setMessage(dialogBody)
				.setPositiveButton("OK", null)
				.show();
		}
	}
	
	
}
