/*
 * A bottom popup edits a delay in seconds with a seek bar and minus/plus buttons, then writes it
 * to the BLE device. The seek bar listener, both buttons and the label all share the time field.
 * That field seeds the bar on open and is the value confirm sends.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetDelaySleep extends BottomPopupView {

    private SeekBar seekBar;
    private TextView progressText;
    /**
     * Starts from the constructor value; each control writes it back, so confirm sends what the
     * label shows.
     */
    private int time = 0;


    public SetDelaySleep(Context context, int time) {
        super(context);
        this.time = time;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        seekBar = findViewById(R.id.delay_seekBar);
        progressText = findViewById(R.id.tv_delay_time);
        progressText.setText(time + "s");
        seekBar.setProgress(time);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText(progress + "s");
                time = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.delay_decrease).setOnClickListener(view -> {
            // Clamped at zero here and at the bar's maximum in the increase handler, so button
            // steps cannot leave the bar's range.
            time = Math.max(time - 1, 0);
            progressText.setText(time + "s");
            seekBar.setProgress(time);
        });

        findViewById(R.id.delay_increase).setOnClickListener(view -> {
            time = Math.min(time + 1, seekBar.getMax());
            progressText.setText(time + "s");
            seekBar.setProgress(time);
        });

        findViewById(R.id.ok_delay).setOnClickListener(view -> {
            // The value is appended as at least two lowercase hex digits after the fixed prefix,
            // so 30 seconds gives 100803010B1e. CheckCRC16.getcrc16 of that whole string is then
            // appended before the write.
            String msg = "100803010B" + String.format("%02x",time);
            String msg_final = msg + CheckCRC16.getcrc16(msg);
            ECBLE.writeBLECharacteristicValue(msg_final, true);
            dismiss();
        });

        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .35f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_delay_sleep;
    }
}
