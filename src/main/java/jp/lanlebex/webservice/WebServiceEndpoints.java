/*
 * Supplies the web service URLs through one lazily created shared instance, and reports default
 * type, mode and policy values; each URL ends in "?" so callers can append query parameters
 * directly.
 */
package jp.lanlebex.webservice;

// Webサービスのエンドポイント
public class WebServiceEndpoints implements EndpointProvider {

    private static WebServiceEndpoints instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized WebServiceEndpoints getInstance() {
        if (instance == null) {
            instance = new WebServiceEndpoints();
        }
        return instance;
    }

    // リスト取得
    @Override
    public String getListUrl() {
        return "https://service.example/webservice/getListById.do?";
    }

    // ID指定のリスト取得
    @Override
    public String getListByIdUrl() {
        return "https://service.example/webservice/getListById.do?";
    }

    // ユーザーID作成
    @Override
    public String getCreateUserIdUrl() {
        return "https://service.example/webservice/createUserId.do?";
    }

    /**
     * Like getMode and getPolicy, this always returns its enum's TYPE_DEFAULT constant.
     */
    public EndpointProvider.Type getType() {
        return EndpointProvider.Type.TYPE_DEFAULT;
    }

    public EndpointProvider.Mode getMode() {
        return EndpointProvider.Mode.TYPE_DEFAULT;
    }

    public EndpointProvider.Policy getPolicy() {
        return EndpointProvider.Policy.TYPE_DEFAULT;
    }

}
