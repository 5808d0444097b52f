/*
 * Header fragment for the system-settings tab under Bluetooth login. It shows the stored device id
 * and has a button that ends the Bluetooth session and closes the hosting activity.
 */
package io.pellalix.openlive.xcx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;

public class BleTopSysFragment extends Fragment {

    private TextView devid;

    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.ble_login_top2,container,false);
        View disconnect = view.findViewById(R.id.lose_ble2);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("lzx","===>断开蓝牙");
                // Closes the BLE link before stopping the shared timer, then finishes the host
                // activity. This is the same teardown HomeActivity runs after its confirm dialog.
                ECBLE.closeBLEConnection();
                BluetoothTimerUtil.stopBleTimer();
                getActivity().finish();
            }
        });
        devid = view.findViewById(R.id.dev_name);
        sharedPreferences = getActivity().getSharedPreferences("video",Context.MODE_PRIVATE);
        // Falls back to "0" when no device id was saved. HomeActivity writes "devid" from its
        // launch intent before the tabs are built.
        String devid_value = sharedPreferences.getString("devid","0");
        devid.setText(devid_value);

        return view;
    }
}
