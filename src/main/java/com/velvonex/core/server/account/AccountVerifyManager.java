/*
 * Fetches a device code from an account server, keeps it with per-day register and login records
 * in three stores, and reads them back with fallbacks. requestVirtualCode passes the server's
 * reply to its callback, then saves the code and the register and login limits. Each save writes
 * to SharedPreferences, a dot-prefixed file under /sdcard/Android, and Settings.System when
 * WRITE_SETTINGS is granted; each read tries them in that order. Register records are the day from
 * TimeUtil.nowDay followed by a count, and login records are account names joined by "=" and
 * ending with the day, so both effectively reset on a new day. Two captcha calls fetch an image
 * for a key and check a typed code against it.
 */
package com.velvonex.core.server.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velvonex.core.common.bean.CheatEntity;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.EncryptUtil;
import com.velvonex.core.utils.FileUtil;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PicCallback;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.TimeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountVerifyManager {
    private static final String TAG = AccountVerifyManager.class.getName();
    private static final String VIRTUAL_CODE_KEY = "sdk_virtual_code_key_";
    public static final String REGISTER_KEY = "sdk_register_key_";
    public static final String LOGIN_KEY = "sdk_login_key_";
    private static final String SAVE_VIRTUAL_CODE_FILE_NAME = "hmconfig";
    /**
     * The file name is a dot plus the MD5 of the config name, worked out once when the class
     * loads.
     */
    private static final String SAVE_VIRTUAL_CODE_SDCARD_PATH = "/sdcard/Android/." + EncryptUtil.md5(SAVE_VIRTUAL_CODE_FILE_NAME);
    public static final String REGISTER_TIMES_KEY = "register_times";
    public static final String LOGIN_TIMES_KEY = "login_times";

    /**
     * Sends an empty parameter map. Only ret == 1 with a "content" object counts as success; an
     * empty body, a JSON error, a missing object or another ret reports a message instead of
     * throwing. onSuccess runs before anything is saved, so a callback that reads getVirtualCode
     * at once still sees the old value.
     */
    public static void requestVirtualCode(final Context mContext, final UnionCallBack<CheatEntity> callBack) {
        final Map<String, Object> map = new HashMap<>();
        BHttpUtil.getInstance().post("https://authorize.sdk-account.example/v1/OauthNew/virtualCode", map, new BCallback() {
            @Override
            public void onResponse(String content) {
                LogUtil.d(TAG + " " + content);
                if (!TextUtils.isEmpty(content)){
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret == 1) {
                            JSONObject contentJson = jsonObject.optJSONObject("content");
                            if (contentJson != null) {
                                CheatEntity cheatEntity = new CheatEntity();
                                cheatEntity.virtualCode = contentJson.optString("virtual_code");
                                cheatEntity.registerTimes = contentJson.optString("register_times");
                                cheatEntity.loginTimes = contentJson.optString("login_times");
                                LogUtil.d("虚拟设备码 = " + cheatEntity.virtualCode);
                                callBack.onSuccess(cheatEntity);
                                // Nothing is stored when the server sends an empty code, so a
                                // blank reply never overwrites a code saved earlier.
                                if (cheatEntity != null && !TextUtils.isEmpty(cheatEntity.virtualCode)) {
                                    LogUtil.d("保存虚拟设备码 注册限制次数 = " + cheatEntity.registerTimes + "登录限制次数 = " + cheatEntity.loginTimes);
                                    saveVirtualCode(mContext, cheatEntity.virtualCode);
                                    PreferenceUtil.putInt(mContext, REGISTER_TIMES_KEY, Integer.parseInt(cheatEntity.registerTimes));
                                    PreferenceUtil.putInt(mContext, LOGIN_TIMES_KEY, Integer.parseInt(cheatEntity.loginTimes));
                                }
                            } else {
                                callBack.onFailure("数据异常");
                            }
                        } else {
                            callBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onFailure("数据异常");
                    }
                } else {
                    callBack.onFailure("数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d(TAG + " onFailure");
                callBack.onFailure("网络异常");
            }
        });
    }

    /**
     * A null context writes nothing. The Settings.System copy is skipped without WRITE_SETTINGS,
     * but the preference and file copies are always written.
     */
    public static void saveVirtualCode(Context mContext,String virtualCode) {
        if (mContext != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                Settings.System.putString(mContext.getContentResolver(), VIRTUAL_CODE_KEY, virtualCode);
            }
            PreferenceUtil.putString(mContext, VIRTUAL_CODE_KEY, virtualCode);
            FileUtil.saveInfoInFile(SAVE_VIRTUAL_CODE_SDCARD_PATH, virtualCode);
        }
    }

    /**
     * Tries the preference first, then the sdcard file, then Settings.System if WRITE_SETTINGS is
     * granted. The result is never null: an empty string means no store held a code.
     */
    public static String getVirtualCode(Context mContext) {
        String virtualCode = PreferenceUtil.getString(mContext, VIRTUAL_CODE_KEY);
        if (TextUtils.isEmpty(virtualCode)) {
            virtualCode = FileUtil.readSaveFileStr(SAVE_VIRTUAL_CODE_SDCARD_PATH);
            if (TextUtils.isEmpty(virtualCode)) {
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                    LogUtil.d("virtual setting");
                    virtualCode = Settings.System.getString(mContext.getContentResolver(), VIRTUAL_CODE_KEY);
                    if (!TextUtils.isEmpty(virtualCode)) {
                        return virtualCode;
                    }
                }
                virtualCode = "";
            }
        }
        return virtualCode;
    }

    /**
     * Adds one to today's count and stores the day string with the new count. For example, if
     * today's record ends in 2, it writes nowDay() + "3". If the saved day differs, the count
     * starts again from 0, so it writes nowDay() + "1". The Settings key adds the package name,
     * but the preference key does not.
     */
    public static void saveRegisterTimes(Context mContext) {
        if (mContext != null) {
            int currentRegisterTimes = getCurrentRegisterTimes(mContext);
            currentRegisterTimes += 1;
            String currentRegisterStr = TimeUtil.nowDay() + (currentRegisterTimes);
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                LogUtil.d("virtual setting");
                Settings.System.putString(mContext.getContentResolver(), REGISTER_KEY + mContext.getPackageName(), currentRegisterStr);
            }
            PreferenceUtil.putString(mContext, REGISTER_KEY , currentRegisterStr);
            // The file name is a dot plus the MD5 of the register name and package name, which
            // gives each package its own file.
            FileUtil.saveInfoInFile(SAVE_REGISTER_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_REGISTER_FILE_NAME + mContext.getPackageName()), currentRegisterStr);
        }
    }

    /**
     * Adds the account to today's set and rewrites the record as the accounts followed by the day.
     * For example, a set of {alice} plus bob gives "alice=bob=" + nowDay(), with names in HashSet
     * order. Adding a name already in the set changes nothing, and a set from an earlier day has
     * already been emptied.
     */
    public static void saveLoginAccount(Context mContext, String account) {
        if (mContext != null) {
            String oldLoginStr = getLastLoginStr(mContext);
            StringBuilder currentLoginSb = new StringBuilder();
            LogUtil.d("登录旧串 = " + oldLoginStr);
            Set<String> lastLoginAcountSet = getLastLoginAcount(mContext);
            lastLoginAcountSet.add(account);
            Iterator<String> iterator = lastLoginAcountSet.iterator();
            while (iterator.hasNext()) {
                currentLoginSb.append(iterator.next() + "=");
            }
            currentLoginSb.append(TimeUtil.nowDay());
            LogUtil.d("登录本次保存 = " + currentLoginSb.toString());
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                LogUtil.d("virtual setting");
                Settings.System.putString(mContext.getContentResolver(), LOGIN_KEY + mContext.getPackageName(), currentLoginSb.toString());
            }
            PreferenceUtil.putString(mContext, LOGIN_KEY , currentLoginSb.toString());
            FileUtil.saveInfoInFile(SAVE_LOGIN_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_LOGIN_FILE_NAME + mContext.getPackageName()), currentLoginSb.toString());
        }
    }

    /**
     * Posts the key and decodes the reply bytes into a Bitmap. An empty array still calls
     * onSuccess, with a null bitmap, and so does data BitmapFactory cannot decode. A null array
     * calls neither callback.
     */
    public static void requestVerifyCode(final String captcha_key, final UnionCallBack<Bitmap> unionCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("captcha_key", captcha_key);
        BHttpUtil.getInstance().postForImage("https://authorize.sdk-account.example/v1/OauthNew/createCaptcha", map, new PicCallback() {

            @Override
            public void onResponse(byte[] content) {
                if (content != null){
                    Bitmap bitmap = null;
                    LogUtil.e(" content 长度 = " + content.length);
                    if (content.length != 0) {
                        bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                    }
                    LogUtil.d(bitmap+"");
                    unionCallBack.onSuccess(bitmap);
                }
                LogUtil.d("onResponse " + content);
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("onFailure " + e.toString());
                unionCallBack.onFailure("网络异常");
            }
        });
    }

    /**
     * Passes the raw response body to onSuccess without reading it, so the caller must parse the
     * server's verdict; only a network failure reaches onFailure.
     */
    public static void verifyPicCode(final String verifyCode, final String captcha_key, final UnionCallBack<String> unionCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("captcha_key", captcha_key);
        map.put("captcha_code", verifyCode);
        BHttpUtil.getInstance().post("https://authorize.sdk-account.example/v1/OauthNew/verifyCaptcha", map, new BCallback() {

            @Override
            public void onResponse(String content) {
                unionCallBack.onSuccess(content);
            }

            @Override
            public void onFailure(IOException e) {
                unionCallBack.onFailure("网络异常");
            }
        });
    }

    private static final String SAVE_REGISTER_SDCARD_PATH = "/sdcard/Android/";
    private static final String SAVE_REGISTER_FILE_NAME = "hmregister";

    /**
     * Falls back from the preference to the package-specific file, then to the package-specific
     * Settings key. The Settings lookup gives null when that key was never written.
     */
    public static String getLastRegisterStr(Context mContext){
        String oldRegisterStr = PreferenceUtil.getString(mContext, REGISTER_KEY);
        if (TextUtils.isEmpty(oldRegisterStr)) {
            oldRegisterStr = FileUtil.readSaveFileStr(SAVE_REGISTER_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_REGISTER_FILE_NAME + mContext.getPackageName()));
        }
        if (oldRegisterStr.isEmpty()) {
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                LogUtil.d("register setting");
                oldRegisterStr = Settings.System.getString(mContext.getContentResolver(), REGISTER_KEY+mContext.getPackageName());
            }
        }
        return oldRegisterStr;
    }

    /**
     * Follows the same fallback order as getLastRegisterStr, using the login file name and key.
     */
    public static String getLastLoginStr(Context mContext){
        String oldLoginStr = PreferenceUtil.getString(mContext, LOGIN_KEY);
        if (TextUtils.isEmpty(oldLoginStr)) {
            oldLoginStr = FileUtil.readSaveFileStr(SAVE_LOGIN_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_LOGIN_FILE_NAME + mContext.getPackageName()));
        }
        if (oldLoginStr.isEmpty()) {
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED){
                LogUtil.d("register setting");
                oldLoginStr = Settings.System.getString(mContext.getContentResolver(), LOGIN_KEY+mContext.getPackageName());
            }
        }
        return oldLoginStr;
    }

    private static final String SAVE_LOGIN_SDCARD_PATH = "/sdcard/Android/";
    private static final String SAVE_LOGIN_FILE_NAME = "hmlogin";
    /**
     * Reads the text after the last "=" as the saved day, and the pieces before it as account
     * names. For example, "alice=bob=D" splits into [alice, bob, D], and the loop stops before the
     * last piece, adding alice and bob. If the day is not today or nothing is stored, it returns
     * an empty set. Each call builds a new set, which callers may change.
     */
    public static Set<String> getLastLoginAcount(Context mContext){
        Set<String> set = new HashSet<>();
        String oldLoginStr = getLastLoginStr(mContext);
        String lastSaveTime = "";
        if (!TextUtils.isEmpty(oldLoginStr)) {
            if (!TextUtils.isEmpty(oldLoginStr)) {
                lastSaveTime = oldLoginStr.substring(oldLoginStr.lastIndexOf("=") + 1);
            }
            LogUtil.d("登录旧串 = " + oldLoginStr + "上次保存的时间戳 = " + lastSaveTime);
            if (!TextUtils.isEmpty(oldLoginStr) && TimeUtil.nowDay().equals(lastSaveTime)) {
                    String[] split = oldLoginStr.split("=");
                    for (int i = 0; i < split.length - 1; i++) {
                        set.add(split[i]);
                    }
            }
        }
        return set;
    }

    /**
     * Treats the first ten characters of the stored record as the day and the rest as the count.
     * For example, a ten-character day D followed by "3" gives 3 when D equals nowDay(). A
     * different day, or no record at all, gives 0.
     */
    public static int getCurrentRegisterTimes(Context mContext) {
        String oldRegisterStr = getLastRegisterStr(mContext);
        int currentRegisterTimes = 0;
        LogUtil.d("注册旧串 = " + oldRegisterStr);
        String lastSaveTime = "";
        if(!TextUtils.isEmpty(oldRegisterStr) ) {
            lastSaveTime = oldRegisterStr.substring(0, 10);
        }
        LogUtil.d("上次 注册 时间 = " + lastSaveTime);
        if(!TextUtils.isEmpty(lastSaveTime) && lastSaveTime.equals(TimeUtil.nowDay())) {
            currentRegisterTimes = Integer.parseInt(oldRegisterStr.substring(10));
        }
        return currentRegisterTimes;
    }
}
