/*
 * A bottom popup edits a duration in milliseconds with a seek bar and minus/plus buttons, then
 * writes it to the BLE device. The time field is shared by the label, the bar listener and both
 * buttons. Confirm encodes it as two bytes, low byte first, pads with two zero bytes and appends a
 * CheckCRC16 suffix before sending.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetMotorD extends BottomPopupView {

    /**
     * Seeds both the label and the bar on open; each control keeps it in sync, so confirm sends
     * the displayed value.
     */
    private int time = 0;
    private SeekBar seekBar;
    private TextView progressText;

    public SetMotorD(Context context, int time) {
        super(context);
        this.time = time;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        seekBar = findViewById(R.id.motor_d_seekBar);
        progressText = findViewById(R.id.tv_motor_d);
        progressText.setText(time + "ms");
        seekBar.setProgress(time);

        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText(progress + "ms");
                time = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.motor_d_descrease).setOnClickListener(view -> {
            // Clamped between zero here and the bar's maximum in the increase handler, so stepping
            // never leaves the bar's range.
            time = Math.max(time - 1, 0);
            progressText.setText(time + "ms");
            seekBar.setProgress(time);
        });
        findViewById(R.id.motor_d_inscrease).setOnClickListener(view -> {
            time = Math.min(time + 1, seekBar.getMax());
            progressText.setText(time + "ms");
            seekBar.setProgress(time);
        });

        // 时长按小端序发送：低字节在前
        findViewById(R.id.ok_motor_d).setOnClickListener(view -> {
            // Four hex digits hold 0 to 65535, and the two halves are then swapped. For example,
            // 500 gives 01f4, reversed to f401, and the message becomes 100806010Ff4010000 before
            // the suffix.
            String hex_time = String.format("%04x",time);
            String hex_time_reversed = hex_time.substring(2,4) + hex_time.substring(0,2);
            Log.d("lzx","==>" + hex_time_reversed);
            String msg = "100806010F" + hex_time_reversed + "0000";
            String final_msg = msg + CheckCRC16.getcrc16(msg);
            ECBLE.writeBLECharacteristicValue(final_msg, true);
            dismiss();
        });
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .35f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_motor_d;
    }
}
