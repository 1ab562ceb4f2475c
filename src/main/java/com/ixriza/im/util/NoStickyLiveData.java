/*
 * A MutableLiveData whose lifecycle-bound observe registers the observer normally and then,
 * through reflection on LiveData internals, sets that observer wrapper's last-seen version to the
 * LiveData's current data version. A value set before registration is then not replayed to the new
 * observer, and only later values reach it. Any reflective failure is logged, and the observer
 * keeps the default behaviour.
 */
package com.ixriza.im.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.ixriza.sdk.component.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class NoStickyLiveData<T> extends MutableLiveData<T> {
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        // Must run before hook, because the wrapper entry that hook edits exists in mObservers
        // only after registration.
        super.observe(owner, observer);
        hook(observer);
    }

    // Aligns the observer wrapper's last version with the current data version,
    // so a newly registered observer does not receive the previously set value.
    private void hook(Observer<? super T> observer) {
        try {
            Class<LiveData> liveDataClass = LiveData.class;
            Field fieldObservers = liveDataClass.getDeclaredField("mObservers");
            fieldObservers.setAccessible(true);
            Object objectObservers = fieldObservers.get(this);
            Class<?> classObservers = objectObservers.getClass();
            // The observers map is searched by the observer itself; the code expects a Map.Entry
            // back, whose value is the wrapper.
            Method methodGet = classObservers.getDeclaredMethod("get", Object.class);
            methodGet.setAccessible(true);
            Object objectWrapperEntry = methodGet.invoke(objectObservers, observer);
            Object objectWrapper = null;
            if(objectWrapperEntry instanceof Map.Entry){
                objectWrapper = ((Map.Entry<?, ?>) objectWrapperEntry).getValue();
            }
            if(objectWrapper == null){
                throw new NullPointerException("ObserverWrapper can not be null");
            }
            // The field is looked up on the superclass of the concrete wrapper class, because
            // getDeclaredField does not search inherited fields.
            Class<?> classObserverWrapper = objectWrapper.getClass().getSuperclass();
            Field fieldLastVersion = classObserverWrapper.getDeclaredField("mLastVersion");
            fieldLastVersion.setAccessible(true);
            Field fieldVersion = liveDataClass.getDeclaredField("mVersion");
            fieldVersion.setAccessible(true);
            // Example: after three setValue calls the data version is 3; the wrapper's last
            // version becomes 3, so the first dispatch sees nothing newer and skips the call.
            fieldLastVersion.set(objectWrapper,fieldVersion.get(this));
            fieldObservers.setAccessible(false);
            methodGet.setAccessible(false);
            fieldLastVersion.setAccessible(false);
            fieldVersion.setAccessible(false);
        }catch (Exception e){
            // On failure the observer stays registered without the version change and may still
            // receive the current value.
            LogUtil.e(Log.getStackTraceString(e));
        }
    }
}
