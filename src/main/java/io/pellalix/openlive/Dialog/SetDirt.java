/*
 * A bottom popup picks one of two directions with radio buttons and writes the choice to the BLE
 * device. The constructor's direction preselects left for 0 and right for any other value. Confirm
 * reads the group's checked button at that moment, builds a hex message with a CheckCRC16 suffix,
 * sends it and dismisses.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetDirt extends BottomPopupView {

    RadioButton leftRadioButton;
    RadioButton rightRadioButton;
    RadioGroup radioGroup;



    /**
     * Only zero is treated specially; any non-zero value, negatives included, preselects the right
     * button.
     */
    private int direction = 0;

    public SetDirt(Context context,int direction) {
        super(context);
        this.direction = direction;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Button okButton = findViewById(R.id.ok_dir);

        leftRadioButton = findViewById(R.id.dir_left);
        rightRadioButton = findViewById(R.id.dir_right);
        radioGroup = findViewById(R.id.dir_radio_group);
        if (direction == 0) {
            leftRadioButton.setChecked(true);
        }else{
            rightRadioButton.setChecked(true);
        }

        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });



        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                // Read from the group at click time, so the user's last choice wins over the
                // constructor value.
                int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (selectedRadioButtonId == R.id.dir_left) {
                    message = "00";
                } else if (selectedRadioButtonId == R.id.dir_right) {
                    message = "01";
                } else {
                    //nothing
                }
                // With neither button checked, message stays empty and only the prefix and its
                // suffix are sent; choosing right gives 100803010701 before the suffix.
                String final_msg = "1008030107" + message;
                String crc = CheckCRC16.getcrc16(final_msg);
                final_msg = final_msg + crc;
                ECBLE.writeBLECharacteristicValue(final_msg, true);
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
        return R.layout.sys_set_direction;
    }
}
