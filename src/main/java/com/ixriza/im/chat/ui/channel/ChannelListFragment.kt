/*
 * Shows a dialog for picking a language channel, with a list of channel groups and a list of
 * channels, both filled from LanguageChannelViewModel LiveData. initViews first finds the views
 * and sets the click listeners. It then observes three streams and finally calls getChannel to
 * start loading. Tapping a group loads that group's channels. Tapping a channel that is not
 * current asks for confirmation, then calls changeChannel, and the switch result either marks the
 * new selection or shows a toast. Close, back and channel taps are each reported to
 * DataReportViewModel.
 */
package com.ixriza.im.chat.ui.channel

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.data.LanguageChannel
import com.ixriza.im.chat.data.LanguageChannelResult
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.widget.WarnTipDialog
import com.ixriza.im.chat.viewmodels.LanguageChannelViewModel
import com.ixriza.im.util.UIUtils
import com.ixriza.sdk.component.util.StringUtil

class ChannelListFragment : IMBaseDialogFragment() {
    private lateinit var rvChannelGroup: RecyclerView
    private lateinit var rvChannelList: RecyclerView
    private var tvChannel: TextView? = null
    private var flLoading: View? = null
    private var toolbar: View? = null
    private var tvCenterTitle: TextView? = null
    private var tvSubTitle: TextView? = null

    private val channelViewModel: LanguageChannelViewModel by viewModels()

    private val channelGroupAdapter = ChannelGroupAdapter()
    private val channelListAdapter = ChannelListAdapter()

    /**
     * List position confirmed in the change dialog. It is kept until channelSwitchLiveData reports
     * success, which passes it to confirmSelect.
     */
    private var selectPosition = 0
    /**
     * Set from a string resource in initViews. setCurrentChannel uses it as the first line of the
     * landscape title and as the start offset of its spans.
     */
    private var strTitle  = ""
    private val dataReportViewModel: DataReportViewModel by viewModels()

    override fun dialogContentLayout(): Int {
        return R.layout.frag_channel
    }

    override fun performClose() {
        super.performClose()
        // Close and back events are reported with an empty channel id, because no channel is
        // involved.
        dataReportViewModel.reportSwitchLanguageChannel("closed", "")

    }

    override fun performBack() {
        super.performBack()
        dataReportViewModel.reportSwitchLanguageChannel("return", "")
    }

