/*
 * Keeps one account session for the app and wraps the remote account API: login, logout, token
 * refresh, proxy tokens, account activation and several lookups. Each remote method builds an
 * account client from GlobalConfig's server URL and app credentials, sends a named API call with
 * key/value pairs, and parses the JSON reply. It copies status, message and data into the optional
 * Result and returns a value only when status is 200. Session state lives in one private
 * SharedPreferences file plus the cached mToken: saveToken writes both and stamps the login time,
 * loadToken fills the cache from the file, and clearSavedToken empties both. getInstance must run
 * before anything else, because it stores the Context every method reads and initialises
 * GlobalConfig.
 */
package com.yunos.account.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.yunos.account.client.YunosAccountClient;
import com.yunos.account.client.bo.OAuthPairBo;
import com.yunos.account.client.exception.OAuthException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the session; instances come only from getInstance.
 */
public class AccountCore {
    /**
     * Also used as the SharedPreferences file name, so every key below lives in the one file that
     * clearSavedToken wipes.
     */
    private static final String TAG = "AccountUtil";

    /**
     * Return values of getLoginStatus; EXPIRING and EXPIRED come from checkTokenTimeOut returning
     * 1 and 2.
     */
    public static final int STATUS_LOGIN_NORMAL = 0;
    public static final int STATUS_EXPIRING = 1;
    public static final int STATUS_EXPIRED = -1;
    public static final int STATUS_NO_LOGIN = -2;

    /**
     * Keys within that file: the token as a JSON string, its lifetime in seconds, and the
     * wall-clock time in milliseconds when it was saved.
     */
    private static final String SHARE_NAME_TOKEN = "login_token";
    private static final String SHARE_NAME_EXPIREIN_TIME = "expireIn_time";
    private static final String SHARE_NAME_LOGIN_TIME = "login_time";

    /**
     * Created lazily by getInstance and holds the first Context passed in.
     */
    private static AccountCore mSingleton;
    private Context mAppContext;

    /**
     * In-memory copy of the saved token: null until loadToken or saveToken succeeds, and reset by
     * clearSavedToken. Methods that modify the loaded token therefore change this cached object
     * directly.
     */
    private Token mToken;

    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private AccountCore() {

    }

    /**
     * Later calls return the same object and ignore their argument, so the Context given first is
     * kept for the life of the process. There is no locking around the null check.
     */
    public static AccountCore getInstance(Context appContext) {
        if (mSingleton == null) {
            mSingleton = new AccountCore();
            mSingleton.mAppContext = appContext;
            GlobalConfig.initGlobalParams(appContext);
        }
        return mSingleton;
    }

