/*
 * Centred popup that inflates the sys_update_password layout and looks up its recycler view,
 * without filling it or wiring any handlers. The max-height override returns 0 instead of a
 * computed height.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.widget.VerticalRecyclerView;

import io.pellalix.openlive.R;

public class ZhihuCommentPopup extends CenterPopupView {
    VerticalRecyclerView recyclerView;
    TextView cur_textView;
    TextView textView;

    public ZhihuCommentPopup(Context context) {
        super(context);
    }



    @Override
    protected void initPopupContent() {
        super.initPopupContent();

    }
    @Override
    protected void onCreate() {
        super.onCreate();

        // The list is found here but given no adapter or data.
        recyclerView = findViewById(R.id.recyclerView);


    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_update_password;
    }



    @Override
    protected int getMaxHeight() {
        // Returns a fixed 0, where WifiConnect derives its limit from the window height.
        return 0;
    }
}
