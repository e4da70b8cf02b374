/*
 * Collects the app's constant setting keys, API paths, tag paths and scheme strings, plus four
 * static helpers that append an API path constant to the base returned by
 * AppConfig.getApiBase2_1(). The NEED_TO_REFRESH_* keys name boolean settings that screens raise
 * when cached server data should be fetched again. For example, BlogDetailFragment sets
 * NEED_TO_REFRESH_BLOG_LIKE after a like toggle. Every field is final and no instance state
 * exists. The URL helpers build a new string on each call, so they pick up whatever base AppConfig
 * returns at that moment.
 */
package com.quanovo.staffsnap;

/**
 * All members are static, so callers read them as AppCostomizedConfig.NAME without creating an
 * instance.
 */
public class AppCostomizedConfig {

	/**
	 * インストール時のフラグを保存するキー
	 */
	public final static String USER_ACTION_FLAG_INSTALLATION = "user_action_flag_installation";

	/**
	 * 各データ保存時に一緒に保存するタイムスタンプのキー
	 */
	public static final String LIKE_DATA_UPDATE_TIMESTAMP = "like_data_update_timestamp";

	/**
	 * Snapカテゴリ情報取得 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_TOP_DATA = "need_to_refresh_top_data";
	/**
	 * アイテム情報_all 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_ITEM_ALL = "need_to_refresh_item_all";

	/**
	 * アイテムカテゴリ_all 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_ITEM_CATEGORY_ALL = "need_to_refresh_item_category_all";

	/**
	 * スタイリング_all 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_STYLING_ALL = "need_to_refresh_styling_all";

	/**
	 * ニュース・お知らせ（Info）_all 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_NEWS_INFO = "need_to_refresh_news_info";

	/**
	 * クーポン 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_COUPON = "need_to_refresh_coupon";

	/**
	 * ブログのLikeしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_BLOG_LIKE = "need_to_refresh_blog_like";

	/**
	 * ブランドのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_BRAND_FOLLOW = "need_to_refresh_brand_follow";

	/**
	 * ショップのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_SHOP_FOLLOW = "need_to_refresh_shop_follow";

	/**
	 * ショップブログのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_BLOG_FOLLOWSHOP = "need_to_refresh_blog_followshop";

	/**
	 * ブランドブログのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_BLOG_FOLLOWBRAND = "need_to_refresh_blog_followbrand";

	/**
	 * アイテムのLikeしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_ITEM_LIKE = "need_to_refresh_item_like";

	/**
	 * アイテムのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_ITEM_FOLLOW = "need_to_refresh_item_follow";

	/**
	 * サイズ・在庫のフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_STOCK_FOLLOW = "need_to_refresh_stock_follow";

	/**
	 * 新着・特集のフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_NEWS_FOLLOW = "need_to_refresh_news_follow";

	/**
	 * スタイリングのフォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_STYLING_FOLLOW = "need_to_refresh_styling_follow";

	/**
	 * スタイリングのLikeしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_STYLING_LIKE = "need_to_refresh_styling_like";

	/**
	 * Snap Top Link タイムスタンプのキー
	 */
	public static final String PREFERENCE_LAST_SHOW_APP_TOP_LINK = "last_show_app_top_link";

	/**
	 * 新着・特集のカテゴリー別フォローしたもの 更新フラグのキー
	 */
	public static final String NEED_TO_REFRESH_ITEM_CATEGORY_FOLLOW = "need_to_refresh_item_category_follow";

	/**
	 * 通知表示タイプ画面用キー
	 */
	public final static String DISPLAY_MODE = "display_mode";

	/**
	 * Like・フォロー等のキー一覧
	 */
	public final static String ITEM_LIKE = "item_like";
	/**
	 * These short keys, together with ITEM_LIKE above, name like, follow and coupon state.
	 * BLOG_LIKE has the same value as the type string BlogDetailFragment passes to
	 * addRquestFollow, so changing one without the other would split them.
	 */
	public final static String COUPON_CONSUME = "coupon_consume";
	public final static String BLOG_LIKE = "blog_like";
	public final static String BRAND_FOLLOW = "brand_follow";
	public final static String SHOP_FOLLOW = "shop_follow";
	public final static String FOLLOWED_BRAND = "followed_brand";
	public final static String FOLLOWED_SHOP = "followed_shop";
	public final static String STYLING_LIKE = "styling_like";

