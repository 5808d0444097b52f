/*
 * A bottom popup edits a timeout in seconds through a seek bar and minus/plus buttons, and writes
 * it to the BLE device on confirm. The face_sleep_time field is the shared state: it seeds the
 * label and bar, and every control updates it. Confirm formats it into a hex message with a
 * CheckCRC16 suffix, sends it and dismisses.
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

public class SetFaceSleep extends BottomPopupView {

    /**
     * Holds the latest value from either the bar or the buttons. The buttons also call
     * setProgress, which fires the bar listener and writes the same value again.
     */
    private int face_sleep_time;

    private SeekBar seekBar;
    private TextView progressText;

    public SetFaceSleep(Context context, int face_sleep_time) {
        super(context);
        this.face_sleep_time = face_sleep_time;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        seekBar = findViewById(R.id.face_sleep_seekBar);
        progressText = findViewById(R.id.tv_sleep_time);
        progressText.setText(face_sleep_time + "s");
        seekBar.setProgress(face_sleep_time);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText(progress + "s");
                face_sleep_time = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.face_decrease).setOnClickListener(view -> {
            // Lower bound zero here and upper bound the bar's maximum in the increase handler,
            // keeping button steps inside the bar's range.
            face_sleep_time = Math.max(face_sleep_time - 1, 0);
            progressText.setText(face_sleep_time + "s");
            seekBar.setProgress(face_sleep_time);
        });
        findViewById(R.id.face_increase).setOnClickListener(view -> {
            face_sleep_time = Math.min(face_sleep_time + 1, seekBar.getMax());
            progressText.setText(face_sleep_time + "s");
            seekBar.setProgress(face_sleep_time);
        });

        findViewById(R.id.ok_face).setOnClickListener(view -> {
            Log.d("time","--->" + face_sleep_time);
            // Formatted as at least two lowercase hex digits, so 15 seconds gives 100803010C0f.
            // CheckCRC16.getcrc16 of the whole string is then appended.
            String msg = "100803010C" + String.format("%02x",face_sleep_time);
            String msg_final = msg + CheckCRC16.getcrc16(msg);
            ECBLE.writeBLECharacteristicValue(msg_final, true);
            dismiss();
        });
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .35f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_face_sleep;
    }
}
