/*
 * Bottom sheet for a threshold shown in mA, set with a SeekBar or with step buttons and sent to
 * the device as one CRC-checked BLE frame on confirm. The threshold field is the one value that
 * the bar listener and both buttons update, and the confirm handler reads it, so the number on the
 * label is the number written. The label and bar are seeded from the constructor value before the
 * listener is attached.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetThrehold extends BottomPopupView {
    private SeekBar seekBar;
    private TextView progressText;
    /**
     * Starts at the constructor value; after that the two buttons keep it between 0 and the bar's
     * maximum, and the bar reports only progress inside its own range.
     */
    private int threshold;
    public SetThrehold(@NonNull Context context,int threshold) {
        super(context);
        this.threshold=threshold;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // 查找SeekBar和TextView

        seekBar = findViewById(R.id.threhold_seekBar);
        progressText = findViewById(R.id.tv_threhold);
        progressText.setText(threshold+"mA");
        // The listener is attached later, so this initial setProgress does not change threshold.
        seekBar.setProgress(threshold);
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度变化时更新文本

                progressText.setText(progress + "mA");
                threshold=progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动时调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 停止拖动时调用
            }
        });
        // 减少按钮点击事件
        findViewById(R.id.threhold_descrese).setOnClickListener(v -> {

            threshold = Math.max(threshold - 1, 0);

            progressText.setText(threshold+"mA");
            // threshold stops at 0 and at the bar's maximum, so the value sent is always one the bar
            // shows.
            seekBar.setProgress(threshold);
        });

        // 增加按钮点击事件
        findViewById(R.id.threhold_increase).setOnClickListener(v -> {

            // The ceiling is read from the bar on each tap, so it follows whatever maximum the
            // layout gives; at the maximum, further taps leave threshold unchanged.
            threshold = Math.min(threshold + 1, seekBar.getMax());

            progressText.setText(threshold+"mA");
            seekBar.setProgress(threshold);
        });
        findViewById(R.id.ok_threhold).setOnClickListener(v -> {
            Log.d("lzx","写入的值是"+threshold);
            // Pads to four lowercase hex digits and then swaps the byte pairs so the low byte goes
            // first: 500 formats as "01f4" and is sent as "f401"; a value above 65535 would give
            // more than four digits.
            String hex_threshold = String.format("%04x",threshold) ;
            String hex_threshold_reversed= hex_threshold.substring(2, 4) + hex_threshold.substring(0, 2);
            Log.d("lzx","==>"+hex_threshold_reversed);
            // Payload is the fixed prefix, the two threshold bytes and two zero bytes; the result
            // of CheckCRC16.getcrc16 over this hex string is appended before the write, and the
            // sheet closes right after, without waiting for a reply.
            String sum ="100806010E"+hex_threshold_reversed+"0000";
            String check_sum = CheckCRC16.getcrc16(sum);
            ECBLE.writeBLECharacteristicValue(sum+check_sum,true);
            dismiss();
        });


    }
    /**
     * Caps the sheet at 35% of the window height.
     */
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .35f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_motor_threhold;
    }

}
