package com.yunos.account.core;

public class Result {
    private int mStatusCode;
    private String mMsg;
    private String mData;

    public int getResultStatusCode() {
        return mStatusCode;
    }

    public void setResultStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getResultMsg() {
        return mMsg;
    }

    public void setResultMsg(String msg) {
        mMsg = msg;
    }

    public String getResultData() {
        return mData;
    }

    public void setResultData(String data) {
        mData = data;
    }
}
