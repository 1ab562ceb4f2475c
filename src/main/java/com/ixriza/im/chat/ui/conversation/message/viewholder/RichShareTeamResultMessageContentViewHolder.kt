/*
 * Binds a rich share team-result message into its row by turning the raw content into a
 * RichMessage once, then pushing its business title, main title, body background, button text and
 * display content into views inherited from RichShareMessageContentViewHolder. Taps on the whole
 * row and on the button both go to the same handleClick with the parsed message and the raw
 * content. setInvalidStatusUI runs last. Any throwable raised while binding is printed and logged
 * rather than passed on to the adapter.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.RichMessage
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.RichResUtils
import com.ixriza.im.client.message.RichShareTeamResultMessageContent
import com.ixriza.im.entry.IMLogUtil

@EnableContextMenu
@MessageContentType(RichShareTeamResultMessageContent::class)
class RichShareTeamResultMessageContentViewHolder(
    fragment: IMBaseFragment,
    adapter: RecyclerView.Adapter<*>,
    itemView: View
) : RichShareMessageContentViewHolder(fragment, adapter, itemView) {
    override fun onBind(message: UiMessage) {
        // parseContent gives the raw content string first and the parsed RichMessage second; both
        // are kept so the click listeners can hand them to handleClick later.
        val pair: Pair<String, RichMessage> = parseContent(message)
        val msgContent = pair.first
        val richMessage = pair.second
        try {
            // llBizTitle may be null; apply returns the container itself, so bizTitle is null
            // exactly when there is no container.
            val bizTitle = llBizTitle?.apply {
                if (richMessage.bizTitle.isNullOrEmpty()) {
                    // A null or empty bizTitle hides the whole strip, including its icon and
                    // background.
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    tvBizTitle.visibility = View.VISIBLE
                    RichResUtils.setHtml(tvBizTitle, richMessage.bizTitle)
                    //设置Icon
                    ivBizTitleIcon?.apply {
                        // The icon drawable comes from bizTitleIcon, with the default icon
                        // resource passed alongside it.
                        RichResUtils.setCustomBackground(
                            this,
                            richMessage.bizTitleIcon,
                            R.drawable.sdk_im_rich_share_biztitle_icon_default
                        )
                    }
                    //设置Background颜色
                    RichResUtils.setCustomBackground(
                        this,
                        richMessage.bizTitleBg,
                        R.drawable.sdk_im_rich_share_biztitle_bg_default
                    )
                }
            }
            // With no container there is nothing to hide, so the title text is still set, using an
            // empty string for a null bizTitle.
            if (null == bizTitle) {
                RichResUtils.setHtml(tvBizTitle, richMessage.bizTitle ?: "")
            }

            RichResUtils.setHtml(
                tvTitle, richMessage.mainTitle ?: ""
            )
            RichResUtils.setCustomBackground(
                clBody,
                richMessage.bodyBg,
                ResourceConstants.getResultBodyBg()
            )
            // The row and the button share one click path, so both open the same target with the
            // same arguments.
            clRoot.setOnClickListener {
                //click
                handleClick(richMessage, msgContent, message.message)
            }
            RichResUtils.setHtml(
                btnCustom, richMessage.buttonText ?: ""
            )
            //点击事件
            btnCustom.setOnClickListener {
                //click
                handleClick(richMessage, msgContent, message.message)
            }
            RichResUtils.setHtml(
                tvContent, richMessage.displayContent ?: ""
            )

            // Called after all content is set, so it sees the fully bound views.
            setInvalidStatusUI(richMessage)
        } catch (th: Throwable) {
            // A throw at any earlier step skips every step after it for this bind.
            th.printStackTrace()
            IMLogUtil.e(Log.getStackTraceString(th))
        }
    }
}
