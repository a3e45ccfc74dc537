/*
 * Replacement for the account client library's name/value pair: one parameter of an API call.
 */
package com.yunos.account.client.bo;

public class OAuthPairBo {
    private final String mName;
    private final String mValue;

    public OAuthPairBo(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
