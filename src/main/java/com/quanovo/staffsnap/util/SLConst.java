/*
 * Holds the fixed string values used to fill user-action log records and analytics events, grouped
 * as nested static classes so callers write paths such as SLConst.UAConst.Kind.REFER. UAConst
 * sorts its values by the log field they fill: kind, media context, trigger operation, resource,
 * resource filter, mediator and indication, with several groups left without members.
 * GoogleAnalyticsConstMessage repeats a subset of the same strings under event category and event
 * action. Every field is a public static String without final, so none is a compile-time constant:
 * they cannot serve as switch case labels, and an assignment anywhere changes the value for every
 * reader.
 */
package com.quanovo.staffsnap.util;

/**
 * Serves only as a namespace; it declares no fields or methods of its own, and no instance is
 * needed to reach the nested static values.
 */
public class SLConst {
	
	/**
	 * Values for the user-action log fields. In SendLogModelBuilder, getActionLinkTapLogModel
	 * passes Kind.REFER as the kind and Resouce.URL as the resource, while the other builder
	 * methods take these values as plain String arguments, so nothing checks that a caller uses
	 * one of them. The dotted MediaContext values read from general to specific, as in snap.list
	 * then snap.list.follow. ResouceFilter.ITEM_COLOR_BRANDS and ITEM_COLOR are single strings
	 * that contain commas, not lists, so a field filled with one carries the comma-joined text as
	 * it stands. Resouce and Mediator share eight values: snap, blog, news, coupon, productclass,
	 * message, shop and push.
	 */
	public static class UAConst{
		/** 目的 */
		public static class Kind{
			/** インストール */
			public static String INSTALL = "install";
			/** ユーザ登録 */
			public static String REGISTER = "register";
			/** ログイン */
			public static String LOGIN = "login";
			/** ログアウト */
			public static String LOGOUT = "logout";
			/** 一覧表示 */
			public static String LISTVIEW = "listview";
			/** ページ表示 */
			public static String PAGEVIEW = "pageview";
			/** いいね */
			public static String LIKE = "like";
			/** いいね取消 */
			public static String UNLIKE = "unlike";
			/** フォーカス(注目) */
			public static String FOCUS = "focus";
			/** 流入・参照 */
			public static String REFER = "refer";
			/** 消費 */
			public static String CONSUME = "consume";
			/** 遷移 */
			public static String NAVIGATE = "navigate";
			/** フォロー */
			public static String FOLLOW = "follow";
			/** フォロー解除 */
			public static String UNFOLLOW = "unfollow";
			/** 開封 */
			public static String UNSEAL = "unseal";
			/** ブラウザ表示 */
			public static String BROWSERVIEW = "browserview";
			/** ブラウザ閲覧 */
			public static String BROWSE = "browse";
			/** スワイプ */
			public static String SWIPE = "swipe";
			/** 検索 */
			public static String SEARCH = "search";
			/** 一括既読 */
			public static String MARKALL = "markall";
		}
		
