/*
 * Routes billing calls to billing flow objects built by reflection from a table of pay channel
 * ids. A single lazily created instance owns the flows, the game's purchase callback and a weak
 * reference to the activity. init must run first: it creates the flows and hooks activity
 * lifecycle callbacks. Until then the flow list is empty, so dispatch calls do nothing, except
 * that purchase and subscribe still report a fatal event. Restores are triggered from two places:
 * a delayed pass after the game goes online, and a resume from background while online.
 */
package com.ixriza.sdk.billing.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.StringDecoder;
import com.ixriza.sdk.billing.internal.api.SubscriptionApi;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.service.eventbus.GameOnlineEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BillingManager {

    // pay channel id -> billing flow class name
    private static final SparseArray<String> channels;
    /**
     * Starts at 2 and is overwritten by init. requestProductList and requestSubscriptionList use
     * it to pick a flow instead of a per-call channel.
     */
    private static int defaultPayChannel = 2;
    static{
        // Each value is passed to Class.forName in init, and flows are found again by comparing
        // getClass().getName() with it. An entry therefore only works if it names a
        // BaseBillingFlow subclass with a no-argument constructor.
        channels = new SparseArray<String>(1);
        channels.put(2, StringDecoder.decode(""));
        channels.put(3, StringDecoder.decode(""));
        channels.put(7, StringDecoder.decode(""));
    }

    public static int getDefaultPayChannel() {
        return defaultPayChannel;
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the instance
     * lazily and thread-safely. INSTANCE also serves as the lock for bizInfoCallbackList.
     */
    private static class InstanceHolder{
        final static private BillingManager INSTANCE = new BillingManager();
    }

    static public BillingManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private WeakReference<Activity> activityRef;

    private String channelInManifest;
    /**
     * Read outside the lock. The synchronized init checks it so that a second call returns without
     * creating a second set of flows.
     */
    private volatile boolean isInit;
    private boolean isOnline;
    private boolean isReview;

    private volatile IxriZaPayment.PurchaseCallback purchaseCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only touched while holding the INSTANCE lock, which is this same object.
     */
    private final List<BizInfoCallback> bizInfoCallbackList = new ArrayList<>(5);

    /**
     * Filled only inside init. The dispatch methods read it without locking.
     */
    private final List<BaseBillingFlow> billingFlowList = new ArrayList<>();
    private BillingManager(){
        // Registration happens in the constructor, so gameOnline receives events from the moment
        // the instance is first created.
        EventBus.getDefault().register(this);
    }

    public void addBizInfoCallback(BizInfoCallback callback){
        synchronized(InstanceHolder.INSTANCE) {
            bizInfoCallbackList.add(callback);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gameOnline(GameOnlineEvent gameOnlineEvent){
        // Gates the background-to-foreground restore in ActivityLifecycleListener.
        isOnline = true;
        // After a 2000 ms delay on the main thread, rewards are processed first, then transactions
        // are restored.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processReward();
                restoreTransaction();
            }
        }, 2000L);
    }

    public Activity getActivity(){
        if (activityRef != null){
            return activityRef.get();
        }
        return null;
    }

    /**
     * Caches the manifest meta-data value on the first successful read. When no activity is
     * available, it returns IxriZaCore.getGameChannel() without caching anything.
     */
    public String getChannel(){
        if (!TextUtils.isEmpty(channelInManifest)){
            return channelInManifest;
        }else if (activityRef != null && activityRef.get() != null){
            try {
                channelInManifest = activityRef.get()
                        .getPackageManager()
                        .getPackageInfo(activityRef.get().getPackageName(),PackageManager.GET_META_DATA)
                        .applicationInfo.metaData.getString(StringDecoder.decode(""));
            }catch (Throwable throwable){
                IxriZaLogger.logInfo2(StringDecoder.decode(""), new HashMap<String, Object>());
            }

            return TextUtils.isEmpty(channelInManifest) ? IxriZaCore.getGameChannel() : channelInManifest;
        }else {
            return IxriZaCore.getGameChannel();
        }
    }

    Handler getMainHandler(){
        return mainHandler;
    }

    public void getSubscriptionStatus(String token){
        for (BaseBillingFlow billingFlow : billingFlowList){
            billingFlow.getSubscriptionStatus(token);
        }
    }

    /**
     * A repeat call is ignored, even with a different channel or callback.
     */
    public synchronized void init(int channel, final Activity activity, IxriZaPayment.PurchaseCallback purchaseCallback){
        if (isInit){
            return;
        }
        defaultPayChannel = channel;
        this.purchaseCallback = purchaseCallback;
        activityRef = new WeakReference<>(activity);
        BillingHelper.setup(activity);
        // The listener captures the background state when it is created here.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        // 初始化billing 的repository
        BillingRepository.getInstance().init(activity.getApplicationContext());
        // A class that fails to load or instantiate is skipped and the loop continues. If
        // billingFlow.init throws, the flow has already been added to the list. Each flow gets its
        // own PurchaseCallbackProxy wrapping the same game callback.
        for (int i = 0; i < channels.size(); i ++){
            String billingClazzName = channels.valueAt(i);
            try {
                BaseBillingFlow billingFlow = (BaseBillingFlow) Class.forName(billingClazzName).newInstance();
                billingFlowList.add(billingFlow);
                billingFlow.init(activity, new PurchaseCallbackProxy(purchaseCallback));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Set last, so an exception thrown before the loop leaves isInit false and a later call
        // can retry.
        isInit = true;
    }

    public boolean isReview(){
        return isReview;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The try wraps the whole loop, so a flow that throws stops the flows after it from seeing
        // the result.
        try{
            for (BaseBillingFlow billingFlow : billingFlowList){
                billingFlow.onActivityResult(requestCode,resultCode,data);
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

    }

    /**
     * Each waiting callback is called once and then removed. A callback added afterwards waits for
     * the next response. Holding the lock makes addBizInfoCallback block until delivery finishes.
     */
    public void onBizInfoResponse(String bizInfoJson){
        synchronized(InstanceHolder.INSTANCE) {
            Iterator<BizInfoCallback> bizInfoCallbackIterator = bizInfoCallbackList.iterator();
            while (bizInfoCallbackIterator.hasNext()) {
                BizInfoCallback bizInfoCallback = bizInfoCallbackIterator.next();
                bizInfoCallback.onBizInfoResponse(bizInfoJson);
                bizInfoCallbackIterator.remove();
            }
        }
    }

    public void openSubsManagePage(int payChannel, Activity activity){
        // An unknown id yields null. TextUtils.equals then never matches, so nothing is opened.
        String channel = channels.get(payChannel);
        for (BaseBillingFlow billingFlow : billingFlowList){
            if (TextUtils.equals(billingFlow.getClass().getName(), channel)){
                billingFlow.openSubsManagePage(activity);
                break;
            }
        }
    }

    public void processReward(){
        for (BaseBillingFlow billingFlow : billingFlowList){
            billingFlow.processReward();
        }
    }

    /**
     * For example, pay channel 3 looks up entry 3, and the flow whose class name matches receives
     * the purchase. A fatal report is sent when no flow matched or the info is invalid. A flow
     * that matched an invalid info has still received the call.
     */
    public void purchase(PayInfo payInfo){
        boolean purchase = false;
        PayInfo info = payInfo;
        // The empty placeholder is used for channel lookup and reporting only.
        if (info == null) {
            info = PayInfo.empty();
        }
        String channel = channels.get(info.getPayChannel());
        if (!TextUtils.isEmpty(channel)) {
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (billingFlow.getClass().getName().equals(channel)) {
                    billingFlow.purchase(payInfo);
                    purchase = true;
                    break;
                }
            }
        }
        if (!purchase || !info.isValid()){
            // Marks the report as a one-time product, type 0. Subscribe uses 1.
            info.setProductType(0);
            Map<String, Object> params = BillingReporter.assembleBasicParams(info, String.valueOf(3), "", false);
            params.put(StringDecoder.decode(""), info.getProductId());
            params.put(StringDecoder.decode(""), GsonUtil.toJsonStr(payInfo));
            BillingReporter.reportFatal(StringDecoder.decode(""), params);

            // 测试环境下支持
            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA){
                // Only in the BETA environment is the game told the purchase completed with code
                // 3, so tests still get a result.
                purchaseCallback.onComplete(3,BillingHelper.buildResult(3));
            }
        }
    }

    public void querySubs(final List<String> productIdList, final int channelId, final IxriZaPayment.SubscriptionsCallback callback){
        SubscriptionApi.getInstance().querySubscriptions(productIdList, channelId, callback);
    }

    public void requestBizInfo(){
        if (purchaseCallback != null){
            purchaseCallback.requestBizInfo();
        }
    }

    public void requestProductList(List<String> productIdList, IxriZaPayment.ProductCallback productCallback) {
        try {
            // Only the first flow matching the default channel answers. If none matches, the
            // callback is never invoked.
            String channel = channels.get(BillingManager.getDefaultPayChannel());
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (channel != null && channel.equals(billingFlow.getClass().getName())) {
                    billingFlow.requestProductList(productIdList, productCallback);
                    return;
                }
            }
        } catch (Exception e) {
            IxriZaLogger.logError(StringDecoder.decode(""), e);
        }
    }

    public void requestSubscriptionList(List<String> productIdList, IxriZaPayment.ProductCallback productCallback) {
        try {
            String channel = channels.get(BillingManager.getDefaultPayChannel());
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (channel != null && channel.equals(billingFlow.getClass().getName())) {
                    billingFlow.requestSubscriptionList(productIdList, productCallback);
                    return;
                }
            }
        } catch (Exception e) {
            IxriZaLogger.logError(StringDecoder.decode(""), e);
        }
    }

    public void restoreTransaction(){
        for (BaseBillingFlow billingFlow : billingFlowList){
            billingFlow.doRestoreTransaction();
        }
    }

    public void setReview(boolean isReview){
        this.isReview = isReview;
    }

    /**
     * Mirrors purchase, with product type 1. Here a null payInfo, rather than an invalid one, adds
     * the fatal report.
     */
    public void subscribe(PayInfo payInfo){
        boolean subscribe = false;
        PayInfo info = payInfo;
        if (info == null) {
            info = PayInfo.empty();
        }
        String channel = channels.get(info.getPayChannel());
        if (!TextUtils.isEmpty(channel)) {
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (billingFlow.getClass().getName().equals(channel)) {
                    billingFlow.subscribe(payInfo);
                    subscribe = true;
                    break;
                }
            }
        }
        if (!subscribe || payInfo == null){
            info.setProductType(1);
            Map<String, Object> params = BillingReporter.assembleBasicParams(info, String.valueOf(3), "", false);
            params.put(StringDecoder.decode(""), info.getProductId());
            params.put(StringDecoder.decode(""), GsonUtil.toJsonStr(payInfo));
            BillingReporter.reportFatal(StringDecoder.decode(""), params);

            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA){
                purchaseCallback.onComplete(3,BillingHelper.buildResult(3));
            }
        }
    }

    interface BizInfoCallback{
        void onBizInfoResponse(String bizInfoJson);
    }

    /**
     * Registered once per init on the activity's Application, so it sees every activity in the
     * app.
     */
    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks{

        /**
         * Holds the background state seen at the previous stop or resume, so a resume can detect a
         * return to the foreground.
         */
        private boolean wasInBackground = IxriZaCore.isAppRunningOnBackground();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Restores only on a background-to-foreground change while the game is online, and
            // only for flows that opt in through enableRestoreWhenBackground.
            if (wasInBackground && !IxriZaCore.isAppRunningOnBackground() && isOnline){ // 触发restore
                for (BaseBillingFlow billingFlow : billingFlowList){
                    if (billingFlow.enableRestoreWhenBackground()){
                        billingFlow.doRestoreTransaction();
                    }
                }
            }
            // Refreshed on every resume, so one return to the foreground triggers one restore
            // pass.
            wasInBackground = IxriZaCore.isAppRunningOnBackground();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Recorded on stop so that the next resume can compare against it.
            wasInBackground = IxriZaCore.isAppRunningOnBackground();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }



}
