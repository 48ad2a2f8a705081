/*
 * Builds a modal privacy-notice dialog entirely in code, with a centered white card holding a
 * title, a notice paragraph containing two tappable agreement links, and a refuse/agree button
 * row. onCreate assembles the view tree and uses setLinkSpan to style and link the two bracketed
 * titles; a tapped link goes to openUrl, which fires an ACTION_VIEW intent and ignores failures.
 * The two listeners are plain fields set through the setters and read only when a button is
 * clicked, so they can be set before or after show(). Agree dismisses the dialog and then calls
 * its listener, while refuse only calls its listener and leaves the dialog showing.
 */
package tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 隐私政策协议弹窗
 * 提示用户阅读并同意隐私政策和用户协议
 */
public class PrivacyAlertDialog extends Dialog {

    // 隐私政策URL
    private static final String PRIVACY_URL = "https://oss.agreement-site.example/static/agreement/patient-privacy.html";
    
    // 用户协议URL
    private static final String SERVICE_URL = "https://oss.agreement-site.example/static/agreement/patient-userService.html";

    // 回调接口
    public interface OnAgreeListener {
        /**
         * Runs after the agree button has already dismissed the dialog.
         */
        void onAgree();
    }

    public interface OnRefuseListener {
        /**
         * Runs while the dialog is still showing; nothing in this class closes it on refuse.
         */
        void onRefuse();
    }

    /**
     * Either listener may be null, in which case its button does nothing more than its own
     * built-in behavior.
     */
    private OnAgreeListener onAgreeListener;
    private OnRefuseListener onRefuseListener;

    public PrivacyAlertDialog(Context context) {
        super(context);
    }

    public void setOnAgreeListener(OnAgreeListener listener) {
        this.onAgreeListener = listener;
    }

    public void setOnRefuseListener(OnRefuseListener listener) {
        this.onRefuseListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置不可取消
        setCancelable(false);
        // Back key and outside taps cannot close the dialog, so within this class only the agree
        // button dismisses it.
        setCanceledOnTouchOutside(false);

        // 获取窗口对象
        Window window = getWindow();
        if (window != null) {
            // A transparent window background with a full-screen layout means no default dialog
            // background shows behind the rounded card, and rootLayout can center the card itself.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
                           WindowManager.LayoutParams.MATCH_PARENT);
            // A dim amount of 0.6 darkens the screen behind the full-screen window.
            window.setDimAmount(0.6f); // 背景遮罩透明度
        }

        // 创建根布局
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // 创建内容卡片
        LinearLayout cardLayout = new LinearLayout(getContext());
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setBackgroundColor(Color.WHITE);
        
        // 设置圆角背景
        android.graphics.drawable.GradientDrawable cardBackground = new android.graphics.drawable.GradientDrawable();
        // This drawable replaces the plain white background set just above, adding 12dp rounded
        // corners.
        cardBackground.setCornerRadius(dpToPx(12));
        cardBackground.setColor(Color.WHITE);
        cardLayout.setBackground(cardBackground);
        
