package com.yunos.account.core;

import java.io.Serializable;

public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mLoginId;
    public String mAppKey;
    public String mAppSecret;
    public String mKP;
    public String mAccessToken;
    public String mRrefreshToken;
    public long mExpireIn;

    public boolean isAvailable() {
        return mAccessToken != null && mAccessToken.length() > 0;
    }
}
