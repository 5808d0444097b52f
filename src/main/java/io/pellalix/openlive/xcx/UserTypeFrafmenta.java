/*
 * Offers buttons that register a new lock user by password, fingerprint, IC card or face, each
 * opening its own XPopup dialog built on the HomeActivity application context. The stored feature
 * mask decides which of these buttons are visible, and the stored device id is shown as text. A
 * separate button closes the Bluetooth connection, stops its timer and finishes the host activity.
 */
package io.pellalix.openlive.xcx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;

import io.pellalix.openlive.Dialog.NewFace;
import io.pellalix.openlive.Dialog.NewFinger;
import io.pellalix.openlive.Dialog.NewNFC;
import io.pellalix.openlive.Dialog.NewPassword;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;

public class UserTypeFrafmenta  extends Fragment {

    SharedPreferences sharedPreferences;

    private TextView devid;

    /**
     * These four layouts are found in onCreateView before updateFeatureVisibility runs, which
     * needs all of them.
     */
    LinearLayout layoutpasswordRecognition;
    LinearLayout layouticRecognition;
    LinearLayout layoutFingerRecognition;
    LinearLayout layoutFaceRecognition;




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_user_type, container, false);
        layoutFaceRecognition = root.findViewById(R.id.add_face);
        layouticRecognition = root.findViewById(R.id.add_card);
        layoutpasswordRecognition = root.findViewById(R.id.add_pwd);
        layoutFingerRecognition = root.findViewById(R.id.add_finger);

        devid = root.findViewById(R.id.dev_name2);


        sharedPreferences =getActivity().getSharedPreferences("video", Context.MODE_PRIVATE);
        // An empty or missing mask leaves every add button at its layout visibility.
        String isShow = sharedPreferences.getString("ffip_is_show","");
        if (!isShow.equals(""))
            updateFeatureVisibility(Integer.parseInt(isShow));
        //显示智锁id名称
        String dev = sharedPreferences.getString("devid", "0");
        devid.setText(dev);



        // add_pwd is both layoutpasswordRecognition and the click target, so hiding it by mask
        // also removes the button; the same holds for the other three.
        root.findViewById(R.id.add_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建弹窗
                NewPassword newPassword = new NewPassword(HomeActivity.getAppContext());

                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(newPassword).show();

            }
        });


        // Closes the connection, stops the timer, then finishes the activity, which also tears
        // down this fragment.
        root.findViewById(R.id.lose_ble1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("demo","===>断开蓝牙");
                //关闭蓝牙
                ECBLE.closeBLEConnection();
                //停止倒计时
                BluetoothTimerUtil.stopBleTimer();
                //销毁活动
                getActivity().finish();
            }
        });


        root.findViewById(R.id.add_finger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建弹窗
                NewFinger newFinger = new NewFinger( HomeActivity.getAppContext());

                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(newFinger).show();

            }
        });
        root.findViewById(R.id.add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建弹窗
                NewNFC newNFC = new NewNFC( HomeActivity.getAppContext());

                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(newNFC).show();

            }
        });

        root.findViewById(R.id.add_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建弹窗
                NewFace newFace = new NewFace(HomeActivity.getAppContext());
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(newFace).show();

            }
        });

        return root;

    }


    //判断并显示注册方式
    private void updateFeatureVisibility(int featureMask) {
        //调试数据
        Log.d("demo", "showZJ: "+featureMask);
        // 密码 使用位与判断密码开关是否开启 使用1 2 4 8数字表示功能是否打开
        boolean show_p = (featureMask & 8) != 0;
        // Uses the same bits as UserFragment, e.g. mask 12 (8+4) shows only the password and IC
        // card buttons.
        layoutpasswordRecognition.setVisibility(show_p ? View.VISIBLE : View.GONE);

        // 指纹
        boolean show_z = (featureMask & 2) != 0;
        layoutFingerRecognition.setVisibility(show_z ? View.VISIBLE : View.GONE);

        // IC卡
        boolean show_ic = (featureMask & 4) != 0;
        layouticRecognition.setVisibility(show_ic ? View.VISIBLE : View.GONE);

        // 人脸识别
        boolean show_rl = (featureMask & 1) != 0;
        layoutFaceRecognition.setVisibility(show_rl ? View.VISIBLE : View.GONE);

    }



}
