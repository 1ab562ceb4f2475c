/*
 * Shows a block list in a dialog and lets each row be unblocked with a switch. Opening the view
 * builds the adapter, registers observers and asks the group view model for the blocked ids. The
 * list observer then maps those ids to user infos and replaces the adapter rows. Turning a row's
 * switch off stores that user id and the row's controls in fragment fields and sends an unblock
 * request; the result observer either drops the row or turns the controls back on. A separate
 * user-info observer swaps in fresher details for rows already shown, and back, close and unblock
 * actions are reported to the data-report view model.
 */
package com.ixriza.im.chat.ui.black;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ixriza.chat.R;
import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.UIKit;
import com.ixriza.im.chat.group.CustomGroupViewModel;
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider;
import com.ixriza.im.chat.report.DataReportViewModel;
import com.ixriza.im.chat.ui.IMBaseDialogFragment;
import com.ixriza.im.chat.ui.IMBaseFragment;
import com.ixriza.im.chat.ui.utils.ResourceConstants;
import com.ixriza.im.chat.ui.utils.ResourceUtil;
import com.ixriza.im.chat.ui.widget.AniSwitchCompat;
import com.ixriza.im.chat.user.UserViewModel;
import com.ixriza.im.client.model.GeneralResult;
import com.ixriza.im.client.model.GenericListResult;
import com.ixriza.im.client.model.UserInfo;
import com.ixriza.im.entry.IMLogUtil;
import com.ixriza.im.game.CallGameProxy;
import com.ixriza.im.util.CommonUtil;
import com.ixriza.im.util.ExtensionsKt;
import com.ixriza.im.util.UIUtils;
import com.ixriza.im.widgets.ImAvatarWidget;
import com.ixriza.sdk.component.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BlackListFragment extends IMBaseDialogFragment {
    /**
     * Read once when the fragment is constructed, then passed with the user id whenever a row's
     * portrait is clicked.
     */
    private final String serverId = IMParameter.getInstance().getServerid();
    private RecyclerView mRecyclerView;
    private BlackListAdapter mBlacListAdatper;
    private UserViewModel userViewModel;
    private CustomGroupViewModel groupViewModel;
    private DataReportViewModel dataReportViewModel;
    /**
     * Fragment-side list of blocked users; the adapter copies these entries into its own list, so
     * removing a row there leaves this list unchanged.
     */
    private List<UserInfo> mBalckUserInfos;
    private List<String> mBlackUserIds;
    private LinearLayoutManager layoutManager;
    private RelativeLayout mRlEmpty;
    /**
     * These three fields are set together by a row's switch listener before each unblock request
     * and read by setBlackListObserver when the result arrives; only the most recent request's row
     * is held.
     */
    private CheckBox curCb;
    private AniSwitchCompat curScSwitch;
    private String toRemoveUserId;

    @Override
    protected void performBack() {
        // Base handling runs first, then the "return" action is reported with an empty user id.
        super.performBack();
        dataReportViewModel.reportBlackListSetting("return", "");
    }

    @Override
    protected void performClose() {
        // Base handling runs first, then the "closed" action is reported with an empty user id.
        super.performClose();
        dataReportViewModel.reportBlackListSetting("closed", "");
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        findView(rootView);
        setTitle(UIUtils.getString(R.string.sdk_im_black_list_view_title));
    }

    @Override
    protected int dialogContentLayout() {
        return R.layout.activity_black_list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // observeForever is not bound to a lifecycle, so this removal is what stops
        // userInfoLiveDataObserver from touching the adapter after the view is gone; userViewModel
        // is null only if init never ran.
        if (userViewModel != null) {
            userViewModel.userInfoLiveData().removeObserver(userInfoLiveDataObserver);
        }
    }

    /**
     * init() has to run before getBlackList because it assigns groupViewModel and registers the
     * observers that receive the answer.
     */
    private void findView(View root) {
        mRecyclerView = root.findViewById(R.id.rv_black_list);
        if (getActivity() != null) {
            // The empty-state view is looked up by name at runtime and stays null when there is no
            // activity, so every use of it checks for null.
            mRlEmpty = root.findViewById(getResources().getIdentifier("rl_empty", "id", getActivity().getPackageName()));
        }
        init();
        groupViewModel.getBlackList();
    }

    private void init() {
        // On a first open the id list is empty, so the adapter starts with whatever
        // getUserInfoList returns for no ids.
        if (mBlackUserIds == null) {
            mBlackUserIds = new ArrayList<>();
        }
        if (IMLogUtil.DEBUG) {
            for (String userid : mBlackUserIds) {
                Log.e("OneMTIM", "blackUserid=" + userid);
            }
        }
        userViewModel = UIKit.getAppScopeViewModel(UserViewModel.class);
        groupViewModel = UIKit.getAppScopeViewModel(CustomGroupViewModel.class);
        dataReportViewModel = UIKit.getAppScopeViewModel(DataReportViewModel.class);
        mBalckUserInfos = userViewModel.getUserInfoList(mBlackUserIds);
        // A null answer becomes an empty list because the adapter constructor calls isEmpty on it.
        if (mBalckUserInfos == null) {
            mBalckUserInfos = new ArrayList<>();
        }
        mBlacListAdatper = new BlackListAdapter(this, mBalckUserInfos);
        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // Visibility is set before the real list arrives, so an empty first list shows the empty
        // view and hides the RecyclerView until getBlackListObserver fills it.
        updatEmptyVisible();
        mRecyclerView.setAdapter(mBlacListAdatper);
        registerObserver();
        // Change animations are turned off so the notifyItemChanged calls from updateUserInfos
        // redraw a row in place instead of cross-fading it.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
    }

    /**
     * Example: a null or empty list shows the empty view and hides the RecyclerView; a list of
     * three users does the reverse.
     */
    private void updatEmptyVisible() {
        if (mBalckUserInfos == null || mBalckUserInfos.size() == 0) {
            if (mRlEmpty != null) {
                mRlEmpty.setVisibility(View.VISIBLE);
            }
            mRecyclerView.setVisibility(View.GONE);
        } else {
            if (mRlEmpty != null) {
                mRlEmpty.setVisibility(View.GONE);
            }
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void registerObserver() {
        // The first two observers follow the fragment's lifecycle, and LiveData hands a new
        // observer its latest value, which is why both observers must cope with results from an
        // earlier opening.
        groupViewModel.getBlackLiveData().observe(this, getBlackListObserver);
        groupViewModel.setBlackLiveData().observe(this, setBlackListObserver);
        userViewModel.userInfoLiveData().observeForever(userInfoLiveDataObserver);
    }

    /**
     * Only rows already in the adapter are refreshed; users that are not shown are ignored.
     */
    private final Observer<List<UserInfo>> userInfoLiveDataObserver = userInfos -> {
        if (userInfos != null) {
            mBlacListAdatper.updateUserInfos(userInfos);
        }
    };

    private final Observer<GenericListResult<String>> getBlackListObserver = result -> {
        // A failed fetch leaves the ids, the infos and the rows as they were; on success both
        // fields are replaced, and mBlackUserIds is kept for a later init.
        if (result.isSuccess()) {
            mBlackUserIds = result.getResult();
            mBalckUserInfos = userViewModel.getUserInfoList(mBlackUserIds);
            updatEmptyVisible();
            // addData replaces the rows the adapter holds, so a list that arrives again, e.g. the late
            // answer to an earlier opening, does not add its users a second time.
            mBlacListAdatper.addData(mBalckUserInfos);
        }
    };

    private final Observer<GeneralResult> setBlackListObserver = result -> {
        // A result that comes before any unblock on this screen, e.g. the late answer to an
        // earlier opening's unblock, is left alone.
        if (toRemoveUserId == null) {
            return;
        }
        // On success the row is removed by id and "cancelblock" is reported with that same id.
        if (result.isSuccess()) {
            mBlacListAdatper.removeItem(toRemoveUserId);
            dataReportViewModel.reportBlackListSetting("cancelblock", toRemoveUserId);
        } else {
            String errormsg = UIUtils.getString(R.string.sdk_im_black_remove_fail_message);
            ToastUtil.showToastShort(CommonUtil.getMainActivity(), errormsg);
            // Removal failed: switch the toggle back on
            if (curScSwitch != null) {
                curScSwitch.setInitChecked(true);
                curScSwitch.jumpDrawablesToCurrentState();
                if (curCb != null)
                    curCb.setChecked(true);
            }
        }
    };

    /**
     * Keeps its own copy of the rows; the constructor copies userInfos, which must be non-null
     * since isEmpty is called on it.
     */
    class BlackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final IMBaseFragment mFragment;
        private final List<UserInfo> mItems;

        public BlackListAdapter(IMBaseFragment fragment, List<UserInfo> userInfos) {
            this.mFragment = fragment;
            this.mItems = new ArrayList<>();
            if (!userInfos.isEmpty()) {
                mItems.addAll(userInfos);
            }
        }

        /**
         * Removes the first row whose uid matches and notifies only that position. Example: with
         * rows a, b, c and userId "b", position 1 is removed and notifyItemRemoved(1) is called.
         * An empty userId does nothing; an unknown one notifies nothing. When the last row goes,
         * the empty view is shown and the list is hidden.
         */
        public void removeItem(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                int removePosition = -1;
                for (int i = 0; i < mItems.size(); i++) {
                    UserInfo userInfo = mItems.get(i);
                    if (TextUtils.equals(userInfo.getUid(), userId)) {
                        mItems.remove(userInfo);
                        removePosition = i;
                        break;
                    }
                }
                if (removePosition >= 0) {
                    notifyItemRemoved(removePosition);
                }
                if (mItems.size() == 0) {
                    if (mRlEmpty != null) {
                        mRlEmpty.setVisibility(View.VISIBLE);
                    }
                    mRecyclerView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Clears before adding, so each call leaves exactly the given rows, and null or empty
         * input leaves the adapter empty. notifyDataSetChanged rebinds every row, which also
         * refreshes the last-row divider; empty-view visibility is left to the caller.
         */
        public void addData(List<UserInfo> userInfos) {
            mItems.clear();
            if (userInfos != null && !userInfos.isEmpty()) {
                mItems.addAll(userInfos);
            }
            notifyDataSetChanged();
        }


        /**
         * Each row is compared with every new info by uid and replaced in place on a match.
         * Example: rows a, b with update b' replace row 1 and call notifyItemChanged(1). Rows are
         * never added or removed here, nothing happens when either list is null or empty, and any
         * exception is caught and printed.
         */
        public void updateUserInfos(List<UserInfo> userInfos) {
            try {
                if (mItems != null && !mItems.isEmpty() && userInfos != null && !userInfos.isEmpty()) {
                    for (int i = 0; i < mItems.size(); i++) {
                        UserInfo oldInfo = mItems.get(i);
                        String uid = oldInfo.getUid();
                        for (int j = 0; j < userInfos.size(); j++) {
                            UserInfo newUserInfo = userInfos.get(j);
                            if (TextUtils.equals(uid, newUserInfo.getUid())) {
                                mItems.set(i, newUserInfo);
                                notifyItemChanged(i);
                            }
                        }
                    }
                    // Any row present makes the list visible again and hides the empty view.
                    if (mItems.size() > 0) {
                        if (mRlEmpty != null) {
                            mRlEmpty.setVisibility(View.GONE);
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the fragment's context and not attached to parent, because
            // RecyclerView attaches the item view itself.
            View contactItemView = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.black_list_item, parent, false);
            return new BlackListViewHolder(contactItemView, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever returns a BlackListViewHolder, so the cast holds; the
            // position is passed along for the divider check.
            UserInfo userInfo = mItems.get(position);
            ((BlackListViewHolder) holder).onBind(userInfo, position);
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        /**
         * One row of the list. userInfo is replaced on each bind and read when the switch or
         * portrait is used, so both listeners act on the user currently bound.
         */
        private class BlackListViewHolder extends RecyclerView.ViewHolder {

            private BlackListAdapter adapter;
            protected int position;
            private UserInfo userInfo;
            ImAvatarWidget rl_portrait;
            TextView tv_name;
            TextView tv_level;
            View divider;
            AniSwitchCompat sc_switch_compat;
            CheckBox cbSwitch;

            public BlackListViewHolder(View itemView, BlackListAdapter adapter) {
                super(itemView);
                this.adapter = adapter;
                findView(itemView);
            }

            /**
             * Views are looked up once per holder. tv_level and cbSwitch are found by name at
             * runtime and may be null, which onBind and the switch listener check.
             */
            private void findView(View itemViem) {
                rl_portrait = itemViem.findViewById(R.id.rl_portrait);
                tv_name = itemViem.findViewById(R.id.tv_name);
                tv_level = itemViem.findViewById(ResourceUtil.getIdentifier("tv_level", "id"));
                cbSwitch = itemViem.findViewById(getResources().getIdentifier("cbSwitch", "id", getContext().getPackageName()));
                divider = itemViem.findViewById(R.id.divider);
                sc_switch_compat = itemViem.findViewById(R.id.sc_switch_compat);
                // The checkbox follows the switch state. Only turning the switch off sends a
                // request: the row's user id and controls are stored in the fragment first, so
                // setBlackListObserver can drop the row or switch it back on. Turning it on sends
                // nothing.
                sc_switch_compat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (cbSwitch != null) {
                        cbSwitch.setChecked(isChecked);
                    }
                    if (!isChecked) {
                        String userId = userInfo.getUid();
                        toRemoveUserId = userId;
                        curCb = cbSwitch;
                        curScSwitch = sc_switch_compat;
                        groupViewModel.setBlackList(getLoadingView(), toRemoveUserId, false);
                    }
                });
                // Portrait clicks go through a debounced listener with an 800 ms interval and pass
                // the bound user's uid to the game proxy together with serverId.
                ExtensionsKt.setDebouncedOnClickListener(rl_portrait, 800L, () -> {
                    CallGameProxy.getInstance().onPortraitClick(serverId, userInfo.getUid());
                    return null;
                });
            }

            /**
             * Every bind sets the switch on, since each row is a blocked user; this also resets a
             * recycled holder whose switch was turned off. The divider is hidden only on the last
             * row: with 3 rows, position 2 hides it while positions 0 and 1 show it.
             */
            public void onBind(UserInfo userInfo, int position) {
                this.userInfo = userInfo;
                if (userInfo != null) {
                    portraitAvatarAndBox(userInfo);
                }
                sc_switch_compat.setInitChecked(true);
                if (userInfo != null && tv_name != null) {
                    String userDisplayName = FrequentlyUsedDataProvider.getUserDisplayName(userInfo);
                    tv_name.setText(userDisplayName);
                }
                if (userInfo != null && userInfo.getGameExtra() != null) {
                    if (tv_level != null) {
                        String level = getString(R.string.sdk_im_level, userInfo.getGameExtra().getLevel());
                        tv_level.setText(level);
                    }
                }
                if (divider != null) {
                    if (position == getItemCount() - 1) {
                        divider.setVisibility(View.GONE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }
                }
            }

            /**
             * Avatar and frame URLs come from userViewModel, and default resources are passed to
             * the avatar widget as fallbacks.
             */
            private void portraitAvatarAndBox(UserInfo userInfo) {
                String showAvatar = userViewModel.getPortrait(userInfo.getGameExtra(), userInfo);
                int defaultSingleAvatar = ResourceConstants.INSTANCE.getDefaultSingleAvatar();

                String showAvatarWrapper = userViewModel.getPortraitBox(userInfo);
                int defaultAvatarWrapper = ResourceConstants.INSTANCE.getDefaultAvatarWrapper();
                defaultSingleAvatar = defaultSingleAvatar > 0 ? defaultSingleAvatar : ResourceConstants.INSTANCE.getDefaultSingleAvatar();
                rl_portrait.setAvatarAndFrame(showAvatarWrapper, showAvatar, defaultAvatarWrapper, defaultSingleAvatar);
            }
        }
    }
}