		/** メディアコンテクスト */
		public static class MediaContext{
			/** システム */
			public static String SYSTEM = "system";
			/** アカウント(ログイン前) */
			public static String ACCOUNT = "account";
			/** スナップ一覧 */
			public static String SNAP_LIST = "snap.list";
			/** スナップ一覧：フォロー */
			public static String SNAP_LIST_FOLLOW = "snap.list.follow";
			/** スナップ一覧：フォローブランド */
			public static String SNAP_LIST_FOLLOW_BRAND = "snap.list.followbrand";
			/** スナップ一覧：フォローショップ */
			public static String SNAP_LIST_FOLLOW_SHOP = "snap.list.followshop";
			/** スナップ一覧：いいね */
			public static String SNAP_LIST_LIKE = "snap.list.like";
			/** スナップ一覧：天気 */
			public static String SNAP_LIST_WEATHER = "snap.list.weather";
			/** スナップ一覧：その他 */
			public static String SNAP_LIST_OTHER = "snap.list.other";
			/** スナップ詳細 */
			public static String SNAP_DETAIL = "snap.detail";
			/** スナップ詳細(全文) */
			public static String SNAP_DETAIL_FULL = "snap.detail.full";
			/** 記事一覧 */
			public static String BLOG_LIST = "blog.list";
			/** 記事一覧：フォロー */
			public static String BLOG_LIST_FOLLOW = "blog.list.follow";
			/** 記事一覧：フォローブランド */
			public static String BLOG_LIST_FOLLOW_BRAND = "blog.list.followbrand";
			/** 記事一覧：フォローショップ */
			public static String BLOG_LIST_FOLLOW_SHOP = "blog.list.followshop";
			/** 記事一覧：いいね */
			public static String BLOG_LIST_LIKE = "blog.list.like";
			/** 記事詳細 */
			public static String BLOG_DETAIL = "blog.detail";
			/** ニュース一覧 */
			public static String NEWS_LIST = "news.list";
			/** ニュース一覧：NEWS */
			public static String NEWS_LIST_NEWS = "news.list.news";
			/** ニュース一覧：特集 */
			public static String NEWS_LIST_FEATURE = "news.list.feature";
			/** ニュース一覧：ランキング */
			public static String NEWS_LIST_RANKING = "news.list.ranking";
			/** ニュース一覧：フォロー */
			public static String NEWS_LIST_FOLLOW = "news.list.follow";
			/** ニュース一覧：フォローブランド */
			public static String NEWS_LIST_FOLLOW_BRAND = "news.list.followbrand";
			/** ニュース一覧：フォローショップ */
			public static String NEWS_LIST_FOLLOW_SHOP = "news.list.followshop";
			/** ニュース一覧：いいね */
			public static String NEWS_LIST_LIKE = "news.list.like";
			/** ニュース詳細 */
			public static String NEWS_DETAIL = "news.detail";
			/** お知らせ一覧 */
			public static String MESSAGE_LIST = "message.list";
			/** お知らせ詳細 */
			public static String MESSAGE_DETAIL = "message.detail";
			/** ショップトップ */
			public static String SHOP_TOP = "shop.top";
			/** ショップ一覧 */
			public static String SHOP_LIST = "shop.list";
			/** ショップ一覧：ブランド別 */
			public static String SHOP_LIST_BYBRAND = "shop.list.bybrand";
			/** ショップ一覧：位置情報  */
			public static String SHOP_LIST_BYLOCATION = "shop.list.bylocation";
			/** ショップ一覧：地域別  */
			public static String SHOP_LIST_BYAREA = "shop.list.byarea";
			/** ショップ詳細 */
			public static String SHOP_DETAIL = "shop.detail";
			/** 設定：フォローブランド一覧 */
			public static String SETTING_FOLLOW_BRAND_LIST = "setting.follow.brand.list";
			/** 設定：フォローショップ一覧 */
			public static String SETTING_FOLLOW_SHOP_LIST = "setting.follow.shop.list";
			/** 設定 */
			public static String SETTING = "setting";
			/** アカウントトップ */
			public static String ACCOUNT_TOP = "account.top";
			/** アカウント登録 */
			public static String ACCOUNT_REGISTRATION = "account.registration";
			/** システムプッシュ */
			public static String SYSTEM_PUSH = "system.push";
			/** アプリブラウザ */
			public static String APPBROWSER = "appbrowser";
			/** 目移りトップ */
			public static String SEARCH_TOP = "search.top";
			/** 目移り：ITEM探す */
			public static String SEARCH_ITEM = "search.item";
			/** 目移り：COORDINATE探す */
			public static String SEARCH_COORDINATE = "search.coordinate";
			/** 目移り：TREND探す */
			public static String SEARCH_TREND = "search.trend";
			/** 目移り：SCENE探す */
			public static String SEARCH_SCENE = "search.scene";
			/** 目移り：STYLE探す */
			public static String SEARCH_STYLE = "search.style";
			/** 目移り：キーワード */
			public static String SEARCH_KEYWORDS = "search.keywords";
		}
		
		/** メディアコンテクスト補完子(バリエーション１) */
		public static class MediaContextQualifier{
			
		}

		/** トリガ操作 */
		public static class TriggerOperation{
			/** スクロール */
			public static String SCROLL = "scroll";
			/** リフレッシュ */
			public static String REFRESH = "refresh";
			/** 選択 */
			public static String SELECTION = "selection";
			/** スライド */
			public static String SLIDE = "slide";
			/** タップ */
			public static String TAP = "tap";
			/** 直接 */
			public static String DIRECT = "direct";
		}

		/** リソースタイプ */
		public static class Resouce{
			/** ユーザ */
			public static String USER = "user";
			/** スナップ */
			public static String SNAP = "snap";
			/** URL */
			public static String URL = "url";
			/** 記事 */
			public static String BLOG = "blog";
			/** ニュース */
			public static String NEWS = "news";
			/** クーポン */
			public static String COUPON = "coupon";
			/** 商品クラス */
			public static String PRODUCTCLASS = "productclass";
			/** メッセージ */
			public static String MESSAGE = "message";
			/** ショップ */
			public static String SHOP = "shop";
			/** マップ */
			public static String MAP = "map";
			/** 電話番号 */
			public static String PHONENUMBER = "phonenumber";
			/** ブランド */
			public static String BRAND = "brand";
			/** プッシュ */
			public static String PUSH = "push";
			
			
		}
		
		/** リソースID */
		public static class ResouceID{
			
		}
		
		/** リソース名 */
		public static class ResouceName{
			
		}
		