	/**
	 * 各APIパラメータ等
	 */
	public final static String GET_APP_TOP_LINK = "/contents/AppTopLink";
	/**
	 * This is a key name, not an address, even though it sits among the URL constants.
	 */
	public final static String APP_VERSION_NAME = "app_version_name";
	public final static String EULA_URL = "http://www.brand-portal.example/staffsnap/app/kiyaku.html";
	public final static String PRIVACY_POLICY_URL = "http://www.brand-portal.example/staffsnap/app/privacypolicy.html";
	public final static String HELP_URL = "http://www.brand-portal.example/staffsnap/app/help.html";
	public final static String CORPORATE_SITE_URL = "";
	public final static String ONLINE_SHOP_URL = "";
	public final static String FAQ_URL = "";
	public final static String STATUS_URL = "";
	public final static String CONTACTUS_URL = "";
	/**
	 * This is a fixed literal rather than a value read from the installed package, so raising the
	 * app's version does not change it.
	 */
	public final static String CONTACTUS_APP_VERSION = "2.0.0";
	public final static String AGREE_URL = "";

	/**
	 * 紹介動画URL
	 */
	public final static String INTRO_MOVIE_URL = "http://intro-video.example/etc/redir/youtube/index.html";

	/**
	 * 著作権表示URL
	 */
	public final static String COPYRIGHT_URL = "http://www.brand-portal.example/staffsnap/app/copyright.html";

	/**
	 * SV取り扱い店舗のタグ
	 */
	public final static String TAG_SHOP_SV_LOGO = "company.shop.category.\u30BF\u30A4\u30D7.SV\u53D6\u308A\u6271\u3044\u5e97\u8217";

	/**
	 * Tag values are dotted paths, and the segment after "category" picks the group within a
	 * content type.
	 */
	public final static String TAG_NEWS_INFO = "company.free.INFORMATION";
	public final static String FEATURE_TAG_FEATURE = "company.news.category.StaffSnap.Feature";
	public final static String FEATURE_TAG_NEWS = "company.news.category.StaffSnap.News";
	/**
	 * Joins the two feature tags with a comma, giving
	 * "company.news.category.StaffSnap.Feature,company.news.category.StaffSnap.News". This is the
	 * same comma-joined form GENDER_TAG_ALL uses for several tags at once.
	 */
	public final static String FEATURE_TAG_ALL = FEATURE_TAG_FEATURE + "," + FEATURE_TAG_NEWS;

	/*
	 * クーポン・特典のカテゴリー用のタグ
     */
	public final static String TAG_COUPON = "company.coupon.category.\u30AF\u30FC\u30DD\u30F3\u7A2E\u5225.\u30AF\u30FC\u30DD\u30F3";
	/**
	 * TAG_EXTRA_COMMON and TAG_EXTRA_BRAND each add one more dotted segment to TAG_EXTRA, so a
	 * string prefix check against TAG_EXTRA matches all three.
	 */
	public final static String TAG_EXTRA = "company.coupon.category.\u30AF\u30FC\u30DD\u30F3\u7A2E\u5225.\u7279\u5178";
	public final static String TAG_EXTRA_COMMON = "company.coupon.category.\u30AF\u30FC\u30DD\u30F3\u7A2E\u5225.\u7279\u5178.\u5171\u901A";
	public final static String TAG_EXTRA_BRAND = "company.coupon.category.\u30AF\u30FC\u30DD\u30F3\u7A2E\u5225.\u7279\u5178.\u30D6\u30E9\u30F3\u30C9";

	/**
	 * geocoding URL (GoogleMapAPI)
	 */
	public final static String GEOCODING_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";

	/**
	 * The two Maps endpoints differ: GEOCODING_URL is the place text-search endpoint and this one
	 * is the geocode endpoint. Both paths end in json, so both return JSON.
	 */
	public final static String REVERSE_GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * SplashImages のURL
	 */
	public final static String SPLASH_IMAGE_URL = "http://static.staging.vendor-cloud.example/media/staff_snap_splash_image.json";
	
	/**
	 * Splash Images のAPIパス
	 */
	public final static String GET_SPLASH_IMAGE = "/contents/StaffSnapSplash";

	/**
	 * Joins AppConfig.getApiBase2_1() with GET_SPLASH_IMAGE at call time. Unlike the fixed
	 * absolute SPLASH_IMAGE_URL above, this address follows whatever API base is configured.
	 */
	public static String getURLSplashImage() {

		return AppConfig.getApiBase2_1() + GET_SPLASH_IMAGE;
	}

	/**
	 * フォローブランドの最小数
	 */
	public final static int HAVE_FOLLOW_BRAND_MINIMAM = 0;

	/*
	 * 表示モード（リスト、タイムライン）
	 */
	public final static String DISPLAY_MODE_LIST = "list";
	/**
	 * The two possible values of a list or timeline display mode.
	 */
	public final static String DISPLAY_MODE_TIMELINE = "timeline";

	/**
	 * 4秒
	 */
	public final static long SLIDE_WAIT_MSEC = 4 * 1000;

