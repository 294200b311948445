/*
 * Runs real-name identity verification against a remote registration service, in third-party mode
 * (game code, secret and package name) or official mode (app id and biz id). init2, or init which
 * wraps it, stores the Activity, the credentials, the mode and a new session id in static fields,
 * then sets the initialized flag. verifyIdentity, query and reportUserData read those fields and
 * return early without calling back until that flag is set. Each builds a JSON body with
 * buildBaseParams, encodes it, posts it through HttpClient and turns the reply into an AuthResult
 * for an AuthCallback. The per-ID user id, the per-ID in-auth flag and one shared pi are kept in
 * PrefsStore under "officialAuth".
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.PrefsStore;
import cn.norrovia.idcheck.util.StringCodec;
import cn.norrovia.idcheck.util.SystemUtil;
import cn.norrovia.idcheck.ui.ToastUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 管理防沉迷
 * <ul>
 * <li>调用{@link #init2(Activity, String, String, JSONObject, IdentityCheckCallback)}初始化接口</li>
 * <li>调用{@link #verifyIdentity(String, String, AuthCallback)}认证用户身份
 * </ul>
 */
public class RealNameAuth {
    private static final String TAG = "RealNameAuth";
    private static String baseUrl = "https://rnregister.idcheck.example";
    /**
     * Set only by init2 with a non-null Activity. Every PrefsStore access and buildBaseParams read
     * it.
     */
    private static Activity activity;
    private static String gameCode;
    private static String secret;
    private static String appId;
    private static String bizId;
    /**
     * Hash of the init time in milliseconds. Each successful init2 makes a new one, and
     * reportUserData sends it as "si".
     */
    private static String sessionId;
    /**
     * Starts true, and is set again by every init2 that passes its credential checks.
     */
    private static boolean useThirdParty = true;
    /**
     * Set true only at the end of a successful init2 and never cleared in this class.
     */
    private static boolean initialized;
    /**
     * Overwritten by both verifyIdentity and query. reportUserData sends whichever value the
     * latest of those calls left here.
     */
    private static String userId;
    /**
     * Guards verifyIdentity only. It is cleared on network failure, on any response, and when the
     * post throws.
     */
    private static boolean authInProgress;
    /**
     * Time of the last verifyIdentity call that got past the 3-second throttle.
     */
    private static long lastRequestTime;

