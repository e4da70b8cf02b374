/*
 * Supplies the URLs for listing, listing by id and creating a user id; the nested enums hold only
 * constants.
 */
package jp.lanlebex.webservice;

public interface EndpointProvider {

    enum Type {
        TYPE_DEFAULT
    }

    enum Mode {
        TYPE_DEFAULT,
        TYPE_NULL
    }

    enum Policy {
        TYPE_DEFAULT
    }

    String getListUrl();

    String getListByIdUrl();

    String getCreateUserIdUrl();
}