	/** 性別タグの設定キーと値 */
	public final static String PREFERENCE_GENDER_TAG = "preference_gender_tag";
	/**
	 * The stored values are plain words ("all", "men", "women"), not the ac.genre tag strings in
	 * GENDER_TAG_*, so the two sets cannot be swapped for one another.
	 */
	public final static String PREFERENCE_GENDER_TAG_ALL = "all";
	public final static String PREFERENCE_GENDER_TAG_MEN = "men";
	public final static String PREFERENCE_GENDER_TAG_WOMEN = "women";

	/**
	 * v1からの移行用パラメータ
	 */
	public final static String V1_MIGRATION_PREFERENCE_FILE = "USER_SETTING";
	/**
	 * Entry names inside the settings file named by V1_MIGRATION_PREFERENCE_FILE.
	 */
	public final static String V1_MIGRATION_MAIL = "mail";
	public final static String V1_MIGRATION_PASSWORD = "passwd";

	/**
	 * v1マイグレーションを終わったかどうかのフラグ
	 */
	public final static String PREFERENCE_FINISHED_V1_MIGRATION = "finished_v1_migration";

	/**
	 * 設定ハイライトダイアログを表示済みかどうかのフラグ
	 */
	public final static String PREFERENCE_DID_SHOW_SETTING_HIGHLIGHT_DIALOG = "did_show_setting_highlight_dialog";

	/*********************
	 * SNSで投稿する際の定形文
	 */
	public final static String SNS_PRE_MESSAGE = "";

    /*********************
     * アプリダウンロードページURL
     */
    public final static String MY_APP_DOWNLOAD_PAGE = "https://www.google.co.jp/";

    /*****************
     * TagpicBase情報取得のApi IDで使用するキー
     */

    /**
     * トレンドワードのApi ID
     */
    public final static String TREND_TAG_PATH = "company.snap.category.\u30C8\u30EC\u30F3\u30C9";
    /**
     * Each tag group below pairs a *_TAG_PATH with a *_TAG_NAME label. Only the trend, style and
     * scene groups also have a *_TAG_HEADER_TITLE; the item and color groups have none.
     */
    public final static String TREND_TAG_NAME = "\u30C8\u30EC\u30F3\u30C9\u30EF\u30FC\u30C9";
    public final static String TREND_TAG_HEADER_TITLE = "Trend Word";
    /**
     * トレンドワードのAPIパス
     */
    public final static String GET_TREND_WORDS = "/contents/Trendword";

    /**
     * The annotation only silences javadoc warnings. The method follows the same shape as
     * getURLSplashImage, returning the base plus GET_TREND_WORDS.
     */
    @SuppressWarnings("javadoc")
	public static String getURLTrendWords() {

        return AppConfig.getApiBase2_1() + GET_TREND_WORDS;
    }

    /**
     * アイテムカテゴリのApi ID
     */
    public final static String ITEM_TAG_PATH = "ac.product.category";
    /**
     * The item, style, color and gender tags use the "ac." namespace, while the trend, shop, news
     * and coupon tags start with "company.".
     */
    public final static String ITEM_TAG_NAME = "\u30A2\u30A4\u30C6\u30E0";
    /**
     * スタイルタグのApi ID
     */
    public final static String STYLE_TAG_PATH ="ac.style";
    public final static String STYLE_TAG_NAME = "\u30B9\u30BF\u30A4\u30EB";
    public final static String STYLE_TAG_HEADER_TITLE = "Style";

    /**
     * カラータグのApi ID
     */
    public final static String COLOR_TAG_PATH = "ac.colorfamily";
    public final static String COLOR_TAG_NAME = "\u30AB\u30E9\u30FC";

    /**
     * シーンタグのApi ID
     */
    public final static String SCENE_TAG_PATH = "ac.scene";
    public final static String SCENE_TAG_NAME = "\u30B7\u30FC\u30F3";
    public final static String SCENE_TAG_HEADER_TITLE = "Scene";

    /**
     * 性別タグのApi ID
     */
    public final static String GENDER_TAG_ALL = "ac.genre.MEN,ac.genre.WOMEN";
    /**
     * GENDER_TAG_ALL is GENDER_TAG_MEN and GENDER_TAG_WOMEN joined by a comma, but it is written
     * out as a literal. Editing either single tag does not update it.
     */
    public final static String GENDER_TAG_MEN = "ac.genre.MEN";
    public final static String GENDER_TAG_WOMEN = "ac.genre.WOMEN";

    /**
     * 全てのタブを取得
     */
    public final static String GET_FEATURE_TAB_LIST = "/contents/FeatureTabList";

