/*
 * Bottom sheet for a time value in seconds: the SeekBar listener and the two step buttons all
 * write the shared time field, and the confirm button encodes that field into a BLE frame and
 * closes the sheet. The label and bar are set from the constructor value before the listener is
 * attached, so the initial setProgress leaves time as it was given.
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

public class SetTongue extends BottomPopupView {
    private SeekBar  seekBar;
    private int time;
    private TextView progressText;

    public SetTongue(@NonNull Context context, int time) {
        super(context);
        this.time = time;
    }

    @Override
    protected void onCreate() {
        super.onCreate();


        seekBar = findViewById(R.id.tongue_seekBar);
        progressText = findViewById(R.id.tongue_time);

        // 设置初始进度
        progressText.setText(time + "s");
        seekBar.setProgress(time);
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 增加SeekBar进度变化监听

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度变化时更新文本
                progressText.setText(progress + "s");
                time = progress;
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

        // 设置对话框按钮事件
        findViewById(R.id.tongue_descrease).setOnClickListener(v -> {
            // Floor at 0, so pressing minus at 0 keeps time at 0 and the label at "0s".
            time = Math.max(time - 1, 0);
            progressText.setText(time + "s");
            // time stops at 0 and at the bar's maximum, so the value sent is always one the bar
            // shows.
            seekBar.setProgress(time);
        });

        findViewById(R.id.tongue_inscrease).setOnClickListener(v -> {
            // The ceiling comes from the bar each time, so the buttons and a drag can never reach
            // different upper limits.
            time = Math.min(time + 1, seekBar.getMax());
            progressText.setText(time + "s");
            seekBar.setProgress(time);
        });

        findViewById(R.id.ok_tongue).setOnClickListener(v -> {
            // Time goes out as two bytes, low byte first: 90 s formats as "005a" and is sent as
            // "5a00".
            String hex_time = String.format("%04x",time) ;
            String hex_time_reversed= hex_time.substring(2, 4) + hex_time.substring(0, 2);
            Log.d("lzx","==>"+hex_time_reversed);
            // Fixed prefix, the two time bytes and two zero bytes, then the CRC16 that CheckCRC16
            // computes over this hex string.
            String sum ="1008060110"+hex_time_reversed+"0000";
            String check_sum = CheckCRC16.getcrc16(sum);
            ECBLE.writeBLECharacteristicValue(sum+check_sum,true);
            dismiss();
        });

    }
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .35f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_tongue;
    }
}
