/*
 * A bottom popup chooses between two options with radio buttons and writes the choice to the BLE
 * device. The constructor index preselects the first button for 0 and the second for any other
 * value. Confirm maps the checked button to 00 or 01, appends it to a fixed prefix with a
 * CheckCRC16 suffix, sends it and dismisses.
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

public class SetPry extends BottomPopupView {


    RadioButton radioButton1;
    RadioButton radioButton2;
    RadioGroup radioGroup;
    /**
     * Only zero selects the first button; every other value, negatives included, selects the
     * second.
     */
    private int index = 0;
    public SetPry(Context context, int index) {
        super(context);
        this.index = index;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Button okButton = findViewById(R.id.ok_pry);

        radioButton1 = findViewById(R.id.pry_button1);
        radioButton2 = findViewById(R.id.pry_button2);
        radioGroup = findViewById(R.id.radio_group);
        if (index == 0) {
            radioButton1.setChecked(true);
        }else{
            radioButton2.setChecked(true);
        }



        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                // Checked at click time, so it reflects the user's latest choice rather than
                // index.
                int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (selectedRadioButtonId == R.id.pry_button1) {
                    message = "00";
                } else if (selectedRadioButtonId == R.id.pry_button2) {
                    message = "01";
                } else {
                    //nothing
                }
                // With neither button checked, message is empty and only the prefix and its suffix
                // go out; choosing the second button gives 100803010A01 before the suffix.
                String final_msg = "100803010A" + message;
                String crc = CheckCRC16.getcrc16(final_msg);
                final_msg = final_msg + crc;
                ECBLE.writeBLECharacteristicValue(final_msg, true);
                dismiss();
            }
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
        return R.layout.sys_set_pry;
    }

}
