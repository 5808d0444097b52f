/*
 * Robolectric tests of privacy consent, login and registration against the CloudServer stub, each
 * in a fresh process set up by CloudScreens. toLogin launches IndexActivity with no saved token,
 * so the launcher forwards to LoginActivity, where the consent popup shows until show_privacy is
 * stored as "1". The tests press views by their visible text. They then check the JSON bodies the
 * server recorded, the latest toast and the saved preferences.
 */
package io.pellalix.openlive.cloud;

import static io.pellalix.openlive.TestApp.texts;
import static io.pellalix.openlive.TestApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.push.DemoIntentService;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.ui.RegisterActivity;
import io.pellalix.openlive.xcx.IndexActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Privacy consent, logging in and registering, against the cloud server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudScreens {

    /**
     * Consent is asked on the first login screen; agreeing is remembered, and push starts only on
     * a later launch.
     */
    @Test
    public void consentIsAskedOnceItsLinkOpensThePolicyAndAgreeingStartsPushNextTime() {
        LoginActivity login = toLogin();
        // No service has been started before the user agrees.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        View sheet = popup();
        TextView policy = sheet.findViewById(R.id.privacy_policy_text);
        ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0].onClick(policy);
        Intent browser = next(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The policy opens in a browser as an ACTION_VIEW intent carrying the server's root
        // address.
        assertEquals("http://203.0.113.10:3501/", browser.getDataString());

        // Agreeing closes the popup and stores show_privacy as "1"; the next launch then starts
        // DemoIntentService.
        click(sheet, "同意");
        assertNull(popup());
        assertEquals("1", prefs.getString("show_privacy", null));
        launch();
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DemoIntentService.class.getName(), push.getComponent().getClassName());
    }

    @Test
    public void disagreeingClosesTheApp() {
        LoginActivity login = toLogin();
        // TestApp.exitStatus captures the process exit; refusing exits with status 0 and finishes
        // the login screen.
        assertEquals(0, TestApp.exitStatus(() -> withText(popup(), "不同意").performClick()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loggingInNeedsThePolicyTickedThenOpensTheAccountsLocks() {
        server.addAccount(PHONE, PASSWORD, "alice");
        server.addLock("D1", "前门", PHONE);
        // show_privacy is preset, so no consent popup covers the login screen.
        prefs.edit().putString("show_privacy", "1").apply();
        ActivityController<LoginActivity> first = toLoginScreen();
        LoginActivity login = first.get();
        ((EditText) login.findViewById(R.id.UserNameEdit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.PassWordEdit)).setText(PASSWORD);
        // Without the policy box ticked, the app shows a toast and sends no applogin request.
        click(login.getWindow().getDecorView(), "登录");
        assertEquals("请勾选同意隐私政策", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("applogin").isEmpty());

        ((CheckBox) login.findViewById(R.id.privacyPolicyCheckBox)).setChecked(true);
        click(login.getWindow().getDecorView(), "登录");
        TestApp.waitFor("login", () -> "登陆成功".equals(ShadowToast.getTextOfLatestToast()));
        // The request body is exactly the phone and password as JSON, in that field order.
        assertEquals("{\"phone\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}", server.requests("applogin").get(0));
        assertEquals(PHONE, prefs.getString("last_username", null));
        // The new screen asks on the token's topic: only the login's subscription brings the answer.
        IndexActivity index = open(IndexActivity.class, next(login));
        TestApp.waitFor("the list", () -> texts(index.findViewById(R.id.recyclerView)).contains("前门"));
        // The saved topic equals the saved token, the topic the launcher's query is answered on.
        assertEquals(prefs.getString("usertoken", null), prefs.getString("temp_topic", null));

        // Log out and in again: the first login screen left once it forwarded, so one list opens.
        assertTrue(login.isFinishing());
        // The first screen is destroyed as Android would after it finished, so only the second
        // login can forward.
        first.pause().stop().destroy();
        // Logging out from the launcher's menu must start LoginActivity.
        menu(index, R.id.index_logout);
        LoginActivity again = open(LoginActivity.class, next(index));
        ((CheckBox) again.findViewById(R.id.privacyPolicyCheckBox)).setChecked(true);
        click(again.getWindow().getDecorView(), "登录");
        // After the first start is taken, no second one may follow.
        TestApp.waitFor("the second login", () -> next(again) != null);
        assertNull(next(again));
    }

    /**
     * A wrong password must leave no next screen and no saved token.
     */
    @Test
    public void aWrongPasswordIsRefused() {
        server.addAccount(PHONE, PASSWORD, "alice");
        prefs.edit().putString("show_privacy", "1").apply();
        LoginActivity login = toLogin();
        ((EditText) login.findViewById(R.id.UserNameEdit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.PassWordEdit)).setText("wrong");
        ((CheckBox) login.findViewById(R.id.privacyPolicyCheckBox)).setChecked(true);
        click(login.getWindow().getDecorView(), "登录");
        TestApp.waitFor("the answer", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(next(login));
        assertFalse(prefs.contains("usertoken"));
    }

    /**
     * A successful registration shows its toast, finishes the screen, and leaves the server able
     * to issue a token for the phone.
     */
    @Test
    public void registeringCreatesTheAccountAndReturnsToLogin() {
        RegisterActivity register = toRegister();
        fill(register, PHONE, "alice", PASSWORD);
        TestApp.waitFor("registered", register::isFinishing);

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The body holds phone, appAccount and password, in that order.
        assertEquals("{\"phone\":\"" + PHONE + "\",\"appAccount\":\"alice\",\"password\":\"" + PASSWORD + "\"}",
                server.requests("appregister").get(0));
        assertNotNull(server.token(PHONE));
    }

    /**
     * Each refusal has its own toast text; the phone check fires before the name check, and an
     * empty password gives the generic reason.
     */
    @Test
    public void registeringATakenPhoneOrNameOrNoPasswordIsRefused() {
        server.addAccount(PHONE, PASSWORD, "alice");
        RegisterActivity register = toRegister();
        fill(register, PHONE, "bob", "pw");
        TestApp.waitFor("phone taken", () -> "注册失败:用户手机号已经被注册".equals(ShadowToast.getTextOfLatestToast()));
        fill(register, "13900000000", "alice", "pw");
        TestApp.waitFor("name taken", () -> "注册失败:用户用户名已经被注册".equals(ShadowToast.getTextOfLatestToast()));
        fill(register, "13900000000", "bob", "");
        TestApp.waitFor("refused", () -> "注册失败:未知原因".equals(ShadowToast.getTextOfLatestToast()));

        // The register screen stays open after all three refusals.
        assertFalse(register.isFinishing());
    }

    /**
     * Tapping the register text on the login screen must start RegisterActivity.
     */
    private RegisterActivity toRegister() {
        LoginActivity login = toLogin();
        click(login.getWindow().getDecorView(), "注册");
        return open(RegisterActivity.class, next(login));
    }

    /**
     * Sets the three fields and submits without waiting; callers wait on the toast or on
     * finishing.
     */
    private static void fill(RegisterActivity register, String phone, String name, String password) {
        ((EditText) register.findViewById(R.id.reg_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.reg_name)).setText(name);
        ((EditText) register.findViewById(R.id.reg_password)).setText(password);
        register.findViewById(R.id.reg_button).performClick();
    }
}