    override fun initViews(view: View) {
        super.initViews(view)
        // The back control is hidden only in portrait.
        if (!isLandscape()) {
            hideBack()
        }

        // These views are looked up by resource name at run time, so the fields are nullable and
        // every later use goes through safe calls; a layout without them just skips those updates.
        toolbar = view.findViewById(resources.getIdentifier("appbar", "id", context?.packageName))

        tvCenterTitle = view.findViewById(resources.getIdentifier("tv_center_title", "id", context?.packageName))
        tvSubTitle = view.findViewById(resources.getIdentifier("tvSubTitle", "id", context?.packageName))
        strTitle = resources.getString(R.string.sdk_im_channel_alert_title)
        tvCenterTitle?.setText(strTitle)

        tvChannel = view.findViewById(resources.getIdentifier("tvChannel", "id", context?.packageName))
        flLoading = view.findViewById(R.id.flLoading)

        rvChannelGroup = view.findViewById(R.id.rvChannelGroup)
        rvChannelGroup.layoutManager = LinearLayoutManager(context)
        channelGroupAdapter.setOnItemClickListener(object : OnChannelItemClickListener<Int> {
            override fun onItemClick(item: Int) {
                // A group tap passes the group's Int value straight to getChannelList, and the
                // result arrives through channelListLiveData.
                channelViewModel.getChannelList(item)
            }
        })
        rvChannelGroup.adapter = channelGroupAdapter

        rvChannelList = view.findViewById(R.id.rvChannelList)
        rvChannelList.layoutManager = LinearLayoutManager(context)

        channelListAdapter.setOnItemClickListener(object : OnChannelItemClickListener<Int> {
            override fun onItemClick(position: Int) {
                // The tapped position indexes the adapter's current data. The report is sent
                // before the current-channel check, so taps on the already current channel are
                // reported but open no dialog.
                val languageChannel = channelListAdapter.getData()[position]
                dataReportViewModel.reportSwitchLanguageChannel("changechannel", languageChannel.gid)
                if (!channelViewModel.isCurrentChannel(languageChannel.gid)) {
                    WarnTipDialog.Builder(activity)
                        .setTitle(R.string.sdk_im_commom_alert_tooltip)
                        .setMessage(
                            StringUtil.documentReplace(
                                UIUtils.getString(R.string.sdk_im_channel_change_hint),
                                languageChannel.name
                            )
                        )
                        .setPositiveButton(
                            UIUtils.getString(R.string.sdk_im_confirm_linkbutton)
                        ) {
                            channelViewModel.changeChannel(
                                languageChannel.name,
                                languageChannel.gid
                            )
                            // selectPosition changes only when the user confirms; cancel leaves it
                            // and the channel as they were.
                            selectPosition = position
                        }
                        .setNegativeButton(
                            UIUtils.getString(R.string.sdk_im_cancel_linkbutton)
                        ) {

                        }.setContentWidth(((getClContainer()?.width ?: 0) * 0.85f).toInt()).build().show()

                }
            }
        })
        rvChannelList.adapter = channelListAdapter

        // A null result skips the name and current-channel updates but is still passed to
        // updateChannelGroup.
        channelViewModel.channelLiveData().observe(this) { channelResult: LanguageChannelResult? ->
            if (channelResult != null) {
                setCurrentChannel(channelResult.name)
                channelListAdapter.setCurChannel(channelResult.gid)
            }
            channelGroupAdapter.updateChannelGroup(channelResult)
        }
        channelViewModel.channelListLiveData().observe(this) { languageChannels: List<LanguageChannel> ->
            channelListAdapter.updateChannelList(languageChannels)
        }


        // The pair's second value is the success flag. On success the first value is the new
        // channel name; on failure it is an error message.
        channelViewModel.channelSwitchLiveData().observe(this) {
            if (it.second) {
                UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_channel_change_success), 0)
                setCurrentChannel(it.first!!)
                channelListAdapter.confirmSelect(selectPosition)
            } else {
                // An empty or null message falls back to the generic failure text; otherwise the
                // given message is shown.
                if (TextUtils.isEmpty(it.first)) {
                    UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_channel_change_failure), 0)
                } else {
                    UIUtils.showCustomToast(it.first!!, 0)
                }
            }
        }

        // Triggers the initial load that feeds channelLiveData, after all observers are
        // registered.
        channelViewModel.getChannel()
    }

    /**
     * Shows the current channel name; in landscape without a subtitle view it is appended to the title.
     */
    private fun setCurrentChannel(name: String) {

        if (isLandscape()) {
            if (tvSubTitle == null) {
                // Without a subtitle view, the name becomes a second title line, so the toolbar
                // grows by twice the 3dp padding added to the title below.
                toolbar?.layoutParams?.height = resources.getDimension(resources.getIdentifier("im_setting_title_height", "dimen", context?.packageName)).toInt()+ UIUtils.dip2Px(3) * 2
            }
            tvCenterTitle?.setPadding(0, UIUtils.dip2Px(3), 0, UIUtils.dip2Px(3))
            tvCenterTitle?.gravity = Gravity.CENTER
            tvCenterTitle?.isSingleLine = false
            tvCenterTitle?.setLineSpacing(0f, 1.3f)

            // Example: with strTitle "Channel" (length 7) and name "EN", the text is
            // "Channel\nEN". The spans cover offsets 7 to 10, so the newline and name are shrunk
            // to 0.83 size and greyed.
            val span = SpannableStringBuilder(strTitle).append("\n").append(name)
            val sizeSpan = RelativeSizeSpan(0.83f)
            val colorSpan = ForegroundColorSpan(Color.parseColor("#FFC1C1C1"))
            span.setSpan(sizeSpan, strTitle.length, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(colorSpan, strTitle.length, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The spanned title is built whenever the view is landscape, but it is shown only when
            // there is no subtitle view to hold the name.
            if (tvSubTitle == null) {
                tvCenterTitle?.text = span
            }
        }

        // These updates run in both orientations, and each is skipped if its view is missing.
        tvChannel?.text = name
        tvSubTitle?.text = name
    }
}
