/*
 * Takes over the back key while a listener is set: the key's down and up events are both consumed,
 * and the listener runs only on the up event, so it fires once per press. Without a listener, back
 * and every other key go through normal dispatch.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 拦截返回键：设置了监听时，松开返回键交给监听处理
 */
public class InterceptKeyEventLinearLayout extends LinearLayout {
    private Function0<Unit> onKeyBack;

    public InterceptKeyEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void OnKeyBackListener(Function0<Unit> listener) {
        onKeyBack = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && onKeyBack != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onKeyBack.invoke();
            }
            // Down and repeat events are consumed too, so nothing else sees a back press while a
            // listener is set.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
