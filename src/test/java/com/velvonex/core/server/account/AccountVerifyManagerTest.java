/*
 * Checks AccountVerifyManager against a fresh local AccountServer for each test, reached through
 * the sdk.server property, which is cleared afterwards. Network calls are awaited with Answer, and
 * stored state is read straight from the velvonex_sdk preferences file. Cases cover stored limits,
 * the settings fallback, daily counters, captcha pictures and checks, and the messages for empty
 * or failed answers.
 */
package com.velvonex.core.server.account;

import static com.velvonex.core.server.account.AccountVerifyManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.velvonex.core.common.bean.CheatEntity;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.PreferenceUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountVerifyManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and 3 and 7 are the register and login limits
        // the server reports.
        server = new AccountServer(0, 3, 7);
        System.setProperty(BHttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so a later test or class does not send requests to a stopped server.
        System.clearProperty(BHttpUtil.SERVER_PROPERTY);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PreferenceUtil.FILE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void requestVirtualCodeKeepsCodeAndLimits() throws Exception {
        CheatEntity cheatEntity = Answer.<CheatEntity>await(callBack -> requestVirtualCode(context, callBack)).value;
        // The server sends a 32-character hex virtual code.
        assertEquals(32, cheatEntity.virtualCode.length());
        assertEquals("3", cheatEntity.registerTimes);
        assertEquals("7", cheatEntity.loginTimes);
        assertEquals(cheatEntity.virtualCode, getVirtualCode(context));
        // The limits are expected in preferences as ints as well as in the entity's strings.
        assertEquals(3, preferences().getInt(REGISTER_TIMES_KEY, 0));
        assertEquals(7, preferences().getInt(LOGIN_TIMES_KEY, 0));
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 200 answer with no body must give the data failure message asserted below.
        empty.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        empty.start();
        System.setProperty(BHttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
        assertEquals("数据异常", Answer.<CheatEntity>await(callBack -> requestVirtualCode(context, callBack)).failure);
        empty.stop(0);
    }

    @Test
    public void virtualCodeComesBackFromSettings() {
        assertEquals("", getVirtualCode(context));
        // With WRITE_SETTINGS granted, the code is expected to survive clearing the preferences
        // file and be read back from settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        saveVirtualCode(context, "code1");
        preferences().edit().clear().commit();
        assertEquals("code1", getVirtualCode(context));
    }

    @Test
    public void registerTimesCountTodayOnly() {
        saveRegisterTimes(context);
        saveRegisterTimes(context);
        assertEquals(2, getCurrentRegisterTimes(context));
        // An old-day value stored under REGISTER_KEY must read as zero, so counts reset each day.
        preferences().edit().putString(REGISTER_KEY, "2000-01-012").commit();
        assertEquals(0, getCurrentRegisterTimes(context));
    }

    @Test
    public void loginAccountsKeptForTodayOnly() {
        saveLoginAccount(context, "alice");
        saveLoginAccount(context, "bob");
        // Saving the same account twice keeps one entry.
        saveLoginAccount(context, "alice");
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), getLastLoginAcount(context));
        // An entry from another day is dropped, leaving the set empty.
        preferences().edit().putString(LOGIN_KEY, "alice=2000-01-01").commit();
        assertTrue(getLastLoginAcount(context).isEmpty());
    }

    @Test
    public void requestVerifyCodeGivesPictureOrNullForEmptyKey() throws Exception {
        Bitmap bitmap = Answer.<Bitmap>await(callBack -> requestVerifyCode("k1", callBack)).value;
        assertEquals(AccountServer.PICTURE_WIDTH, bitmap.getWidth());
        assertEquals(AccountServer.PICTURE_HEIGHT, bitmap.getHeight());
        // An empty key must end with no picture and no failure message.
        Answer<Bitmap> empty = Answer.await(callBack -> requestVerifyCode("", callBack));
        assertNull(empty.value);
        assertNull(empty.failure);
    }

    @Test
    public void verifyPicCodeHandsOnServerAnswer() throws Exception {
        // The picture request makes the server pick and keep a code for k1, which server.captcha
        // reads back.
        Answer.<Bitmap>await(callBack -> requestVerifyCode("k1", callBack));
        String right = Answer.<String>await(callBack -> verifyPicCode(server.captcha("k1"), "k1", callBack)).value;
        assertEquals(1, new JSONObject(right).getInt("ret"));
        // A five-character code never matches the server's four-digit codes.
        String wrong = Answer.<String>await(callBack -> verifyPicCode("0000x", "k1", callBack)).value;
        assertEquals(0, new JSONObject(wrong).getInt("ret"));
    }

    @Test
    public void networkFailureGivesOwnMessage() throws Exception {
        // With the server stopped, connections fail, and both requests must give the network
        // failure message.
        server.stop();
        assertEquals("网络异常", Answer.<CheatEntity>await(callBack -> requestVirtualCode(context, callBack)).failure);
        assertEquals("网络异常", Answer.<Bitmap>await(callBack -> requestVerifyCode("k1", callBack)).failure);
    }
}