	/**
	 * This helper and the next two follow one pattern: the base from AppConfig.getApiBase2_1()
	 * plus a path, for example base + "/contents/FeatureTabList".
	 */
	public static String getURLFeatureTabList() {

		return AppConfig.getApiBase2_1() + GET_FEATURE_TAB_LIST;
	}

    public final static String GET_SNAP_TAB_LIST = "/contents/SnapTabList";

	public static String getURLSnapTabList() {

		return AppConfig.getApiBase2_1() + GET_SNAP_TAB_LIST;
	}

	/**
	 * Uses GET_APP_TOP_LINK, which is declared with the other API parameters near the top of the
	 * class rather than beside this method.
	 */
	public static String getURLAppTopLink() {

		return AppConfig.getApiBase2_1() + GET_APP_TOP_LINK;
	}


    /******************
     * メッセージ情報関連
     */
    public final static String GET_MESSAGE_INFO = "/message_info";
    /**
     * The message paths have no "/contents" prefix and no helper here, so callers must supply the
     * base address themselves.
     */
    public final static String GET_MESSAGE_LIST = "/message_select";
    public final static String GET_MESSAGE_DETAIL = "/message_fetch";

    public final static String GET_MESSAGE_ALL_READ = "/message_mark_read_all";

    /**
     * AppLink Api
     */
    public final static String APP_TOP_LINK_TAGS = "tags";
    /**
     * Field names for AppLink API data. They are used exactly as written, including the camel-case
     * btnTitle.
     */
    public final static String APP_TOP_LINK_KEYWORDS = "keywords";
    public final static String APP_TOP_LINK_TAGP = "tagp";
    public final static String APP_TOP_LINK_BRANDS = "brands";
    public final static String APP_TOP_LINK_SCHEME = "scheme";
    public final static String APP_TOP_LINK_TITLE = "title";
    public final static String APP_TOP_LINK_MESSAGE = "message";
    public final static String APP_TOP_LINK_BUTTON_TITLE = "btnTitle";

    public final static String APP_TOP_LINK_SCHEME_BASE = "ac-staffsnap://";
    public final static String APP_TOP_LINK_SCHEME_DAILY_TAB = APP_TOP_LINK_SCHEME_BASE + "snap/list?tab=dailyranking";
    public final static String APP_TOP_LINK_SCHEME_WEEKLY_TAB = APP_TOP_LINK_SCHEME_BASE + "snap/list?tab=weeklyranking";
    public final static String APP_TOP_LINK_SCHEME_MONTHLY_TAB = APP_TOP_LINK_SCHEME_BASE + "snap/list?tab=monthlyranking";
    /**
     * The find routes differ only in their last path segment (trendword, itemcolor, style, scene,
     * brands).
     */
    public final static String APP_TOP_LINK_SCHEME_FIND_BY_TRENDWORD = APP_TOP_LINK_SCHEME_BASE + "find/trendword";
    public final static String APP_TOP_LINK_SCHEME_FIND_BY_ITEM_AND_COLOR = APP_TOP_LINK_SCHEME_BASE + "find/itemcolor";
    public final static String APP_TOP_LINK_SCHEME_FIND_BY_STYLE = APP_TOP_LINK_SCHEME_BASE + "find/style";
    public final static String APP_TOP_LINK_SCHEME_FIND_BY_SCENE = APP_TOP_LINK_SCHEME_BASE + "find/scene";
    public final static String APP_TOP_LINK_SCHEME_FIND_BY_BRANDS = APP_TOP_LINK_SCHEME_BASE + "find/brands";
    public final static String APP_TOP_LINK_SCHEME_BRAND_FOLLOW_PAGE = APP_TOP_LINK_SCHEME_BASE + "brand/list";

    public final static String APP_API_PROTOCOL = "app-api://";
    public final static String APP_API_SHOW_SNAP = APP_API_PROTOCOL + "show_snap";

	/**
	 * 検索履歴
	 */
	public final static String SEARCH_HISTORY = "search_history";


	/**
	 * 天気Lat,lng
	 */
	public final static String WEATHER_LOCATION_LAT = "weather_location_lat";
	/**
	 * Latitude and longitude are kept under separate keys, so a saved location is read back from
	 * two entries.
	 */
	public final static String WEATHER_LOCATION_LNG = "weather_location_lng";
	public final static String WEATHER_LOCATION_CHANGED = "weather_location_changed";
	public final static String WEATHER_LOCATION_HISTORY = "weather_location_history";
	public final static String WEATHER_LOCATION_NAME = "weather_location_name";


	/**
	 * 初期化状態のキー
	 */
	public final static String INIT_TYPES = "init_types";
	/**
	 * Key names for initialization state, alongside INIT_TYPES.
	 */
	public final static String INIT_STORE = "init_store";
	public final static String INIT_FINISH = "init_finish";

}
