// Stand-in for the unserved XPopup library: builds the popups; confirm and input popups are made
// here in code, with 取消 (closes) and 确定 (calls the listener, then closes).
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(boolean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        public <T extends BasePopupView> T asCustom(T popup) {
            popup.dismissOnTouchOutside = dismissOnTouchOutside;
            return popup;
        }

        public LoadingPopupView asLoading(CharSequence title) {
            return asCustom(new LoadingPopupView(context, title));
        }

        public BasePopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener listener) {
            return asCustom(new ConfirmPopup(context, title, content, listener, null));
        }

        public BasePopupView asInputConfirm(CharSequence title, CharSequence hint, OnInputConfirmListener listener) {
            return asCustom(new ConfirmPopup(context, title, hint, null, listener));
        }

        /**
         * srcView is ignored here, while XPopup uses it to animate the viewer out of the source
         * image.
         */
        public ImageViewerPopupView asImageViewer(ImageView srcView, Object url, XPopupImageLoader loader) {
            ImageViewerPopupView popup = asCustom(new ImageViewerPopupView(context));
            popup.url = url;
            popup.loader = loader;
            return popup;
        }
    }

    private static class ConfirmPopup extends CenterPopupView {
        ConfirmPopup(Context context, CharSequence title, CharSequence content, OnConfirmListener listener, OnInputConfirmListener inputListener) {
            super(context);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, pad / 2);
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(titleView);
            EditText input = new EditText(context);
            if (inputListener != null) {
                input.setHint(content);
                box.addView(input);
            } else {
                TextView contentView = new TextView(context);
                contentView.setText(content);
                contentView.setPadding(0, pad, 0, 0);
                box.addView(contentView);
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            Button cancel = new Button(context);
            cancel.setText("取消");
            cancel.setOnClickListener(v -> dismiss());
            buttons.addView(cancel);
            Button confirm = new Button(context);
            confirm.setText("确定");
            confirm.setOnClickListener(v -> {
                if (inputListener != null) {
                    inputListener.onConfirm(input.getText().toString());
                } else if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            });
            buttons.addView(confirm);
            box.addView(buttons);
            addView(box);
        }
    }
}
