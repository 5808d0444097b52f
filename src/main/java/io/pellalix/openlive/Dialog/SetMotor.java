/*
 * A bottom popup offers three radio choices and writes the selected index to the BLE device. The
 * constructor index preselects button 1 for 0, button 2 for 1 and button 3 for anything else.
 * Confirm maps the checked button back to 00, 01 or 02 and appends it to a fixed prefix with a
 * CheckCRC16 suffix. It then sends the message before dismissing.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;

public class SetMotor extends BottomPopupView {

    RadioButton radioButton1;
    RadioButton radioButton2;
    RadioButton radioButton3;
    RadioGroup radioGroup;
    /**
     * Values other than 0 and 1, such as 2 or -1, all preselect the third button.
     */
    private int index = 0;
    public SetMotor(Context context, int index) {
        super(context);
        this.index = index;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        radioButton1 = findViewById(R.id.motor_button1);
        radioButton2 = findViewById(R.id.motor_button2);
        radioButton3 = findViewById(R.id.motor_button3);
        radioGroup = findViewById(R.id.motor_group);
        if (index == 0) {
            radioButton1.setChecked(true);
        }else if (index == 1) {
            radioButton2.setChecked(true);
        } else {
            radioButton3.setChecked(true);
        }

        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_motor).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                // Read at click time, so the user's change overrides the preselection.
                int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (selectedRadioButtonId == R.id.motor_button1) {
                    message = "00";
                } else if (selectedRadioButtonId == R.id.motor_button2) {
                    message = "01";
                } else {
                    // The else also covers no button being checked, which sends 02 like the third
                    // button; choosing button 2 yields 100803010d01 plus the suffix.
                    message = "02";
                }
                String finalMsg = "100803010d" + message;
                String crc = CheckCRC16.getcrc16(finalMsg);
                finalMsg = finalMsg + crc;
                ECBLE.writeBLECharacteristicValue(finalMsg, true);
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
        return R.layout.sys_set_motor;
    }
}
