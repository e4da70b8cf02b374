/*
 * Shows a splash screen while startup data is prepared, then after a delay opens either an info
 * screen or the top screen. Each resume logs a one-time install action. If an older login setting
 * holds both a mail and a password, it logs in with them first. Both paths end in continueLoading,
 * which shows the last cached splash image from a local SQLite table, starts background requests
 * for the splash image list and two HTML wrapper templates, and schedules mKickTask. Listeners
 * built once in onCreate store template headers and footers in app settings and save a newer
 * splash image into the same table.
 */
package com.quanovo.staffsnap;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.EverforthEasyTracker;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.model.HTMLWrapperModel;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.SplashImageModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    
    private ImageView mSplashImage;
    private ViewGroup mSplashBackground;
    /**
     * URL of the splash image read from the database, or "" when none was read. The image listener
     * compares downloads against it, and saveSplashImage uses it to choose between insert and
     * update.
     */
    private String mCurrentSplashImageURL;

    /**
     * Runs mKickTask after a delay on the thread that created the activity. onPause removes the
     * task, so leaving before it fires cancels navigation until the next resume schedules it
     * again.
     */
    private Handler mHander = new Handler();
    private AppSettingManager mSetting;
    private HttpImageCacheManager mHICM;
    private JsonCacheManager mClient;
    private UserLoginManager mULM;
    private FailOverOnLoadListener<HTMLWrapperModel> mHTMLWrapperListener;
    private FailOverOnLoadListener<HTMLWrapperModel> mHTMLWrapperForBlogListener;
    private FailOverOnLoadListener<SplashImageModel> mSplashImageListener;
    private HttpImageCacheManager.OnLoadImageListener mOnLoadImageListener;
    private UserLoginManager.OnLoginListener mLoginListener;

    private String mNewVersionName;

    private DBHelper mDBHelper;

    /**
     * Set on a back key press and never cleared in this class. Once true, mKickTask returns
     * without opening another screen.
     */
    private boolean mBackKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        mHICM = new HttpImageCacheManager(this);
        mSetting = new AppSettingManager(getApplicationContext());
        mClient = JsonCacheManagerBuilder.build(getApplicationContext());

        mULM = UserLoginManager.getInstance(getApplicationContext());

        EverforthEasyTracker.setEnabled(true);

        // Compared with the stored "app_version_name" in mKickTask. A stored "1.9.0" differs and
        // opens InfoActivity, while "2.0.0" opens TopActivity.
        mNewVersionName = "2.0.0";
        
        mSplashImage = (ImageView) findViewById(R.id.splash_image);
        mSplashBackground = (ViewGroup) findViewById(R.id.splash_background);

        mDBHelper = new DBHelper(this);

        // The listeners pass mClient to their constructors, so mClient, mHICM and mSetting must be
        // assigned before this call.
        setupListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        EverforthEasyTracker.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EverforthEasyTracker.onStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHander.removeCallbacks(mKickTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the log is sent, so the install action is logged at most once per
        // stored settings.
        if(!mSetting.getBoolean("user_action_flag_installation")) {
        	mSetting.setBoolean("user_action_flag_installation", true);
        	
        	EverforthSendLog.getInstance().sendView(
    				this, 
    				SendLogModelBuilder.getActionLogModel(SLConst.UAConst.Kind.INSTALL, SLConst.UAConst.MediaContext.SYSTEM, "", ""));
        }

        boolean finishedV1Migration = mSetting.getBoolean("finished_v1_migration");
        
        // Until migration is marked finished, each resume checks the older "USER_SETTING"
        // preferences for saved credentials.
        if(!finishedV1Migration) {
            SharedPreferences v1Pref = this.getSharedPreferences("USER_SETTING", MODE_PRIVATE);
            String v1Mail = v1Pref.getString("mail", "");
            String v1Password = v1Pref.getString("passwd", "");

            // Both values must be non-empty to attempt a login. The login result reaches
            // mLoginListener, and both of its callbacks call continueLoading, so the splash timer
            // only starts after the login attempt ends.
            if(!v1Mail.equals("") && !v1Password.equals("")) {
                mULM.login(this, v1Mail, v1Password, false, mLoginListener);
            }
            else {
                mSetting.setBoolean("finished_v1_migration", true);
                continueLoading();
            }
        }
        else {
            continueLoading();
        }


    }

    private void continueLoading() {
        // Set on every path here, including after a failed migration login, so the older
        // credentials are tried at most once.
        mSetting.setBoolean("finished_v1_migration", true);

        // Must run before any splash image download is handled, because it sets
        // mCurrentSplashImageURL, which the image listener and saveSplashImage read.
        loadCurrentSplashImage();

        requestListData();

        // onResume calls this each time; any pending kick task is replaced by a new 2200 ms one.
        mHander.removeCallbacks(mKickTask);
        mHander.postDelayed(mKickTask, 2200);
    }


    private void setupListeners() {
        mHTMLWrapperListener = new FailOverOnLoadListener<HTMLWrapperModel>(this, mClient) {
            @Override
            public void onLoad(String url, HTMLWrapperModel model) {
                Log.d(TAG, "mHTMLWrapperListener onLoad()");
                // The meta string goes just before the first "</head>", found case-insensitively,
                // and the script string is appended to the end of the header. For example, with
                // "<html><HEAD></HEAD>" the index is 12, so the meta string lands between the two
                // head tags.
                StringBuffer header = new StringBuffer(model.getData().getHeader());
                int index = header.toString().toLowerCase().indexOf("</head>");
                header.insert(index, getString(R.string.html_meta));
                header.append(getString(R.string.html_javascript));

                StringBuffer footer = new StringBuffer(model.getData().getFooter());

                // The processed header and the raw footer replace any values stored under these
                // keys by earlier runs.
                mSetting.setString("pref_wrapper_header", header.toString());
                mSetting.setString("pref_wrapper_footer", footer.toString());
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
            }
        };

        // Processes the template exactly like mHTMLWrapperListener but stores it under the
        // "_for_blog" keys.
        mHTMLWrapperForBlogListener = new FailOverOnLoadListener<HTMLWrapperModel>(this, mClient) {
            @Override
            public void onLoad(String url, HTMLWrapperModel model) {
                Log.d(TAG, "mHTMLWrapperListener onLoad()");
                StringBuffer header = new StringBuffer(model.getData().getHeader());
                int index = header.toString().toLowerCase().indexOf("</head>");
                header.insert(index, getString(R.string.html_meta));
                header.append(getString(R.string.html_javascript));

                StringBuffer footer = new StringBuffer(model.getData().getFooter());

                mSetting.setString("pref_wrapper_header_for_blog", header.toString());
                mSetting.setString("pref_wrapper_footer_for_blog", footer.toString());
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
            }
        };

        mOnLoadImageListener = new HttpImageCacheManager.OnLoadImageListener() {
            public boolean onLoadImage(Bitmap orgBitmap,
                                       boolean isCache, String url, ImageView vi, View progress, Animation animation) {
                Log.d(TAG, "downloaded latest splash image from url: " + url);
                // On first use mCurrentSplashImageURL is "" when the table was empty, so any
                // downloaded image is saved. A URL equal to the cached one skips the write.
                if(!url.equals(mCurrentSplashImageURL)) {
                    Log.d(TAG, "splash image json has been updated! saving...");
                    saveSplashImage(orgBitmap, url);
                }
                else {
                    Log.d(TAG, "splash image is already up to date");
                }
                return false;
            }

            @Override
            public boolean onFailDownload(String url, ImageView vi, View progress, Animation animation) {
                Log.d(TAG, "unable to download latest splash image from url: " + url);
                return false;
            }
        };

        mSplashImageListener = new FailOverOnLoadListener<SplashImageModel>(this, mClient) {
            @Override
            public void onLoad(String url, SplashImageModel model) {
                // Base handling runs before the model is read. The list must be non-empty, because
                // the last entry is taken as the latest; with three images, index 2 is used.
                super.onLoad(url, model);
                if (model.getData() != null && model.getData().getImages().size() > 0) {
                    ArrayList<ImageData> splashImages = model.getData().getImages();
                    ImageData latestSplashImage = splashImages.get(splashImages.size() - 1);
                    String splashURL = latestSplashImage.getUrl();

                    Log.d(TAG, "latest splash image url: " + splashURL);

                    // The result arrives in mOnLoadImageListener, which decides whether to save
                    // the image.
                    mHICM.request(splashURL, mOnLoadImageListener);
                }
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
            }
        };

        mLoginListener = new UserLoginManager.OnLoginListener() {
            @Override
            public void onLoginSuccess() {
                // After a migrated login succeeds, cached JSON is dropped and the refresh flags
                // for blogs, news and coupons are set so those screens reload.
                mClient.clearAllCache();
                mSetting.setBoolean("need_to_refresh_blog_followbrand", true);
                mSetting.setBoolean("need_to_refresh_blog_followshop", true);
                mSetting.setBoolean("need_to_refresh_blog_like", true);
                mSetting.setBoolean("need_to_refresh_news_follow", true);
                mSetting.setBoolean("need_to_refresh_news_info", true);
                mSetting.setBoolean("need_to_refresh_coupon", true);
                continueLoading();
            }

            @Override
            public void onLoginFail() {
                // A failed login still continues startup, so the splash screen never waits on
                // credentials.
                continueLoading();
            }
        };

    }

    private void requestListData() {
        // Cache clearing is requested before both template requests are queued.
        mClient.requestCacheClear();
        RequestUrlUtil requestURL = new RequestUrlUtil();

        requestURL.setUrl("https://media-ref.example/ac/sp-template/html.json");
        // The same RequestUrlUtil is reused for each request, so parameters are cleared before
        // each one is built. Each call produces a GET URL with "_execution_mode=production".
        requestURL.clreaAllParams();
        requestURL.putParam("_execution_mode","production");
        mClient.requestGet(requestURL.getGetUrl(), HTMLWrapperModel.class, mHTMLWrapperListener);

        requestURL.setUrl("https://media-ref.example/ac/sp-template/html.json");
        requestURL.clreaAllParams();
        requestURL.putParam("_execution_mode","production");
        // Same URL and parameters as the previous request. Only the listener differs, so the
        // results are stored under the blog keys.
        mClient.requestGet(requestURL.getGetUrl(), HTMLWrapperModel.class, mHTMLWrapperForBlogListener);
    }

    // スプラッシュ終了タスク
    private Runnable mKickTask = new Runnable() {
        @Override
        public void run() {

            // A back key press before the delay ends stops the hand-off to the next screen.
            if (mBackKey) return;

            String oldVersionName = mSetting.getString("app_version_name");
            Intent intent;
            // getString is expected to return a non-null value here, because equals is called on
            // it directly.
            if (!oldVersionName.equals(mNewVersionName)) {
                intent = new Intent(SplashActivity.this, InfoActivity.class);
            } else {
            	intent = new Intent(SplashActivity.this, TopActivity.class);	
            }
            startActivity(intent);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 戻るボタンが押下された場合
            mBackKey = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void saveSplashImage(Bitmap orgBitmap, String url) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100. The bytes are what
        // loadCurrentSplashImage later decodes.
        orgBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] imageToSave = bos.toByteArray();

        long rowID;

        try {
            SQLiteDatabase myDB = mDBHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(DBHelper.COLUMN_URL, url);
            cv.put(DBHelper.COLUMN_IMAGE, imageToSave);

            // "" means nothing was read at load time, so a new row is inserted. Otherwise the row
            // with _id 1 is overwritten. insert returns the new row id, while update returns the
            // number of rows changed.
            if(mCurrentSplashImageURL.equals("")) {
                rowID = myDB.insert(DBHelper.TABLE_SPLASH_IMAGES, null, cv);
            }
            else {
                rowID = myDB.update(DBHelper.TABLE_SPLASH_IMAGES, cv, DBHelper.COLUMN_ID + " = 1", null);
            }

            Log.d(TAG, "Saved splash image in row #" + rowID);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private void loadCurrentSplashImage() {
        // Reset first, so an empty table or a failed query leaves "" and a later save inserts a
        // new row.
        mCurrentSplashImageURL = "";
        Bitmap currentImage = null;
        Cursor cursor;
        try {
            SQLiteDatabase myDB = mDBHelper.getReadableDatabase();

            String[] columns = { DBHelper.COLUMN_ID };
            cursor = myDB.rawQuery("SELECT * FROM " + DBHelper.TABLE_SPLASH_IMAGES + " ORDER BY ?", columns);
            int rowCount = cursor.getCount();

            // With no cached image, only a white background is shown while downloads proceed.
            if(rowCount < 1) {
                mSplashBackground.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            else {
                // The last row of the result supplies the shown image and the URL that later
                // downloads are compared against.
                cursor.moveToLast();
                int id = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_URL));
                Log.d(TAG, "got image from db: " + id + ", " + url);
                mCurrentSplashImageURL = url;

                byte[] imageAsBytes = cursor.getBlob(cursor.getColumnIndex(DBHelper.COLUMN_IMAGE));
                // Decodes the PNG bytes written by saveSplashImage and shows them as a drawable.
                currentImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                mSplashImage.setImageDrawable(new BitmapDrawable(getResources(), currentImage));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "going to get splash image json");
        // Runs whether or not the database read succeeded, and after mCurrentSplashImageURL has
        // been set for this pass.
        mClient.requestGet(AppCostomizedConfig.getURLSplashImage(), SplashImageModel.class, mSplashImageListener);
    }

    /**
     * Opens "staff_snap.db", which holds a single table of splash image URLs with their PNG bytes.
     */
    private class DBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "staff_snap.db";
        private static final int DATABASE_VERSION = 1;
        public static final String TABLE_SPLASH_IMAGES = "splash_images";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_IMAGE = "image";

        private static final String DATABASE_CREATE = 
        		"create table " + TABLE_SPLASH_IMAGES + "(" + 
        		COLUMN_ID + " integer primary key autoincrement," + 
        		COLUMN_URL + " text, " +
                COLUMN_IMAGE + " BLOB" + 
        		");";
        
        /**
         * No cursor factory is passed, so the platform's default cursor type is used.
         */
        public DBHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
        public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
        }

		/**
		 * Any schema version change drops the table and recreates it empty, so cached splash
		 * images are lost and the next download is inserted again.
		 */
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLASH_IMAGES);
			onCreate(db);
        }
    }
}
