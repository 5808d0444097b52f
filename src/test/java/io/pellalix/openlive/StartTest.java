/*
 * Robolectric checks of the first screens: the launcher shows its lock list, settings icon and
 * one-time password button, and login rejects a three-digit phone number with an error on the
 * field.
 */
package io.pellalix.openlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLockListSettingsAndOneTimePassword() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // isShown needs the view and each of its ancestors to be visible, and findViewById must
        // find all three ids.
        for (int id : new int[]{R.id.recyclerView, R.id.settings_icon, R.id.creat_password}) {
            View view = index.findViewById(id);
            assertTrue(view.isShown());
        }
    }

    @Test
    public void loginRejectsAPhoneOfThreeDigits() {
        Robolectric.buildActivity(IndexActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.privacyPolicyCheckBox)).setChecked(true);
        EditText phone = login.findViewById(R.id.UserNameEdit);
        phone.setText("123");
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals("手机号格式不正确", phone.getError().toString());
    }
}
