package com.quanovo.staffsnap.util;

import com.quanovo.staffsnap.model.SendLogModel;

/**
 * ユーザーアクションログを生成するクラス
 */
public class SendLogModelBuilder {

	public void Sample(){
	}

	/**
	 * ユーザーアクションログを生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getActionLogModel(String kind, String mediaContext, String resource, String resourceID){
		// Every builder passes the 13 constructor arguments in one order: timestamp, kind,
		// mediaContext, an always-empty fourth slot, triggerOperation, resource, resourceID,
		// resourceName, resourceFilter, mediator, mediatorID, mediatorName, indication. Unused
		// slots get "" rather than null. The timestamp is epoch milliseconds as a decimal string,
		// taken when the model is built, not when it is sent.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(), kind, mediaContext, "", "", resource, resourceID, "", "", "", "", "", "");
		return actionLogModel;
	}

	/**
	 * ユーザーアクションログを生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getSearchActionLogModel(String kind, String mediaContext, String resourceName, String resourceFilter){
		// resource and resourceID stay empty here; only resourceName and resourceFilter describe
		// the search.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(), kind, mediaContext, "", "", "", "", resourceName, resourceFilter, "", "", "", "");
		return actionLogModel;
	}

	/**
	 * メディエータを持つユーザーアクションログを生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getActionLogWithMediatorModel(String kind, String mediaContext,
					String resource,				//resource
					String resourceID,				//resourceID
					String resourceName,			//resourceName
					String mediator,				//mediator
					String mediatorID				//mediatorID
			){

		// triggerOperation and resourceFilter stay empty; the mediator pair goes in slots 10 and
		// 11.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(), kind, mediaContext, "", "",
				resource, resourceID, resourceName, "", mediator, mediatorID, "", "");
		return actionLogModel;
	}

	/**
	 * 状態ログを生成します。<br>
	 * @param kind
	 * @param mediaContext
	 * @param triggerOperation
	 * @param resource
	 * @param indication
	 * @return
	 */
	public static SendLogModel getMarkActionLogModel(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String indication				//indication
			){

		// indication fills the last slot. Every ID, name and mediator slot stays empty.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(), kind, mediaContext, "", triggerOperation,
				resource, "", "", "", "", "", "", indication);
		return actionLogModel;
	}

	/**
	 * 外部リンクタップのログを生成します。<br>
	 * @param mediaContext
	 * @param resourceName
	 * @return
	 */
	public static SendLogModel getActionLinkTapLogModel(String mediaContext, String resourceName, String mediator, String mediatorID){

		// kind is fixed to REFER and resource to URL, so callers choose only the context, the
		// resource name and the mediator.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				SLConst.UAConst.Kind.REFER,
				mediaContext,
				"",
				"",
				SLConst.UAConst.Resouce.URL,				//resource
				"",				//resourceID
				resourceName,			//resourceName
				"",
				mediator,				//mediator
				mediatorID,				//mediatorID
				"",
				"");
		return actionLogModel;
	}

	/**
	 * ページビューログを生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @param triggerOperation トリガ操作の種類。定数クラスを参照。
	 * @param resource リソースの種類。定数クラスを参照。
	 * @param resourceId リソースID
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getPageViewLogModel(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String resourceId				//resourceId
			){

		// Fills the same slots as the two builders below, except that resourceName and all
		// mediator slots stay empty.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				kind,
				mediaContext,
				"",
				triggerOperation,
				resource,
				resourceId,
				"",
				"",
				"",
				"",
				"",
				"");

		return actionLogModel;
	}

	/**
	 * ページビューログをリソース名付きで生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @param triggerOperation トリガ操作の種類。定数クラスを参照。
	 * @param resource リソースの種類。定数クラスを参照。
	 * @param resourceId リソースID
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getPageViewLogModelWithResourceName(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String resourceId,				//resourceId
					String resourceName				//resourceName

			){

		// Same as getPageViewLogModel, with resourceName added in slot 8.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				kind,
				mediaContext,
				"",
				triggerOperation,
				resource,
				resourceId,
				resourceName,
				"",
				"",
				"",
				"",
				"");

		return actionLogModel;
	}

	/**
	 * メディエータを持つページビューログを生成します。<br>
	 * @param kind 目的の種類。定数クラスを参照。
	 * @param mediaContext メディアコンテキストの種類。定数クラスを参照。
	 * @param triggerOperation トリガ操作の種類。定数クラスを参照。
	 * @param resource リソースの種類。定数クラスを参照。
	 * @param resourceId リソースID
	 * @return SendLogModel ユーザーアクションログモデル
	 */
	public static SendLogModel getPageViewLogModelWithMediator(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String resourceId,				//resourceId
					String mediator,				//mediator
					String mediatorid				//mediatorid
			){

		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				kind,
				mediaContext,
				"",
				triggerOperation,
				resource,
				resourceId,
				"",
				"",
				mediator,
				mediatorid,
				"",
				"");

		return actionLogModel;
	}

	public static SendLogModel getPageViewLogModelWithMediatorName(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String resourceId,				//resourceId
					String mediator,				//mediator
					String mediatorName				//mediatorname
			){

		// mediatorName fills slot 12 and the mediatorID slot stays empty, unlike
		// getPageViewLogModelWithMediator.
		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				kind,
				mediaContext,
				"",
				triggerOperation,
				resource,
				resourceId,
				"",
				"",
				mediator,
				"",
				mediatorName,
				"");

		return actionLogModel;
	}


	/**
	 * リストビューログを生成します。<br>
	 * @param kind
	 * @param mediaContext
	 * @param triggerOperation
	 * @param resource
	 * @param resourceFilter
	 * @return
	 */
	public static SendLogModel getListViewLogModel(String kind, String mediaContext,
					String triggerOperation,		//triggerOperation
					String resource,				//resource
					String resourceFilter			//resourceFilter
			){

		SendLogModel actionLogModel = new SendLogModel(getTimestamp(),
				kind,
				mediaContext,
				"",
				triggerOperation,
				resource,
				"",
				"",
				resourceFilter,
				"",
				"",
				"",
				"");
		return actionLogModel;
	}


	/**
	 * ログ発生日時(timestamp)を取得します。<br>
	 * @return
	 */
	private static String getTimestamp(){
		//ログ発生日時(timestamp)を取得します。
		return String.valueOf(System.currentTimeMillis());
	}
}