    /**
     * 防沉迷服务初始化
     * <ul>
     * <li>对于联运应用,系统会采用联运防沉迷认证模式，
     * 此时{@code gameCode}和{@code secret}不允许为空</li>
     * <li>对于单机应用,系统会采用官方认证模式，
     * 此时{@code params}应当传递正确的官方认证参数配置</li>
     * </ul>
     *
     * @param activity   当前对应的界面实例
     */
    protected static void init2(final Activity activity,
            String gameCode,
            String secret, JSONObject params,
            final IdentityCheckCallback listener) {
        // A null Activity reports through onError and leaves all earlier static state as it was.
        if (activity == null) {
            Logger.error(TAG, "init:Activity cannot be null");
            if (listener != null) {
                listener.onError("Activity cannot be null");
            }
            return;
        }
        // These three fields are assigned before the mode checks, so an init that fails the
        // official-params check still replaces them. initialized and useThirdParty keep their
        // earlier values in that case.
        RealNameAuth.activity = activity;
        RealNameAuth.gameCode = gameCode;
        RealNameAuth.secret = secret;
        if (params != null) {
            // Missing keys become empty strings. When params is null, appId and bizId keep
            // whatever an earlier init set.
            appId = SystemUtil.optString(params.get("officialAuthAppId"), "");
            bizId = SystemUtil.optString(params.get("officialAuthBizId"), "");
            String host = SystemUtil.optString(params.get("officialAuthHost"), "");
            if (!TextUtils.isEmpty(host) && (host.startsWith("http://") || host.startsWith("https://"))) {
                baseUrl = host;
            }
        }
        // Example: gameCode "g1" with secret "s1" picks third-party mode whatever params holds. A
        // null gameCode falls into official mode, which then needs both appId and bizId to be
        // non-empty.
        if (TextUtils.isEmpty(RealNameAuth.gameCode) || TextUtils.isEmpty(RealNameAuth.secret)) {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(bizId)) {
                Logger.error(TAG, "init:any official authentication params cannot be null or empty");
                if (listener != null) {
                    listener.onError("any official authentication params cannot be null or empty");
                }
                return;
            }
            // Each init that passes its checks sets the mode: official here, third-party below.
            useThirdParty = false;
        } else {
            useThirdParty = true;
        }
        try {
            Settings.Secure
                    .getString(RealNameAuth.activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current millisecond time, hashed, gives the session id, so two inits in the same
        // millisecond would share one.
        String tempId = String.valueOf(System.currentTimeMillis());
        sessionId = StringCodec.hash(tempId);
        Logger.info(TAG, "SESSION_ID:" + sessionId);
        initialized = true;
        // onDismiss marks success. Each failure path uses onError instead and never reaches here.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Official mode: the app id and channel (biz) id go into params as officialAuthAppId and
     * officialAuthBizId, and init2 runs with no gameCode.
     */
    protected static void init(Activity activity, String appId, String channelId,
            String secretKey, IdentityCheckCallback listener) {
        JSONObject params = new JSONObject();
        params.put("officialAuthAppId", appId);
        params.put("officialAuthBizId", channelId);
        // A null gameCode always sends init2 into official mode, so secretKey is only stored as
        // secret and is never put into a request there.
        init2(activity, null, secretKey, params, listener);
    }

    /**
     * Maps an ID number to its generated user id, so later verifyIdentity and query calls for the
     * same ID reuse it.
     */
    private static void storeUserId(String idNumber, String userId) {
        PrefsStore.getInstance().putString(activity, "officialAuth", idNumber, userId);
    }

    protected static boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads key idNumber + "_inAuth". For ID "A123" that is "A123_inAuth", defaulting to false
     * when absent.
     */
    protected static boolean isInAuthState(String idNumber) {
        return PrefsStore.getInstance().getBoolean(activity,
                "officialAuth", idNumber + "_inAuth", false);
    }

    protected static void saveInAuthState(String idNumber, boolean status) {
        PrefsStore.getInstance().putBoolean(activity, "officialAuth", idNumber + "_inAuth",
                status);
    }

    protected static void verifyIdentity(final String name,
            final String idNumber, final AuthCallback callback) {
        // Before init, returns without a toast or callback, so the caller gets no result.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Example: last accepted call at 10000 ms, new call at 12500 gets a toast and is rejected.
        // A call at 13000 passes. A call that passes here but hits authInProgress below still
        // moves lastRequestTime.
        if (currentTime - lastRequestTime < 3000) {
            ToastUtil.show(activity, "请求太过频繁，请稍后再试", Toast.LENGTH_SHORT);
            return;
        }
        lastRequestTime = currentTime;
        if (authInProgress) {
            Logger.error(TAG, "正在实名认证中...请勿重复操作");
            ToastUtil.show(activity, "正在实名认证中...请勿重复操作", Toast.LENGTH_SHORT);
            return;
        }
        // Set before any network work. Each of the three completion paths below clears it.
        authInProgress = true;
        Logger.info(TAG, "实名认证中...");
        // An empty result means this ID number has never been sent, so a new user id is created
        // and saved below.
        userId = getStoredUserId(idNumber);
        if (TextUtils.isEmpty(userId)) {
            try {
                Settings.Secure.getString(
                        activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.info(TAG, "androidId:");
            // A random UUID plus the current millisecond time, hashed, gives the new user id.
            // Storing it straight away lets query find the same id later.
            String tempId = UUID.randomUUID().toString()
                    + String.valueOf(System.currentTimeMillis());
            userId = StringCodec.hash(tempId);
            storeUserId(idNumber, userId);
        }
        // The mode fixed at init picks the endpoint. Third-party uses /thirduserregister, official
        // uses /userregister.
        String urlPath = useThirdParty ? "/thirduserregister" : "/userregister";
        JSONObject params = buildBaseParams();
        params.put("userId", userId);
        params.put("userName", name);
        params.put("idNumber", idNumber);
        // StringCodec encodes the JSON text, and buildHeaders marks the body as octet-stream with
        // isEncrypt set to 1.
        RequestBody body = RequestBody.create(
                StringCodec.encode(params.toString()));
        final String url = baseUrl + urlPath;
        Logger.info(TAG, "url:" + url);
        Callback callbackRequest = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Cleared before the callback runs, so a new attempt is possible even if the
                // caller's handler throws.
                authInProgress = false;
                String message = String.format(
                        "check:onFailure:访问出错:url:%s,Exception:%s",
                        url, e.getMessage());
                Logger.error(TAG, message);
                AuthResult authResult = new AuthResult();
                // Code 0 is the local "service unavailable" result. Server results use 1 for
                // success, 2 for pending, and anything else for failure.
                authResult.setCode(0);
                authResult.setMsg("当前认证服务不可用，请稍后再试");
                if (callback != null) {
                    callback.onResult(authResult);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                authInProgress = false;
                // The whole body is read as a string before parsing.
                String result = response.body().string();
                Logger.info(TAG, "check:onResponse:" + result);
                AuthResult authResult = new AuthResult();
                JSONObject json;
                try {
                    // A body fastjson cannot parse produces code 0 with the generic message, and
                    // the in-auth flag is left untouched.
                    json = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = "check:onResponse:onFailure服务器返回格式错误";
                    Logger.error(TAG, message);
                    authResult.setCode(0);
                    authResult.setMsg("当前认证服务不可用，请稍后再试");
                    if (callback != null) {
                        callback.onResult(authResult);
                    }
                    return;
                }
                // A missing or non-numeric code becomes 0 and lands in the error branch.
                int code = SystemUtil
                        .optInt(json.get("code"), 0);
                String msg = SystemUtil.optString(
                        json.get("msg"), "");
                authResult.setCode(code);
                // Cleared before the branches, so only code 2 leaves the in-auth flag true.
                saveInAuthState(idNumber, false);
                if (code == 2) {
                    authResult.setMsg("您的身份信息实名系统正在认证中，请稍后重试");
                    saveInAuthState(idNumber, true);
                } else if (code == 1) {
                    authResult.setMsg("实名认证成功");
                    String pi = SystemUtil.optString(json.get("pi"), "");
                    storePi(pi);
                    saveInAuthState(idNumber, false);
                    authResult.setPi(pi);
                    reportUserData(1,
                            new AuthCallback() {
                                @Override
                                public void onResult(AuthResult authResult) {
                                    Logger.info(TAG,
                                            "report:数据上报结果:"
                                                    + authResult);
                                }
                            });
                } else {
                    // The AuthResult keeps the server's code, while the text comes from
                    // translateError.
                    authResult.setMsg(translateError(msg));
                }

                if (callback != null) {
                    callback.onResult(authResult);
                }
            }
        };
        try {
            // The post can throw before any request goes out. That case is handled like onFailure,
            // including clearing authInProgress.
            HttpClient.post(url, buildHeaders(), body, callbackRequest);
        } catch (Exception e) {
            e.printStackTrace();
            authInProgress = false;
            String message = String.format("访问出错:url:%s",
                    url);
            Logger.error(TAG, message);
            AuthResult authResult = new AuthResult();
            authResult.setCode(0);
            authResult.setMsg("当前认证服务不可用，请稍后再试");
            if (callback != null) {
                callback.onResult(authResult);
            }
        }

    }

    /**
     * Sends a data report of the given type. It uses /thirdpostdata in third-party mode and
     * /postdata otherwise. It touches neither the throttle nor authInProgress.
     */
    protected static void reportUserData(int type, final AuthCallback callback) {
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        Logger.info(TAG, "实名认证上报用户数据:" + type);
        String urlPath = "/postdata";
        if (useThirdParty) {
            urlPath = "/thirdpostdata";
        }
        JSONObject params = buildBaseParams();
        params.put("userId", userId);
        params.put("si", sessionId);
        params.put("bt", String.valueOf(type));
        String pi = getStoredPi();
        // Example: before any code-1 response no pi is stored, so the user id goes as "di". After
        // a success, the stored pi goes as "pi" instead.
        if (TextUtils.isEmpty(pi)) {
            params.put("di", userId);
        } else {
            params.put("pi", pi);
        }
        RequestBody body = RequestBody.create(
                StringCodec.encode(params.toString()));
        final String url = baseUrl + urlPath;
        Callback callbackRequest = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                String message = String.format(
                        "report:onFailure:访问出错:url:%s,Exception:%s",
                        url, e.getMessage());
                Logger.error(TAG, message);
                AuthResult authResult = new AuthResult();
                authResult.setCode(0);
                authResult.setMsg("当前认证服务不可用，请稍后再试");
                if (callback != null) {
                    callback.onResult(authResult);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String result = response.body().string();
                Logger.info(TAG, "report:onResponse:" + result);
                AuthResult authResult = new AuthResult();
                JSONObject json;
                try {
                    json = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = "report:onResponse:服务器返回格式错误";
                    Logger.error(TAG, message);
                    authResult.setCode(0);
                    authResult.setMsg("当前认证服务不可用，请稍后再试");
                    if (callback != null) {
                        callback.onResult(authResult);
                    }
                    return;
                }
                int code = SystemUtil
                        .optInt(json.get("code"), 0);
                String msg = SystemUtil.optString(json.get("msg"), "");
                // Only failure messages are translated. A code-1 reply passes the server's own msg
                // through.
                if (code != 1) {
                    msg = translateError(msg);
                }
                authResult.setCode(code);
                authResult.setMsg(msg);

                if (callback != null) {
                    callback.onResult(authResult);
                }
            }
        };
        try {
            HttpClient.post(url, buildHeaders(), body, callbackRequest);
        } catch (Exception e) {
            e.printStackTrace();
            String message = String.format("report:访问出错:url:%s",
                    url);
            Logger.error(TAG, message);
            AuthResult authResult = new AuthResult();
            authResult.setCode(0);
            authResult.setMsg("当前认证服务不可用，请稍后再试");
            if (callback != null) {
                callback.onResult(authResult);
            }
        }
    }

    /**
     * Asks the server for the state of a stored user id. Unlike verifyIdentity it has no throttle
     * or in-progress guard.
     */
    protected static void query(final String idNumber,
            final AuthCallback callback) {
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        Logger.info(TAG, "查询实名状态...");
        // For an ID never verified this returns "", and that empty user id is both sent and left
        // in the static field for later reports.
        userId = getStoredUserId(idNumber);
        // The mode picks the endpoint: third-party uses /thirdregisterquery, official uses
        // /registerquery.
        String urlPath = useThirdParty ? "/thirdregisterquery" : "/registerquery";
        JSONObject params = buildBaseParams();
        params.put("userId", userId);
        RequestBody body = RequestBody.create(
                StringCodec.encode(params.toString()));
        final String url = baseUrl + urlPath;
        Callback callbackRequest = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                String message = String.format(
                        "query:onFailure:访问出错:url:%s,Exception:%s",
                        url, e.getMessage());
                Logger.error(TAG, message);
                AuthResult authResult = new AuthResult();
                authResult.setCode(0);
                authResult.setMsg("当前认证服务不可用，请稍后再试");
                if (callback != null) {
                    callback.onResult(authResult);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String result = response.body().string();
                Logger.info(TAG, result);
                AuthResult authResult = new AuthResult();
                JSONObject json;
                try {
                    json = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = "query:onResponse:服务器返回格式错误";
                    Logger.info(TAG, message);
                    authResult.setCode(0);
                    authResult.setMsg("当前认证服务不可用，请稍后再试");
                    if (callback != null) {
                        callback.onResult(authResult);
                    }
                    return;
                }
                int code = SystemUtil
                        .optInt(json.get("code"), 0);
                String msg = SystemUtil.optString(json.get("msg"), "");
                // Same handling as verifyIdentity. Code 2 leaves the in-auth flag true, code 1
                // stores pi and starts a type-1 report, and anything else is translated.
                authResult.setCode(code);
                saveInAuthState(idNumber, false);
                if (code == 2) {
                    authResult.setMsg("您的身份信息实名系统正在认证中，请稍后重试");
                    saveInAuthState(idNumber, true);
                } else if (code == 1) {
                    saveInAuthState(idNumber, false);
                    authResult.setMsg("实名认证成功");
                    String pi = SystemUtil.optString(json.get("pi"), "");
                    storePi(pi);
                    authResult.setPi(pi);
                    reportUserData(1,
                            new AuthCallback() {
                                @Override
                                public void onResult(AuthResult authResult) {
                                    Logger.info(TAG,
                                            "report:数据上报结果:"
                                                    + authResult);
                                }
                            });
                } else {
                    authResult.setMsg(translateError(msg));
                    saveInAuthState(idNumber, false);
                }

                if (callback != null) {
                    callback.onResult(authResult);
                }
            }
        };
        try {
            HttpClient.post(url, buildHeaders(), body, callbackRequest);
        } catch (Exception e) {
            e.printStackTrace();
            String message = String.format("query:访问出错:url:%s",
                    url);
            Logger.info(TAG, message);
            AuthResult authResult = new AuthResult();
            authResult.setCode(0);
            authResult.setMsg("当前认证服务不可用，请稍后再试");
            if (callback != null) {
                callback.onResult(authResult);
            }
        }
    }

    /**
     * A new map is built on each call, with the content type and encryption flag matching the
     * StringCodec-encoded body.
     */
    private static Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        headers.put("isEncrypt", "1");
        return headers;
    }