    /**
     * Returns the cached token if there is one; otherwise it rebuilds a token from the JSON saved
     * under SHARE_NAME_TOKEN. Only public String fields of Token are read, mirroring saveToken, so
     * non-String fields such as mExpireIn keep their default here; the lifetime is read by
     * checkTokenTimeOut from its own key. A token failing isAvailable is not cached and null is
     * returned. A key missing from the JSON, or any reflection error, is caught and also yields
     * null.
     */
    public Token loadToken() {
        if (mToken != null) {
            return mToken;
        }

        Context appContext = mAppContext;
        SharedPreferences share = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The empty default means nothing has been saved yet or the file was cleared.
        String savedToken = share.getString(SHARE_NAME_TOKEN, "");
        if (savedToken != null && savedToken.length() > 0) {
            Token token = new Token();
            Class<?> tokenClass = token.getClass();
            try {
                JSONObject jsonObject = new JSONObject(savedToken);
                // getFields returns only public fields, including inherited ones.
                Field[] fields = tokenClass.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Class<?> fieldType = fields[i].getType();
                    if (fieldType == String.class) {
                        String key = fields[i].getName();
                        // Looks the field up again by name; it is the same public field as
                        // fields[i].
                        Field field = tokenClass.getField(key);
                        field.set(token, jsonObject.get(key));
                    }
                }
                // Only a usable token is cached, so the next call reads the file again if this one
                // was rejected.
                if (token.isAvailable()) {
                    mToken = token;
                    return token;
                } else {
                    // A stored but unusable token stays in the file; only the cache is left empty.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Serialises every public String field of the token into one JSON object and stores it. It
     * then records the save time and lifetime through saveLoginTime and makes the token the cached
     * one. A null token changes nothing. If reflection or JSON building fails, the exception is
     * printed and the file is not written.
     */
    public void saveToken(Token token) {
        Context appContext = mAppContext;
        JSONObject jsonObject = new JSONObject();
        SharedPreferences share = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (token != null) {
            Class<?> tokenClass = token.getClass();
            try {
                Field[] fields = tokenClass.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Class<?> fieldType = fields[i].getType();
                    if (fieldType == String.class) {
                        String key = fields[i].getName();
                        Field field = tokenClass.getField(key);
                        jsonObject.put(key, field.get(token));
                    }
                }
                SharedPreferences.Editor editor = share.edit();
                editor.putString(SHARE_NAME_TOKEN, jsonObject.toString());
                // commit writes synchronously, so the token is on disk before saveLoginTime stamps
                // the clock.
                editor.commit();
                // Every save, including the one after refreshToken, restarts the expiry clock from
                // now.
                saveLoginTime(token);
                mToken = token;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * editor.clear removes every key in the file, so the login time and lifetime go too, and
     * checkTokenTimeOut returns 0 afterwards.
     */
    public void clearSavedToken() {
        mToken = null;
        Context appContext = mAppContext;
        SharedPreferences share = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns at once, without touching ret, when no usable token is stored. Otherwise the local
     * session is dropped and the logout broadcast sent before the server is asked to invalidate
     * the tokens, so the device is logged out even if the call below fails. ret receives the
     * server's status and message whatever that status is.
     */
    public void logout(Result ret) {
        if (loadToken() == null) {
            return;
        }

        // Read before clearSavedToken, which sets mToken to null; loadToken above has just filled
        // it.
        String access_token = mToken.mAccessToken;
        String refresh_token = mToken.mRrefreshToken;
        clearSavedToken();
        notifyLogout();

        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();
            YunosAccountClient client = new YunosAccountClient(
                    GlobalConfig.getAccountServerUrl(), appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("access_token", access_token));
            params.add(new OAuthPairBo("refresh_token", refresh_token));

            // The reply does not affect local state, which was already cleared.
            String resp = client.callApi("token.invalidate", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");
            if (ret != null) {
                ret.setResultStatusCode(statuscode);
                ret.setResultMsg(json.getString("message"));
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No usable token gives STATUS_NO_LOGIN. Otherwise the age check decides: 1 from
     * checkTokenTimeOut maps to STATUS_EXPIRING, 2 to STATUS_EXPIRED, and anything else to
     * STATUS_LOGIN_NORMAL.
     */
    public int getLoginStatus() {
        Token token = loadToken();
        if (token != null && token.isAvailable()) {
            int s = checkTokenTimeOut();
            if (s == 1) {
                return STATUS_EXPIRING;
            } else if (s == 2) {
                return STATUS_EXPIRED;
            }
            return STATUS_LOGIN_NORMAL;
        } else {
            return STATUS_NO_LOGIN;
        }
    }

    public Token login(String loginId, String password, String checkcode, String logintype,
            String usercode, Result ret) throws Exception {
        // A null loginId or password returns null without any network call. On status 200 the new
        // token is built from data and data.accessTokenInfo, then saved, cached and broadcast as a
        // success. On any other status the saved session is cleared and a failure is broadcast.
        // OAuth or JSON errors are printed and give null, with no broadcast and no change to the
        // saved session; other exceptions, including those from getUserAgent, reach the caller.
        if (loginId == null || password == null) {
            return null;
        }
        // A null or empty login type is replaced by the literal default.
        if (logintype == null || logintype.isEmpty()) {
            logintype = "taobao";
        }
        if (checkcode == null) {
            checkcode = "";
        }

        try {
            Context appContext = mAppContext;
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("login_identifier", loginId));
            params.add(new OAuthPairBo("plain_password", password));
            if (logintype != null)
                params.add(new OAuthPairBo("login_type", logintype));
            // usercode is sent both as the client identifier and as UUID inside the user_agent
            // JSON.
            params.add(new OAuthPairBo("client_identifier", usercode));
            params.add(new OAuthPairBo("code", checkcode));
            params.add(new OAuthPairBo("user_agent", getUserAgent(appContext, usercode)));

            String resp = client.callApi("account.login", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");
            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }

                JSONObject jsonAccessTokenInfo = json.getJSONObject("data").getJSONObject(
                        "accessTokenInfo");
                Token t = new Token();
                t.mLoginId = loginId;
                t.mAppKey = appKey;
                t.mAppSecret = appSecret;
                // kp sits directly under data, while the token strings are one level deeper, in
                // accessTokenInfo.
                t.mKP = json.getJSONObject("data").getString("kp");
                t.mAccessToken = jsonAccessTokenInfo.getString("accessToken");
                t.mRrefreshToken = jsonAccessTokenInfo.getString("refreshToken");
                t.mExpireIn = jsonAccessTokenInfo.getLong("expireIn");

                // Saving first means receivers of the broadcast find the new session already
                // stored.
                saveToken(t);
                notifyLogin(true, t);

                return t;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    // On failure, message and data are read only when present, unlike the success
                    // path, which requires message.
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data"))
                        ret.setResultData(json.getString("data"));
                }
                clearSavedToken();
                notifyLogin(false, null);
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查密码与Token的匹配和正确性
     * @param token 保存的Token数据
     * @param password 需要检查的密码
     * @param ret 结果信息
     * @return 检查成功返回true
     * @throws Exception
     */
    public boolean checkPwdAndToken(Token token, String password, Result ret) throws Exception {
        // Uses the app key and secret stored in the token rather than the global ones. Any non-200
        // status gives false whether or not data is present; the inner return and the final one
        // have the same effect. Nothing is saved or cleared.
        if (token == null || password == null) {
            return false;
        }
        try {
            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    token.mAppKey, token.mAppSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("accessToken", token.mAccessToken));
            params.add(new OAuthPairBo("plain_password", password));
            String resp = client.callApi("account.login_by_access_token", params);
            JSONObject json = new JSONObject(resp);

            int statuscode = json.getInt("status");
            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }
                return true;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data")) {
                        ret.setResultData(json.getString("data"));
                        return false;
                    }
                }
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新保存的Token
     * @param ret 结果信息
     * @return 更新后的Token，失败时返回null
     */
    public Token refreshToken(Result ret) {
        // Because loadToken returns the cached object, the fields set below change mToken in place
        // before saveToken persists them. An unusable token or a missing refresh token returns
        // null without a call. On a failed reply the cached token is left as it was.
        Token token = loadToken();
        if (token == null || !(token.isAvailable() && token.mRrefreshToken != null)) {
            return null;
        }
        try {
            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    token.mAppKey, token.mAppSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("refresh_token", token.mRrefreshToken));
            String resp = client.callApi("account.refresh_access_token", params);
            JSONObject json = new JSONObject(resp);

            int statuscode = json.getInt("status");
            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }
                JSONObject jsonData = json.getJSONObject("data");

                token.mAccessToken = jsonData.getString("accessToken");
                token.mRrefreshToken = jsonData.getString("refreshToken");
                token.mExpireIn = jsonData.getLong("expireIn");
                // Re-saving restamps the login time, so the expiry check restarts with the new
                // expireIn.
                saveToken(token);
                return token;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data"))
                        ret.setResultData(json.getString("data"));
                }
                return null;
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 为已登录账号申请网关APP的token
     * @param proxyAppKey 网关APP的AppKey
     * @param ret 结果信息
     * @return 签发的Token，失败时返回null
     */
    public Token applyProxyToken(String proxyAppKey, Result ret) {
        // The new token belongs to the proxy app key: the login id and kp are copied from the
        // current session, the secret is null, and the access token, refresh token and lifetime
        // come from the reply. It is neither saved nor cached, so the current session is
        // unchanged.
        Token token = loadToken();
        if (proxyAppKey == null || token == null) {
            return null;
        }
        try {
            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    token.mAppKey, token.mAppSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("client_app_key", proxyAppKey));
            params.add(new OAuthPairBo("access_token", token.mAccessToken));
            String resp = client.callApi("account.apply_proxy_access_token", params);
            JSONObject json = new JSONObject(resp);

            int statuscode = json.getInt("status");
            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }
                JSONObject jsonData = json.getJSONObject("data");

                Token t = new Token();
                t.mLoginId = token.mLoginId;
                t.mAppKey = proxyAppKey;
                t.mAppSecret = null;
                t.mAccessToken = jsonData.getString("accessToken");

                t.mKP = token.mKP;
                t.mExpireIn = jsonData.getLong("expireIn");
                t.mRrefreshToken = jsonData.getString("refreshToken");
                return t;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data"))
                        ret.setResultData(json.getString("data"));
                }
                return null;
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查账号
     * @param loginId 待检查的账号ID
     * @param logintype 待检查的账号类型
     * @param ret 结果信息
     * @return 检查成功返回true
     * @throws Exception
     */
    public boolean checkForLogin(String loginId, String logintype, Result ret) throws Exception {
        // Only a boolean comes back; on any non-200 status the reason is available only through
        // ret. An empty login type falls back to the same default as login.
        if (loginId == null || loginId.isEmpty()) {
            return false;
        }
        if (logintype == null || logintype.isEmpty()) {
            logintype = "taobao";
        }
        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("login_identifier", loginId));
            if (logintype != null)
                params.add(new OAuthPairBo("login_type", logintype));

            String resp = client.callApi("account.checkforlogin", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");
            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }
                return true;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data"))
                        ret.setResultData(json.getString("data"));
                }
            }
        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 激活账号
     * @param ticket 激活票据
     * @param ret 结果信息
     * @return 成功返回Token，失败返回null
     * @throws Exception
     */
    public Token activeAccount(String ticket, Result ret) throws Exception {
        // Success saves and caches the returned token as login does, but sends no login broadcast;
        // a non-200 status clears the saved session.
        if (ticket == null || ticket.isEmpty()) {
            return null;
        }

        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("ticket", ticket));

            String resp = client.callApi("account.active", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");

            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                }

                Token t = new Token();
                JSONObject jsonData = json.getJSONObject("data");
                t.mLoginId = jsonData.getString("loginId");
                t.mKP = jsonData.getString("kp");
                // json is reused to point at the nested accessTokenInfo object, so the reads after
                // this line come from there rather than from the top-level reply.
                json = jsonData.getJSONObject("accessTokenInfo");

                t.mAppKey = appKey;
                t.mAppSecret = appSecret;
                t.mAccessToken = json.getString("accessToken");
                t.mRrefreshToken = json.getString("refreshToken");
                t.mExpireIn = json.getLong("expireIn");
                saveToken(t);

                return t;
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    if (json.has("data"))
                        ret.setResultData(json.getString("data"));
                }
                clearSavedToken();
                return null;
            }

        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取给定KP关联的帐号ID
     * @param kp 待检查的KP值
     * @param ret 结果信息
     * @return 给定KP关联的帐号ID，失败返回null
     * @throws Exception
     */
    public String getIdByKp(String kp, Result ret) throws Exception {
        // Returns data as a string on status 200; on failure, ret's data is set to an empty string
        // rather than to anything the server sent.
        if (kp == null || kp.isEmpty()) {
            return null;
        }

        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("kp", kp));

            String resp = client.callApi("account.get_id_by_kp", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");

            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                    ret.setResultData(json.getString("data"));
                }
                return json.getString("data");
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    ret.setResultData("");
                }
            }

        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据淘宝昵称获取帐号KP列表
     * @param nicks 待检查的淘宝昵称列表
     * @param ret 结果信息
     * @return 返回结果格式为[[nick,kp],...]
     * @throws Exception
     */
    public JSONArray getKpsByTaobaoNicks(String nicks, Result ret) throws Exception {
        // nicks is sent unchanged as one parameter value, so any splitting happens on the server.
        // The data array is parsed twice, once for ret and once for the return value, so both hold
        // the same content.
        if (nicks == null || nicks.isEmpty()) {
            return null;
        }

        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("taobaonicks", nicks));

            String resp = client.callApi("account.get_kps_by_taobaonicks", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");

            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                    ret.setResultData(json.getJSONArray("data").toString());
                }
                return json.getJSONArray("data");
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    ret.setResultData("");
                }
            }

        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据手机号获取帐号列表
     * @param mobileNumber 待检查的手机号
     * @param ret 结果信息
     * @return 返回值为帐号列表，如["aliyun_xxxxxxl","aliyun_xxxxxxl2"]
     * @throws Exception
     */
    public JSONArray getAccountByMobile(String mobileNumber, Result ret) throws Exception {
        // Same flow as getKpsByTaobaoNicks, with the mobile number as the only parameter.
        if (mobileNumber == null || mobileNumber.isEmpty()) {
            return null;
        }

        try {
            String appKey = GlobalConfig.getAppKey();
            String appSecret = GlobalConfig.getAppSecret();

            YunosAccountClient client = new YunosAccountClient(GlobalConfig.getAccountServerUrl(),
                    appKey, appSecret);
            List<OAuthPairBo> params = new ArrayList<OAuthPairBo>();
            params.add(new OAuthPairBo("mobile", mobileNumber));

            String resp = client.callApi("account.get_account_by_mobile", params);
            JSONObject json = new JSONObject(resp);
            int statuscode = json.getInt("status");

            if (statuscode == 200) {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    ret.setResultMsg(json.getString("message"));
                    ret.setResultData(json.getJSONArray("data").toString());
                }
                return json.getJSONArray("data");
            } else {
                if (ret != null) {
                    ret.setResultStatusCode(statuscode);
                    if (json.has("message"))
                        ret.setResultMsg(json.getString("message"));
                    ret.setResultData("");
                }
            }

        } catch (OAuthException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 返回1表示即将过期，2表示已过期，0表示正常
    private int checkTokenTimeOut() {
        // loginTime is in milliseconds, hence the division by 1000 before comparing with expireIn
        // in seconds. Example with expireIn 3600: the warning threshold is 3600*9/10 = 3240 and
        // the expired threshold is 3540, so 3000 seconds since login gives 0, 3300 gives 1 and
        // 3600 gives 2. For expireIn of 600 or less the 90% point is at or above expireIn - 60, so
        // the result goes straight from 0 to 2. A zero in either key, as after clearSavedToken,
        // always gives 0.
        Context appContext = mAppContext;
        SharedPreferences share = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long loginTime = share.getLong(SHARE_NAME_LOGIN_TIME, 0);
        long expireIn = share.getLong(SHARE_NAME_EXPIREIN_TIME, 0);
        if (loginTime > 0 && expireIn > 0) {
            long diffTime = (System.currentTimeMillis() - loginTime) / 1000;
            long exprieInTime = expireIn * 9 / 10;
            if (diffTime > exprieInTime && diffTime < (expireIn - 60)) {
                return 1;
            } else if (diffTime >= (expireIn - 60)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * A null token writes zeros, which checkTokenTimeOut treats as no expiry information; the only
     * caller here, saveToken, always passes a non-null token.
     */
    private void saveLoginTime(Token token) {
        Context appContext = mAppContext;
        SharedPreferences share = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        if (token != null) {
            editor.putLong(SHARE_NAME_EXPIREIN_TIME, token.mExpireIn);
            editor.putLong(SHARE_NAME_LOGIN_TIME, System.currentTimeMillis());
        } else {
            editor.putLong(SHARE_NAME_EXPIREIN_TIME, 0);
            editor.putLong(SHARE_NAME_LOGIN_TIME, 0);
        }
        editor.commit();
    }

    /**
     * Carries no extras, so receivers learn only that the session ended.
     */
    private void notifyLogout() {
        Context appContext = mAppContext;
        Intent intent = new Intent("com.yunos.account.login.logout");
        appContext.sendBroadcast(intent);
    }

    /**
     * The broadcast is limited to this app's package. putExtra accepts the token only because
     * Token is Parcelable or Serializable.
     */
    private void notifyLogin(boolean isSuccess, Token token) {
        Context appContext = mAppContext;
        Intent intent = new Intent("com.yunos.account.login.login");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("isSuccess", isSuccess);
        if (token != null) {
            intent.putExtra("token", token);
        }
        appContext.sendBroadcast(intent);
    }

    // 10进制经纬度转60进制经纬度
    private static String convertToSexagesimal(double coordinate) {
        // The parts are computed from the absolute value and the sign is added once in front.
        // Example: 116.5 gives du 116, temp 30.0, fen 30 and miao 0.0, so the result is
        // 116°30′0.0″; -23.25 gives -23°15′0.0″.
        int du = (int) Math.floor(Math.abs(coordinate));
        double temp = getdPoint(Math.abs(coordinate)) * 60;
        int fen = (int) Math.floor(temp);
        // miao keeps its fraction and is appended as a double, so it may print many decimals or in
        // exponent form.
        double miao = getdPoint(temp) * 60;

        if (coordinate < 0) {
            return new StringBuilder("-").append(du).append("°").append(fen).append("′")
                    .append(miao).append("″").toString();
        } else {
            return new StringBuilder().append(du).append("°").append(fen).append("′").append(miao)
                    .append("″").toString();
        }
    }

    // 取double的小数点后面的值,e.g.12.34 return 0.34
    private static double getdPoint(double orignal) {
        // Going through Double.toString and BigDecimal subtracts in decimal, so 12.34 yields 0.34
        // rather than the binary remainder 0.33999999999999986. The int cast truncates toward
        // zero, so a negative input would return a negative fraction; the callers here pass only
        // non-negative values.
        int fInt = (int) orignal;
        BigDecimal b1 = new BigDecimal(Double.toString(orignal));
        BigDecimal b2 = new BigDecimal(Integer.toString(fInt));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * Builds the JSON string sent as user_agent by login: device and subscriber IDs, the caller's
     * usercode, OS release, model, and the last GPS fix in degree-minute-second form. Only
     * JSONException is caught, so runtime exceptions from the system services reach login's
     * caller.
     */
    private static String getUserAgent(Context context, String usercode) {
        String IMEI = null;
        String IMSI = null;
        // user agent
        JSONObject json = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                IMEI = tm.getDeviceId();
                IMSI = tm.getSubscriberId();
            }
            // When the telephony service is absent or returns null, the fixed literal below is
            // sent instead.
            if (IMEI == null) {
                IMEI = "12345778842454";
            }
            if (IMSI == null) {
                IMSI = "12345778842454";
            }
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Only the last cached GPS fix is read; no new fix is requested.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            String loStr = null;
            String laStr = null;
            if (location != null) {
                loStr = convertToSexagesimal(location.getLongitude());
                laStr = convertToSexagesimal(location.getLatitude());
            }
            // Without a fix, fixed literals are used, written with apostrophes rather than the
            // prime marks that convertToSexagesimal produces.
            if (loStr == null) {
                loStr = "111°59'";
            }
            if (laStr == null) {
                laStr = "21°27'";
            }

            json.put("IMEI", IMEI);
            json.put("IMSI", IMSI);
            json.put("UUID", usercode);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("longitude", loStr);
            json.put("latitude", laStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
