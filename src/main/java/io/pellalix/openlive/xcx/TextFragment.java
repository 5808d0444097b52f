/*
 * Shows a single button that shows a "searching" loading popup, then, after a short delay, closes
 * it and opens BleMainActivity, where the Bluetooth screen lives.
 */
package io.pellalix.openlive.xcx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.BleMainActivity;

public class TextFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        view.findViewById(R.id.search_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingPopupView builderLoading = new XPopup.Builder(getContext()).asLoading("正在搜索设备");
                builderLoading.show();
                // The 300 ms delay only lets the "searching" popup appear before BleMainActivity
                // opens; this fragment runs no search itself. A fragment left during the delay
                // opens nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The popup is dismissed before the isAdded check, so it closes even when
                        // the fragment has been detached. The Handler has no looper argument, so
                        // it posts to the thread that built it, which is the UI thread in onClick.
                        builderLoading.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        // requireActivity() is reached only after isAdded() passed, so an activity
                        // is present here.
                        Intent intent = new Intent(requireActivity(), BleMainActivity.class);
                        startActivity(intent);
                    }
                }, 300);
            }
        });
        return view;
    }
}