    // Third-party mode sends game credentials, official mode sends the official app/biz ids
    private static JSONObject buildBaseParams() {
        JSONObject params = new JSONObject();
        if (useThirdParty) {
            params.put("gameCode", gameCode);
            params.put("secret", secret);
            // Third-party mode also sends the Activity's package name.
            params.put("pkg", activity.getPackageName());
        } else {
            params.put("appId", appId);
            params.put("bizId", bizId);
        }
        return params;
    }

    /**
     * Matches exact, case-sensitive server messages. Any other text, including "", maps to the
     * generic unavailable message.
     */
    private static String translateError(String msg) {
        switch (msg) {
            case "BUS AUTH CODE NO AUTH RECODE":
                return "检查姓名与身份证号是否匹配";
            case "BUS AUTH CODE ALREADY IN USE":
                return "会话无效，请尝试重启应用后再试";
            case "authentication failed":
                return "实名认证失败,请检查姓名及身份证号是否填写正确";
            case "BUS AUTH IDNUM ILLEGAL":
                return "身份证号格式校验失败";
            default:
                return "当前认证服务不可用，请稍后再试";
        }
    }

    /**
     * One "pi" key serves every ID number, so the latest successful verification or query decides
     * what reports send.
     */
    private static String getStoredPi() {
        return PrefsStore.getInstance().getString(activity, "officialAuth",
                "pi", "");
    }

    private static void storePi(String pi) {
        PrefsStore.getInstance().putString(activity, "officialAuth",
                "pi", pi);
    }

    /**
     * Returns "" when this ID number has no stored user id.
     */
    private static String getStoredUserId(String idNumber) {
        return PrefsStore.getInstance().getString(activity, "officialAuth",
                idNumber, "");
    }

    /**
     * Receives every outcome from verifyIdentity, query and reportUserData. Local failures arrive
     * with code 0.
     */
    protected interface AuthCallback {
        void onResult(AuthResult authResult);
    }

    /**
     * Code is 0 for local failures and the server's code otherwise. pi is set only on code 1. It
     * has no getter, so toString is the only way it is shown.
     */
    protected static class AuthResult {
        private int code;
        private String msg;
        private String pi;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        public void setPi(String pi) {
            this.pi = pi;
        }

        @Override
        public String toString() {
            // Built from a HashMap, so the order of keys in the text is not fixed.
            Map<String, Object> map = new HashMap<>();
            map.put("code", code);
            map.put("msg", msg);
            map.put("pi", pi);
            return map.toString();
        }
    }
}
