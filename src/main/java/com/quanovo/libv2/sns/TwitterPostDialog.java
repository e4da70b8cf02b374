/*
 * Shows a dialog for composing a tweet, counts the characters left out of 140, and posts the text,
 * with an optional file attached, through a supplied Twitter client. Setup is chained:
 * setDialogIds sets the layout and finds the views, so it must come before setInitialText and
 * setTwitterClient, which use them. setFile can be called any time before submit. Posting runs in
 * an AsyncTask, which dismisses the dialog and shows a toast on any failure.
 */
package com.quanovo.libv2.sns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.libv2.util.Log;

import java.io.File;

import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

public class TwitterPostDialog {

	private static final String TAG = "TwitterPostDialog";

	private static final int MAX_CHARS = 140;

	private final Context mContext;

	class TweetWithPhotoTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Any exception replaces "success" with its message, so a failure whose message is
			// null still reads as a failure in onPostExecute.
			String result = "success";
			final String tweetText = params[0];

			try {
				// Also posts a tweet without a file, so that no network call runs on the main thread.
				if (mFile == null) {
					mTwitter.setStatus(tweetText);
				} else {
					mTwitter.updateStatusWithMedia(tweetText, null, mFile);
				}
			} catch (TwitterException e) {
				Log.e(TAG, e.getMessage(), e);
				result = e.getMessage();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				result = e.getMessage();
			}

			return result;
		}

		@Override
	    protected void onPostExecute(String result) {
			mPostDialog.dismiss();
			// Every non-success result shows the same duplicate-tweet toast, whatever the actual
			// error was.
			if (! "success".equals(result)) {
				Toast.makeText(mContext, "2回続けて同じツイートをしようとしています。処理を中止します。", Toast.LENGTH_LONG).show();
			}
			return;
	    }
	}

	private final Dialog mPostDialog;
	private Twitter mTwitter;
	private File mFile;

	private Button mButtonSubmit;
	private EditText mEditMessage;
	private TextView mTextCounter;

	public TwitterPostDialog(Activity activity) {

		mContext = activity;
		mPostDialog = new Dialog(activity);
		// The no-title feature has to be requested before setContentView, which is why it is set
		// here, ahead of setDialogIds.
		mPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public TwitterPostDialog setDialogIds(
			int dialogLayout, int textTitle, int editMessage, int textCounter,
			int btnCancel, int btnSubmit) {

		mPostDialog.setContentView(dialogLayout);

		mPostDialog.findViewById(textTitle);
		mEditMessage = (EditText) mPostDialog.findViewById(editMessage);
		mEditMessage.addTextChangedListener(mTextWatcher);
		mTextCounter = (TextView) mPostDialog.findViewById(textCounter);
		mTextCounter.setText("" + MAX_CHARS);
		mButtonSubmit = (Button) mPostDialog.findViewById(btnSubmit);

		mPostDialog.findViewById(btnCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPostDialog.dismiss();
					}
				});

		return this;
	}

	public TwitterPostDialog setInitialText(String text) {
		// The text is appended to any existing content and the cursor is moved to the start. The
		// counter is then set directly; for example, 20 characters leave "120".
		mEditMessage.append(text);
		mEditMessage.setSelection(0);

		String charCounter = String.valueOf(MAX_CHARS
				- mEditMessage.getText().toString().length());

		mTextCounter.setText(charCounter);

		return this;
	}

	public TwitterPostDialog setTwitterClient(Twitter twitter) {
		mTwitter = twitter;
		// The submit action is attached only here, so until a client is set, this class gives the
		// submit button nothing to do.
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = mEditMessage.getText().toString();
				if (mFile == null) {
					try {
						// The dialog closes before posting. Every failure of the post shows the
						// duplicate-tweet toast.
						mPostDialog.dismiss();
						new TweetWithPhotoTask().execute(msg);

					} catch (TwitterException e) {
						Toast.makeText(mContext, "2回続けて同じツイートをしようとしています。処理を中止します。", Toast.LENGTH_LONG).show();
						Log.e(TAG, e.getMessage(), e);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					// With a file attached, the dialog stays open during the upload and is
					// dismissed by onPostExecute.
					new TweetWithPhotoTask().execute(msg);
				}
			}
		});
		return this;
	}

	public void show() {
		mPostDialog.show();
	}

	protected TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The count can go negative, so 150 characters show "-10"; nothing here blocks posting
			// over the limit.
			String charCounter = "" + (MAX_CHARS - s.length());
			mTextCounter.setText(charCounter);
		}
	};

	public void setFile(File file) {
		mFile = file;
	}
}
