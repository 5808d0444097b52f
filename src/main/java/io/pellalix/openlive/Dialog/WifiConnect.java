/*
 * Bottom popup that collects a Wi-Fi SSID, password and device name, packs them with a stored
 * appId into a hex frame, and passes it to BluetoothTimerUtil.startBleTimer. On confirm it shows a
 * shared loading popup and posts a 30-second timeout that closes that popup with a toast. It then
 * builds length-prefixed hex fields, appends a CRC16 and closes itself. An eye icon toggles
 * password visibility, and another button fills the SSID from the current connection. onCreate
 * must run before the confirm handler, because it sets the preferences that getAppIdHexAndLength
 * reads.
 */
package io.pellalix.openlive.Dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

public class WifiConnect extends BottomPopupView {
    private EditText ssid;
    private EditText deviceName;
    private EditText password;
    private BroadcastReceiver networkBroadcastReceiver;
    /**
     * Replaced on every confirm press; only the newest timeout is held here.
     */
    private Runnable runnable; // 定义 Runnable

    private ImageView showPasswordCheckBox;
    /**
     * Starts false, matching the hidden-password input type and pwd_no icon.
     */
    private boolean isPasswordVisible = false;
    BasePopupView popupView;
    private SharedPreferences sharedPreferences;

    public WifiConnect(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ssid = findViewById(R.id.ssid);
        deviceName = findViewById(R.id.wifi_name);
        password = findViewById(R.id.wifi_password);
        // The "video" preferences file supplies the appId read when the frame is built.
        sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);


        showPasswordCheckBox = findViewById(R.id.show_wifi);

        // Bound to the thread running onCreate; the timeout runnable is posted here.
        Handler handler = new Handler();
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordVisible) {
                    // 密码可见状态，切换为中间有斜线图显示
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_no);
                    // 设置密码输入框的内容为不可见
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text.
                    password.setSelection(password.getText().length());
                    isPasswordVisible = false;
                } else {
                    // 密码不可见状态，切换为普通眼睛图标显示
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_yes);
                    // 设置密码输入框的内容为可见
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password.setSelection(password.getText().length());
                    isPasswordVisible = true;
                }
            }
        });

        findViewById(R.id.wifi_mima_cannel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.get_cur_wifi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                WifiManager wifiManager = (WifiManager) HomeActivity.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssidInfo = wifiInfo.getSSID();
                // Android may wrap the SSID in double quotes, e.g. "\"Home\"", which are stripped
                // to Home below.
                if (ssidInfo!=null) {
                    // 去掉SSID两端可能存在的引号
                    if (ssidInfo.startsWith("\"") && ssidInfo.endsWith("\"")) {
                        ssidInfo = ssidInfo.substring(1, ssidInfo.length() - 1);
                    }
            ssid.setText(ssidInfo);
        }else {
            Toast.makeText(HomeActivity.getAppContext(), "未查询带wifi", Toast.LENGTH_LONG).show();
        }
            }
        });

        // Built once and reused for each confirm press; touching outside cannot dismiss it.
        popupView = new XPopup.Builder(HomeActivity.getAppContext())
                .dismissOnTouchOutside(false)
                .asLoading("等待配网结果");
        findViewById(R.id.ok_wifi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.show();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only acts if the loading popup is still showing, so a result that closed
                        // it earlier makes the timeout silent.
                        if (popupView != null && popupView.isShow()) {
                            popupView.dismiss();
                            Toast.makeText(HomeActivity.getAppContext(), "配网超时", Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                handler.postDelayed(runnable, 30000); // 30秒后执行Runnable
                String ssidHexLength = getHexLength(ssid.getText().toString());
                String deviceNameHexLength = getHexLength(deviceName.getText().toString());
                String passwordHexLength = getHexLength(password.getText().toString());
                String appIdHexAndLength = getAppIdHexAndLength();
                // Each field is hex text, so half its character count is its byte count; the 8
                // covers the "0106" and "0100" markers. For SSID "ab" with empty password, device
                // name and appId: (6+8+2+2+2)/2 = 10. The "1008" header and the length byte are
                // not counted.
                int dataLength = (ssidHexLength.length() + 8 + deviceNameHexLength.length() + passwordHexLength.length() + appIdHexAndLength.length()) / 2;
                // Two hex digits only fit up to 255; a longer payload widens this field.
                String configurationInfoLength = String.format("%02x", dataLength);
                // The device name goes last, after the appId, although the other fields follow the
                // SSID-then-password order.
                String data = "1008"+configurationInfoLength+"0106"+ssidHexLength+passwordHexLength+"0100"+appIdHexAndLength+deviceNameHexLength;
                // The CRC covers the whole hex string, including the header and length.
                String crc16 = CheckCRC16.getcrc16(data);
                Log.d("lzx","===>" + data.length());
                BluetoothTimerUtil.startBleTimer(data + crc16,1000);

                // Closes only this form; the loading popup stays until the timeout or another
                // caller closes it.
                dismiss();
            }
        });
    }
    /**
     * The prefix is text.length() in characters, which matches the byte count only for single-byte
     * characters; "ab" gets the prefix "02".
     */
    private String getHexLength(String text) {
        // 长度（两位十六进制）加上字符串的十六进制ASCII
        String hexString = TimeUTil.convertToHexASCII(text);
        int len = text.length();
        return String.format("%02x", len)+hexString;
    }
    private String getAppIdHexAndLength() {
        // 长度（两位十六进制）加上appId的十六进制ASCII
        String appId = sharedPreferences.getString("appId", "");
        Log.d("lzx===>", appId);
        String hexString = TimeUTil.convertToHexASCII(appId);
        int len = appId.length();
        return String.format("%02x", len)+hexString;
    }
    @Override
    protected int getMaxHeight() {
        //动态设置弹窗占据屏幕的高度
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .7f);
    }

    private void showPassword(EditText editText) {
        // Reveals the text through a transformation method, unlike the input-type switch used by
        // the eye icon.
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hidePassword(EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.connect_wifi;
    }
}
