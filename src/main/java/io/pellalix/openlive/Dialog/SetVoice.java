/*
 * Bottom sheet for a volume level: the SeekBar listener and the two step buttons keep the level
 * field and its word label in step, and confirm sends the level as one byte over BLE. Labels come
 * from voiceLabel, which gives distinct words only for 0, 1 and 2 and one shared word for
 * everything else, so the bar's range decides which words can appear.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetVoice extends BottomPopupView {
    private SeekBar  seekBar;
    /**
     * Level as the bar reports it; starts from the constructor value and is the exact value the
     * confirm handler encodes.
     */
    private int level;
    private TextView progressText;

    public SetVoice(@NonNull Context context,int level) {
        super(context);
        this.level = level;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        seekBar = findViewById(R.id.voice_seekBar);
        progressText = findViewById(R.id.tv_voice);

        // 设置初始进度
        progressText.setText(voiceLabel(level));
        seekBar.setProgress(level);
        // 对话框的设定
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label follows the bar, and level takes the same value that is later sent.
                progressText.setText(voiceLabel(progress));
                level = progress;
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
        findViewById(R.id.voice_descrese).setOnClickListener(v -> {
            // Floor at 0, the level that voiceLabel shows as mute.
            level = Math.max(level - 1, 0);
            progressText.setText(voiceLabel(level));
            seekBar.setProgress(level);
        });

        findViewById(R.id.voice_inscrese).setOnClickListener(v -> {
            level = Math.min(level + 1, seekBar.getMax());
            progressText.setText(voiceLabel(level));
            // level stops at the bar's maximum, so the value sent is always one the bar shows.
            seekBar.setProgress(level);
        });

        findViewById(R.id.ok_voice).setOnClickListener(v -> {
            // "%02x" gives one byte for 0..255, so level 2 becomes "02"; unlike the two-byte
            // frames, there is no byte swap and no padding bytes.
            String hex_level = String.format("%02x",level);
            // Fixed prefix plus the single level byte; the CRC16 of this hex string is appended
            // before the write.
            String sum ="1008030103"+hex_level;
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
        return R.layout.sys_set_voice;
    }
    /**
     * Maps 0 to mute, 1 to low and 2 to medium; every other value, including anything above 2 or
     * below 0, falls through to loud.
     */
    String voiceLabel(int level){

        String volume;
        if(level==0){
            volume="静音";
        }else if (level ==1){
            volume="小";
        }else if (level==2){
            volume="中";
        }else{
            volume="大";
        }
        return  volume;
    }
}