		/** リソースフィルタ */
		public static class ResouceFilter{
			/** フォロー */
			public static String FOLLOW = "follow";
			/** フォローブランド */
			public static String FOLLOW_BRAND = "followbrand";
			/** フォローショップ */
			public static String FOLLOW_SHOP = "followshop";
			/** いいね */
			public static String LIKE = "like";
			/** ブランド別 */
			public static String BRAND = "brand";
			/** 位置別 */
			public static String LOCATION = "location";
			/** 地域別 */
			public static String CATEGORIZED = "categorized";
			/** 写真検索：ITEM,COLOR,BRANDS */
			public static String ITEM_COLOR_BRANDS = "item,color,brands";
			/** 写真検索：目移り：ITEM,COLOR */
			public static String ITEM_COLOR = "item,color";
			/** トレンド検索 */
			public static String TRENDWORD = "trendword";
			/** シーン検索 */
			public static String SCENE = "scene";
			/** スタイル検索 */
			public static String STYLE = "style";
			
		}
		
		/** メディア */
		public static class Mediator{
			/** スナップ */
			public static String SNAP = "snap";
			/** 記事 */
			public static String BLOG  = "blog";
			/** ニュース */
			public static String NEWS  = "news";
			/** クーポン */
			public static String COUPON  = "coupon";
			/** 商品クラス */
			public static String PRODUCTCLASS  = "productclass";
			/** メッセージ */
			public static String MESSAGE  = "message";
			/** ショップ */
			public static String SHOP  = "shop";
			/** 設定 */
			public static String SETTING  = "setting";
			/** プッシュ */
			public static String PUSH  = "push";
		}
		/** メディアID */
		public static class MediatorID{
			
		}
		/** メディア名 */
		public static class MediatorName{
			
		}
		/** 状態 */
		public static class Indication{
			/** 既読 */
			public static String READ = "read";
			/** 重要 */
			public static String IMPORTANT = "important";
		}	
		
	}
	
	/**
	 * Strings for analytics events, grouped under the event field names category, action, label
	 * and value plus a screen tag; only the category and action groups declare any values.
	 */
	public static class GoogleAnalyticsConstMessage{
		
		/**
		 * Each value here has the same text as the UAConst.MediaContext field of the same name,
		 * except COUPON_DETAIL and PRODUCTCLASS_DETAIL, which have no MediaContext counterpart; so
		 * a media context string such as snap.detail matches its event category exactly.
		 */
		public static class EventCategory{
			public static String SYSTEM = "system";
			public static String ACCOUNT = "account";
			public static String SNAP_DETAIL = "snap.detail";
			public static String SNAP_DETAIL_FULL = "snap.detail.full";
			public static String BLOG_DETAIL = "blog.detail";
			public static String NEWS_DETAIL = "news.detail";
			/**
			 * coupon.detail and the productclass.detail below have no list category beside them,
			 * unlike snap, blog and news, whose list contexts exist only in MediaContext.
			 */
			public static String COUPON_DETAIL = "coupon.detail";
			public static String PRODUCTCLASS_DETAIL = "productclass.detail";
			public static String MESSAGE_DETAIL = "message.detail";
			public static String SHOP_DETAIL = "shop.detail";
			/**
			 * Only the brand follow list has a category here; MediaContext also defines
			 * setting.follow.shop.list, which has no event category.
			 */
			public static String SETTING_FOLLOW_BRAND_LIST = "setting.follow.brand.list";
			public static String SETTING = "setting";
			public static String SYSTEM_PUSH = "system.push";
		}
		
		/**
		 * Every value here equals the UAConst.Kind field of the same name; Kind has seven more
		 * (listview, pageview, navigate, browserview, browse, search, markall) that have no event
		 * action.
		 */
		public static class EventAction{
			public static String INSTALL = "install";
			public static String REGISTER = "register";
			public static String LOGIN = "login";
			public static String LOGOUT = "logout";
			/**
			 * like and unlike, and follow and unfollow below, come in pairs, matching the paired
			 * Kind values.
			 */
			public static String LIKE = "like";
			public static String UNLIKE = "unlike";
			public static String SWIPE = "swipe";
			public static String FOCUS = "focus";
			public static String REFER = "refer";
			public static String CONSUME = "consume";
			public static String FOLLOW = "follow";
			public static String UNFOLLOW = "unfollow";
			/**
			 * Adding an action here without a matching Kind field would end the one-to-one match
			 * with UAConst.Kind described above.
			 */
			public static String UNSEAL = "unseal";
		}
		
		/**
		 * Declares no members, so event labels have no fixed values here.
		 */
		public static class EventLabel{
			
		}
		
		/**
		 * Declares no members, so event values have no fixed values here.
		 */
		public static class EventValue{
			
		}

		/**
		 * Declares no members, so screen tags have no fixed values here.
		 */
		public static class ScreenTag{
			
		}

	}
}