        // 设置卡片大小
        int cardWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.78);
        // The card width is 78% of the screen width in pixels, truncated; for example, a 1080px
        // screen gives 842 (from 842.4).
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            cardWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLayout.setLayoutParams(cardParams);
        // Zero bottom padding lets the button row sit flush against the card's bottom edge.
        cardLayout.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), 0);

        // 标题
        TextView titleText = new TextView(getContext());
        titleText.setText("隐私政策提示");
        titleText.setTextSize(20);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(titleText.getTypeface(), android.graphics.Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        cardLayout.addView(titleText);

        // 间隔
        View spaceView = createVerticalSpace(dpToPx(16));
        cardLayout.addView(spaceView);

        // 内容文本
        TextView contentText = new TextView(getContext());
        contentText.setTextSize(17);
        contentText.setTextColor(Color.parseColor("#333333"));
        contentText.setLineSpacing(dpToPx(6), 1.0f);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would render
        // in red but not respond.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // 防止文字被选中
        contentText.setTextIsSelectable(false);
        // Turning off focus, selection and long-press keeps taps going to the link spans instead
        // of starting text selection.
        contentText.setFocusable(false);
        contentText.setLongClickable(false);

        // 构建富文本
        String fullText = "您在使用我们的服务时，我们可能会收集和使用您的相关信息。我们希望通过《隐私政策》与《用户协议》向您说明我们如何搜集、传输、存储、处理这些信息，请您仔细阅读并充分理解协议中的内容。";
        SpannableString spannableString = new SpannableString(fullText);

        // 设置链接样式
        int linkColor = Color.parseColor("#E53935");
        
        // 隐私政策链接 - 找到"隐私政策"的位置
        int privacyStart = fullText.indexOf("《隐私政策》");
        // indexOf returns -1 when the marker is absent, and then no span is added. The length of 6
        // covers the brackets plus the four-character title, so the brackets are styled too.
        if (privacyStart >= 0) {
            setLinkSpan(spannableString, privacyStart, privacyStart + 6, linkColor, PRIVACY_URL);
        }

        // 用户协议链接 - 找到"用户协议"的位置
        int serviceStart = fullText.indexOf("《用户协议》");
        if (serviceStart >= 0) {
            // The same rule applies here: a 6-character span starting at the user-agreement
            // marker, skipped if the marker is not found.
            setLinkSpan(spannableString, serviceStart, serviceStart + 6, linkColor, SERVICE_URL);
        }

        contentText.setText(spannableString);
        cardLayout.addView(contentText);

        // 间隔
        spaceView = createVerticalSpace(dpToPx(20));
        cardLayout.addView(spaceView);

        // 分隔线
        View divider1 = createDivider();
        cardLayout.addView(divider1);

        // 按钮区域
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The button row has a fixed 50dp height, and both buttons fill it vertically.
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(50)));

        // 拒绝按钮
        Button refuseButton = new Button(getContext());
        refuseButton.setText("拒绝");
        refuseButton.setTextColor(Color.parseColor("#666666"));
        refuseButton.setTextSize(17);
        refuseButton.setBackgroundColor(Color.TRANSPARENT);
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRefuseListener != null) {
                    onRefuseListener.onRefuse();
                }
            }
        });
        LinearLayout.LayoutParams refuseParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        refuseButton.setLayoutParams(refuseParams);
        buttonLayout.addView(refuseButton);

        // 垂直分隔线
        View divider2 = new View(getContext());
        divider2.setBackgroundColor(Color.parseColor("#E5E5E5"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            1, LinearLayout.LayoutParams.MATCH_PARENT);
        divider2.setLayoutParams(dividerParams);
        buttonLayout.addView(divider2);

        // 同意按钮
        Button agreeButton = new Button(getContext());
        agreeButton.setText("同意");
        agreeButton.setTextColor(Color.parseColor("#E53935"));
        agreeButton.setTextSize(17);
        agreeButton.setTypeface(agreeButton.getTypeface(), android.graphics.Typeface.BOLD);
        agreeButton.setBackgroundColor(Color.TRANSPARENT);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closed, so it
                // can move on to the next screen directly.
                dismiss();
                if (onAgreeListener != null) {
                    onAgreeListener.onAgree();
                }
            }
        });
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        agreeButton.setLayoutParams(agreeParams);
        buttonLayout.addView(agreeButton);

        cardLayout.addView(buttonLayout);

        rootLayout.addView(cardLayout);
        setContentView(rootLayout);
    }

    /**
     * 设置链接文本
     */
    private void setLinkSpan(SpannableString spannableString, int start, int end, int color, String url) {
        // Returns without spanning for a negative start, which is what a failed indexOf gives;
        // setSpan would throw on it.
        if (start < 0) return;
        
        // 设置放大加粗
        spannableString.setSpan(new AbsoluteSizeSpan(19, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size span above uses 19 in dp units (second argument true), so the links are
        // slightly larger than the 17sp body text and bold.
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 设置颜色
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 设置点击事件
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is captured from the parameter, so each span opens its own agreement
                // page.
                openUrl(url);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 创建分隔线
     */
    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1);
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * 创建垂直间隔
     */
    private View createVerticalSpace(int height) {
        View space = new View(getContext());
        // The height is already in pixels; callers pass dpToPx results.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height);
        space.setLayoutParams(params);
        return space;
    }

    /**
     * 转换dp到px
     */
    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 6dp at density
        // 2.625 is 15.75, plus 0.5 gives 16.25, which becomes 16.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 打开URL链接
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no app handles the intent, startActivity throws; the catch swallows it, so the
            // link tap simply does nothing.
            getContext().startActivity(intent);
        } catch (Exception e) {
            // 忽略异常
        }
    }
}
