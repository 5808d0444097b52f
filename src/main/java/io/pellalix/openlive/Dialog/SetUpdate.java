package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;

/**
 * Update sheet: OK asks the lock for its version and features (dev_version). The timer resends
 * until Version1 stops it; Version2 stores the feature mask as "ffip_is_show".
 */
public class SetUpdate extends BottomPopupView {

    public SetUpdate(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_update).setOnClickListener(v -> {
            BluetoothTimerUtil.startBleTimer(getContext().getString(R.string.dev_version), 1000);
            dismiss();
        });
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_update;
    }
}
