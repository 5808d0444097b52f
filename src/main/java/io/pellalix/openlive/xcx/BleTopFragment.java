/*
 * Header fragment that shows the stored battery percentage, read once from the "video" preferences
 * when its view is created.
 */
package io.pellalix.openlive.xcx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.pellalix.openlive.R;

public class BleTopFragment extends Fragment {

    private TextView battery;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ble_login_top1, container, false);
        battery = view.findViewById(R.id.battry_value);
        sharedPreferences = getActivity().getSharedPreferences("video", Context.MODE_PRIVATE);
        // A missing "battery" key gives an empty string, so the label then shows the prefix and
        // "%" with no number. Later changes to the value appear only when the view is recreated.
        String battery_value =  sharedPreferences.getString("battery","");
        battery.setText("电池电量剩余" + battery_value + "%");

        return view;
    }
}
