/*
 * A bottom popup shows a privacy notice whose bracketed policy title is a tappable link, then
 * records the user's answer. Reject calls the listener's onReject, if one was given, before
 * dismissing. Accept stores "show_privacy" as "1" in the "video" SharedPreferences and dismisses
 * without calling the listener. The link opens a fixed web address through an ACTION_VIEW intent
 * started from the constructor's context.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.xcx.IndexActivity;

public class PrivacyPolicyDialog extends BottomPopupView {

    /**
     * May be null; only the reject path uses it, guarded by a null check.
     */
    private OnPrivacyPolicyListener listener;
    /**
     * Kept for the link's click handler and colour lookup, which run after construction.
     */
    private Context context;

    public PrivacyPolicyDialog(Context context, OnPrivacyPolicyListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // 初始化视图
        setPrivacyPolicyText(context,getPrivacyPolicyText(context));

        // 设置不同意按钮点击事件
        findViewById(R.id.privacy_canel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了不同意按钮，通知监听器
                if (listener != null) {
                    listener.onReject();
                }
                dismiss();
            }
        });

        findViewById(R.id.privacy_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了同意按钮，保存标志位
                SharedPreferences sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("show_privacy","1");
                editor.apply(); // 保存修改
                dismiss();
            }
        });
    }

    private void setPrivacyPolicyText(Context context,SpannableString privacyPolicyText) {
        TextView privacyPolicyTextView =  findViewById(R.id.privacy_policy_text);
        privacyPolicyTextView.setText(privacyPolicyText);
        // Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpan.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableString getPrivacyPolicyText(Context context) {
        String text = "根据相关法律法规要求，为保护个人信息，你可阅读《隐私政策》了解详细信息。如你同意，请点击“同意”";
        SpannableString spannableString = new SpannableString(text);

        // 定义隐私政策的文本片段和可点击的文本片段
        String privacyPolicyLabel = "《隐私政策》";

        // 设置隐私政策文本的点击事件
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 在这里处理点击事件，例如打开隐私政策 URL

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10:3501/"));
                    context.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in holo_blue_dark and drops the default link underline.
                ds.setColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                ds.setUnderlineText(false); // 是否添加下划线
            }
        };

        // 将可点击的文本片段添加到 Span 中
        spannableString.setSpan(privacyPolicyClickableSpan, text.indexOf(privacyPolicyLabel), text.indexOf(privacyPolicyLabel) + privacyPolicyLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
    @Override
    protected int getMaxHeight() {
        // Caps the popup at half the window height.
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .5f);
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.privacy_policy_dialog;
    }


    public interface OnPrivacyPolicyListener {
        void onReject();
    }
}
