/*
 * Combines a numeric code box with a send button that counts down after start. tick posts itself
 * every second, showing the seconds left and decrementing until zero, then restores sendText and
 * the enabled state saved by setEnable. While remaining is above zero, setEnable and setSendText
 * only store values and never re-enable or relabel the button. Pending ticks are removed on
 * restart and on detach.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixriza.sdk.user.base.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 验证码输入框与发送按钮；发送后按钮倒计时，期间不能再次发送
 */
public class EmailVerifyCodeView extends BaseInputView {
    private final TextView sendView;
    private String sendText;
    /**
     * Countdown length in seconds, read only when start runs, so changing it mid-countdown affects
     * the next one.
     */
    private int countDownSec = 60;
    private int remaining;
    private boolean sendEnabled = true;
    private Function0<Unit> sendVerifyAction;
    /**
     * Held in a field so that removeCallbacks gets the same instance that postDelayed posted.
     */
    private final Runnable tick = this::tick;

    public EmailVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(R.string.sdk_uc_mobileCode_inputbox);
        sendText = context.getString(R.string.sdk_send_button);
        sendView = new TextView(context);
        sendView.setPadding(16, 0, 16, 0);
        sendView.setText(sendText);
        sendView.setOnClickListener(v -> {
            if (sendVerifyAction != null) {
                sendVerifyAction.invoke();
            }
        });
        addView(sendView);
    }

    public String getVerifyCode() {
        return editText.getText().toString().trim();
    }

    public void setSendText(String text) {
        sendText = text;
        if (remaining <= 0) {
            sendView.setText(text);
        }
    }

    public void setSendVerifyAction(Function0<Unit> action) {
        sendVerifyAction = action;
    }

    public int getCountDownSec() {
        return countDownSec;
    }

    public void setCountDownSec(int seconds) {
        countDownSec = seconds;
    }

    /**
     * Whether the send button can be pressed (outside a countdown).
     */
    public void setEnable(boolean enable) {
        sendEnabled = enable;
        sendView.setEnabled(enable && remaining <= 0);
    }

    /**
     * Starts the countdown after a code was sent.
     */
    public void start() {
        // Dropping a pending tick first stops a second start from running two countdowns at double
        // speed.
        removeCallbacks(tick);
        remaining = countDownSec;
        sendView.setEnabled(false);
        // Example: with 60 the first tick shows "60s" at once, and later ticks count down to "1s".
        // One second after that the button returns to sendText, giving about 60 seconds in all.
        // With 0 the button is restored immediately.
        tick();
    }

    private void tick() {
        if (remaining <= 0) {
            sendView.setText(sendText);
            // Restores whatever setEnable last stored, not simply true.
            sendView.setEnabled(sendEnabled);
            return;
        }
        sendView.setText(remaining + "s");
        remaining--;
        postDelayed(tick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending tick stops the posted runnable from touching a detached view.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
