/*
 * Counts every setValue in version and wraps each observer so that it fires only for versions
 * newer than the last one it saw, starting from the count at subscription.
 */
package com.ixriza.sdk.user.viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A LiveData of events: an observer gets the values set after it subscribed, not the last one before, so that a page
 * opened later does not act on another page's result.
 */
public class EventLiveData<T> extends MutableLiveData<T> {
    private int version;

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        final int subscribedAt = version;
        super.observe(owner, new Observer<T>() {
            private int seen = subscribedAt;

            @Override
            public void onChanged(T value) {
                // LiveData hands a new observer the current value at once, but that value's
                // version equals subscribedAt, so it is dropped. The next setValue raises version
                // to subscribedAt + 1 and gets through.
                if (version > seen) {
                    seen = version;
                    observer.onChanged(value);
                }
            }
        });
    }
}
