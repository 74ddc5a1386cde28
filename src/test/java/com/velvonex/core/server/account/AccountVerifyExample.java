/*
 * Calls AccountVerifyManager in the order an app would and prints each result instead of
 * asserting. It fetches a virtual code and limits, records one registration and a list of logins,
 * then asks for a captcha picture. Only when a captcha_code property is given does it check that
 * code. Network answers are awaited through Answer, so each call finishes before the next starts.
 */
package com.velvonex.core.server.account;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvonex.core.common.bean.CheatEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with AccountVerifyManager, run against the account server named by -Dsdk.server.
 * Its other properties are in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountVerifyExample {
    private static void print(String call, Answer<?> answer, Object result) {
        // Prints the failure message when there is one, otherwise the summary passed in.
        System.out.println(call + ": " + (answer.failure != null ? "onFailure " + answer.failure : result));
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Answer<CheatEntity> virtualCode = Answer.await(callBack -> AccountVerifyManager.requestVirtualCode(context, callBack));
        CheatEntity cheatEntity = virtualCode.value;
        print("requestVirtualCode", virtualCode, cheatEntity == null ? null : "virtual code " + cheatEntity.virtualCode
                + ", register limit " + cheatEntity.registerTimes + ", login limit " + cheatEntity.loginTimes);
        System.out.println("getVirtualCode: " + AccountVerifyManager.getVirtualCode(context));
        AccountVerifyManager.saveRegisterTimes(context);
        System.out.println("getCurrentRegisterTimes: " + AccountVerifyManager.getCurrentRegisterTimes(context));
        // Accounts come from a comma-separated accounts property and default to two names.
        for (String account : System.getProperty("accounts", "alice,bob").split(",")) {
            AccountVerifyManager.saveLoginAccount(context, account);
        }
        System.out.println("getLastLoginAcount: " + AccountVerifyManager.getLastLoginAcount(context));
        // The same captcha key ties the picture request to the later verification.
        String captchaKey = System.getProperty("captcha_key", "k1");
        Answer<Bitmap> picture = Answer.await(callBack -> AccountVerifyManager.requestVerifyCode(captchaKey, callBack));
        print("requestVerifyCode " + captchaKey, picture, picture.value == null ? null : picture.value.getWidth() + "x" + picture.value.getHeight());
        String captchaCode = System.getProperty("captcha_code");
        if (captchaCode != null) {
            Answer<String> verify = Answer.await(callBack -> AccountVerifyManager.verifyPicCode(captchaCode, captchaKey, callBack));
            print("verifyPicCode " + captchaCode, verify, verify.value);
        }
    }
}
