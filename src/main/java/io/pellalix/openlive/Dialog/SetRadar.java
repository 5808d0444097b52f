package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

/**
 * Bottom sheet that edits the radar switch and the detection threshold, then sends both to the device as one
 * BLE frame.
 */
public class SetRadar extends BottomPopupView {
    RadioButton closeButton,openButton;
    RadioGroup radioGroup;
    private SeekBar seekBar;
    private TextView progressText;
    private int radarState , threshold;
    public SetRadar(@NonNull Context context, int state, int threshold) {
        super(context);
        radarState = state;
        this.threshold = threshold;
    }
    @Override
    protected void onCreate() {
        super.onCreate();

        Button radarbtn=findViewById(R.id.ok_radar);
        closeButton=findViewById(R.id.radar_close);
        openButton=findViewById(R.id.radar_open);
        radioGroup=findViewById(R.id.radar_group);
        // State 0 checks the close button; any other value checks the open button.
        if(radarState==0){
            closeButton.setChecked(true);
        }else {
            openButton.setChecked(true);
        }

        seekBar = findViewById(R.id.radar_seekBar);
        progressText = findViewById(R.id.tv_radar);

        // 设置初始进度
        progressText.setText(threshold+"");
        // The listener is attached further down, so this call only positions the bar and does not
        // touch threshold.
        seekBar.setProgress(threshold);


        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Drags and the +/- buttons both end up here when progress changes, so threshold follows the
        // last progress the bar reported.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度变化时更新文本
                progressText.setText(progress+"");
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
       findViewById(R.id.radar_descrease).setOnClickListener(v -> {
            threshold = Math.max(threshold - 1, 0);
            progressText.setText(threshold+"");
            // threshold stops at 0 and at the bar's maximum, so the value sent is always one the bar
            // shows.
            seekBar.setProgress(threshold);
        });

        // 增加按钮点击事件
        findViewById(R.id.radar_increse).setOnClickListener(v -> {
            threshold = Math.min(threshold + 1, seekBar.getMax());
            progressText.setText(threshold+"");
            seekBar.setProgress(threshold);
        });
        radarbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String cc="";
                // Two-byte trailer picked by the radio selection; if neither button is checked, cc
                // stays empty and the frame is two bytes shorter.
                String openTrailer="3B00",closeTrailer="9B00";
                int selectedID = radioGroup.getCheckedRadioButtonId();//获取选中的radioButton
                if(selectedID == R.id.radar_close){
                    cc = closeTrailer;
                }else if (selectedID == R.id.radar_open){
                    cc= openTrailer;

                }

                // 时间值按低字节在前的顺序发送
                String hex_threshold = String.format("%04x",threshold) ;
                // Swap the two bytes to send the low byte first: threshold 300 gives "012c", sent as
                // "2c01". Only 0..65535 fits four hex digits.
                String hex_threshold_reversed= hex_threshold.substring(2, 4) + hex_threshold.substring(0, 2);
                Log.d("lzx","==>"+hex_threshold_reversed);
                String sum = "1008060109"+hex_threshold_reversed+cc;
                // The CRC covers the whole hex string and is appended after it.
                String check_sum = CheckCRC16.getcrc16(sum);
                ECBLE.writeBLECharacteristicValue(sum+check_sum,true);
                dismiss();
            }
        });
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .55f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_radar;
    }

}
