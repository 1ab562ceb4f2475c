/*
 * Renders a rich share message as a card in a chat list row. onBind first calls parseContent. That
 * method sizes the card to a fraction of the conversation width and gets the message's display
 * JSON from the message itself, from ShareParseLruCache, or as a "{}" placeholder while the raw
 * content goes to CallGameProxy. It also picks the mask drawable for the message direction. onBind
 * then shows or hides each part of the card depending on whether its RichMessage field is empty.
 * Card and button clicks both go through handleClick, and the context-menu overrides choose which
 * actions this message type offers.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.RichMessage
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.utils.RichResUtils
import com.ixriza.im.chat.ui.utils.ScreenUtil
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.util.UIUtils
import com.ixriza.sdk.core.util.GsonUtil

@EnableContextMenu
@MessageContentType(RichShareMessageContent::class)
open class RichShareMessageContentViewHolder(
    fragment: IMBaseFragment,
    adapter: RecyclerView.Adapter<*>,
    itemView: View
) : NormalMessageContentViewHolder(fragment, adapter, itemView) {

    /**
     * Each view is looked up on first access. The nullable ones are found by name through
     * ResourceUtil.getIdentifier, so a layout without that id gives null and every use goes
     * through a safe call.
     */
    protected val clRoot: ViewGroup by lazy {
        itemView.findViewById<ViewGroup>(R.id.clRoot)
    }

    protected val tvBizTitle: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tvBizTitle)
    }

    /**
     * When this container is missing, onBind falls back to styling tvBizTitle on its own.
     */
    protected val llBizTitle: LinearLayout? by lazy {
        itemView.findViewById<LinearLayout>(
            ResourceUtil.getIdentifier("llBizTitle", "id")
        )
    }

    protected val ivBizTitleIcon: ImageView? by lazy {
        itemView.findViewById<ImageView>(
            ResourceUtil.getIdentifier("iv_biztitle", "id")
        )
    }

    protected val tvTitle: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tvTitle)
    }

    protected val clBody: View by lazy {
        itemView.findViewById<View>(R.id.clBody)
    }

    protected val tvContent: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tvContent)
    }

    protected val btnCustom: TextView by lazy {
        itemView.findViewById<TextView>(R.id.btnCustom)
    }

    /**
     * Shows or hides the button as a unit. When it is missing, button visibility is never changed,
     * though the button's text and listener are still set.
     */
    protected val group: Group? by lazy {
        itemView.findViewById<Group>(
            ResourceUtil.getIdentifier("group", "id")
        )
    }

    private val ivBackground: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.ivBackground)
    }

    private val ivForeground: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.ivForeground)
    }

    private val ivMask: ImageView? by lazy {
        itemView.findViewById<ImageView>(
            ResourceUtil.getIdentifier("ivMask", "id")
        )
    }

    /**
     * If either mask id is -1, setMaskImage returns without touching ivMask.
     */
    private val sendId = ResourceConstants.maskSend
    private val rcvId = ResourceConstants.maskRcv

    /**
     * Read once per holder. When it is not above zero, the image views keep the widths from their
     * layout.
     */
    private val imgRatio = ResourceUtil.getFloat("im_rich_share_img_ratio")

    /**
     * When true, the background image is shown with the default drawable even if backImg is empty.
     */
    private val isShowDefaultRichBackImage by lazy {
        ResourceUtil.getBoolean("is_show_default_rich_back_image", false)
    }

    /**
     * Recomputed on each read so orientation changes are picked up. For example, 1080 px times the
     * 0.67 default ratio gives a 723 px card.
     */
    private val conversationWidth: Int
        get() = if (ScreenUtil.isLandscape(itemView.context)) {
            ScreenUtil.getLandscapeConversationWidth(itemView.context)
        } else {
            ScreenUtil.getVisibleWidth()
        }

    override fun findView(itemView: View) {
        super.findView(itemView)
        hideTranslation()
    }

    /**
     * parseContent runs outside the try, so a failure there propagates. Any Throwable after that
     * point is printed and swallowed, and the views not yet set keep the state of the recycled
     * row.
     */
    override fun onBind(message: UiMessage) {
        val pair = parseContent(message)
        val content = pair.first
        val richMessage = pair.second
        try {
            llBizTitle?.run {
                if (richMessage.bizTitle.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    tvBizTitle.visibility = View.VISIBLE
                    RichResUtils.setHtml(tvBizTitle, richMessage.bizTitle)
                    ivBizTitleIcon?.run {
                        RichResUtils.setCustomBackground(
                            this,
                            richMessage.bizTitleIcon,
                            R.drawable.sdk_im_rich_share_biztitle_icon_default
                        )
                    }
                    // Here `this` is llBizTitle, so the title background goes on the container
                    // rather than the text view.
                    RichResUtils.setCustomBackground(
                        this,
                        richMessage.bizTitleBg,
                        R.drawable.sdk_im_rich_share_biztitle_bg_default
                    )
                }
            } ?: kotlin.run {
                // With no container, the text view itself carries the title background.
                if (TextUtils.isEmpty(richMessage.bizTitle ?: "")) {
                    tvBizTitle.visibility = View.GONE
                } else {
                    tvBizTitle.visibility = View.VISIBLE
                    RichResUtils.setHtml(tvBizTitle, richMessage.bizTitle)
                    RichResUtils.setCustomBackground(
                        tvBizTitle,
                        richMessage.bizTitleBg,
                        R.drawable.sdk_im_rich_share_biztitle_bg_default
                    )
                }
            }

            if (TextUtils.isEmpty(richMessage.mainTitle ?: "")) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                RichResUtils.setHtml(tvTitle, richMessage.mainTitle)
            }
            // The body background is set on every bind, so a recycled row never keeps the previous
            // message's body.
            RichResUtils.setCustomBackground(
                clBody,
                richMessage.bodyBg,
                R.drawable.sdk_im_rich_share_body_bg_default
            )
            // The listener is replaced on each bind so it captures this message's model and JSON,
            // not those of a recycled row.
            clRoot.setOnClickListener {
                handleClick(richMessage, content, message.message)
            }
            if (TextUtils.isEmpty(richMessage.buttonText ?: "")) {
                group?.visibility = View.GONE
            } else {
                group?.visibility = View.VISIBLE
                RichResUtils.setHtml(btnCustom, richMessage.buttonText)
                // This listener is only replaced when the button is shown. A hidden button keeps
                // its old listener, but the group is hidden.
                btnCustom.setOnClickListener {
                    handleClick(richMessage, content, message.message)
                }
            }
            RichResUtils.setHtml(tvContent, richMessage.displayContent)
            // The background is shown when backImg is present or the default-image flag is on.
            if (richMessage.backImg.isNullOrEmpty() && !isShowDefaultRichBackImage) {
                ivBackground.visibility = View.GONE
            } else {
                // The existing layout params are changed in place. With 1080 px and a ratio of
                // 0.3, the width becomes 324 px.
                if (imgRatio > 0f) {
                    val layoutParams = ivBackground.layoutParams
                    layoutParams.width = (conversationWidth * imgRatio).toInt()
                }
                ivBackground.visibility = View.VISIBLE
                RichResUtils.setCustomBackground(
                    ivBackground,
                    richMessage.backImg,
                    R.drawable.sdk_im_rich_share_icon_back_default
                )
            }
            // Unlike the background, there is no default flag or default drawable, so an empty
            // foreImg always hides this view.
            if (richMessage.foreImg.isNullOrEmpty()) {
                ivForeground.visibility = View.GONE
            } else {
                if (imgRatio > 0f) {
                    val layoutParams = ivForeground.layoutParams
                    layoutParams.width = (conversationWidth * imgRatio).toInt()
                }
                ivForeground.visibility = View.VISIBLE
                RichResUtils.setCustomBackground(ivForeground, richMessage.foreImg)
            }
            // This runs last, so the mask reflects the status of the model bound just above.
            setInvalidStatusUI(richMessage)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Returns the display JSON and a RichMessage that is never null. Sources are checked in order:
     * parseShowContent on the message, then the LRU cache keyed by conversation target, messageId
     * and messageUid, then "{}".
     */
    protected fun parseContent(message: UiMessage): Pair<String, RichMessage> {
        // Falls back to 0.67 when the configured width ratio is not above zero. For example, 1080
        // px gives (1080 * 0.67).toInt() = 723.
        var ratio = if (ResourceUtil.getFloat("im_rich_share_width_ratio") > 0f) {
            ResourceUtil.getFloat("im_rich_share_width_ratio")
        } else {
            0.67f
        }
        // Sizing the card here gives parseContent a layout side effect that every caller inherits.
        clRoot.layoutParams.width = (conversationWidth * ratio).toInt()
        var richMessage: RichMessage?
        val parseContent =
            (message.message.content as RichShareMessageContent).content
        var content: String?
        if (TextUtils.isEmpty(message.message.parseShowContent)) {
            content = ShareParseLruCache.getInstance().getShareParseContent(
                message.message.conversation.target,
                message.message.messageId,
                message.message.messageUid
            )
            if (TextUtils.isEmpty(content)) {
                // Not parsed yet: let the game parse it and show an empty message meanwhile
                if (!parseContent.isNullOrEmpty()) {
                    CallGameProxy.getInstance()
                        .parseMsgContent(message.message, parseContent)
                }
                // The placeholder is a non-empty string, so a click on this row still reaches
                // selectMessageItem in handleClick.
                content = "{}"
                richMessage = GsonUtil.fromJsonStr(
                    content,
                    RichMessage::class.java
                )
            } else {
                // Storing the cached JSON on the message lets later binds skip the cache lookup.
                message.message.parseShowContent = content
                richMessage = GsonUtil.fromJsonStr(
                    content,
                    RichMessage::class.java
                )
            }
        } else {
            content = message.message.parseShowContent
            richMessage = GsonUtil.fromJsonStr(
                content,
                RichMessage::class.java
            )
            // Even with parsed content, a flagged message triggers one re-parse. Clearing the flag
            // stops later binds from repeating it.
            if (message.message.isNeedParse) {
                CallGameProxy.getInstance().parseMsgContent(message.message, parseContent)
                message.message.isNeedParse = false
            }
        }
        // When parsing yields null, an empty RichMessage is used only for display. It is not
        // stored, so message.richMessage keeps any value it had.
        if (richMessage == null) {
            richMessage = RichMessage()
        } else {
            message.message.richMessage = richMessage
        }
        setMaskImage(message.message.direction)
        return Pair(content, richMessage)
    }

    /**
     * Sets only the mask's image. Visibility and the invalid-mask background are set separately in
     * setInvalidStatusUI.
     */
    private fun setMaskImage(direction: MessageDirection) {
        if (sendId == -1 || rcvId == -1) {
            return
        }
        if (MessageDirection.Send == direction) {
            ivMask?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    fragment.resources,
                    sendId, null
                )
            )
        } else {
            ivMask?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    fragment.resources,
                    rcvId, null
                )
            )
        }

    }

    /**
     * Only status 1 shows the mask. A null model or any other status hides it. When the model has
     * an invalidMask, it is applied as the mask's background.
     */
    fun setInvalidStatusUI(richMessage: RichMessage?) {
        if (richMessage == null || richMessage.status != 1) {
            ivMask?.visibility = View.GONE
            return
        } else {
            ivMask?.visibility = View.VISIBLE
            richMessage.invalidMask?.let {
                ivMask?.run { RichResUtils.setCustomBackground(this, it) }
            }
        }
    }

    /**
     * Each call multiplies the current pixel size, so repeated calls compound. For example, 14 px
     * scaled by 1.2 twice becomes 20.16 px.
     */
    override fun updateTextSize(scale: Float) {
        tvBizTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvBizTitle.textSize * scale)
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTitle.textSize * scale)
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvContent.textSize * scale)
        btnCustom.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCustom.textSize * scale)
    }

    /**
     * Calls onClickMessage first. A model with status 0 also triggers a parse request before
     * selection. Each proxy call has its own try, so a failure in the parse call still lets
     * selectMessageItem run, and both failures are logged.
     */
    protected fun handleClick(
        richMessage: RichMessage?,
        richMessageJson: String?,
        message: Message?
    ) {
        onClickMessage()
        if (richMessage != null && richMessage.status == 0 && null != message) {
            try {
                CallGameProxy.getInstance().parseMsgContent(
                    message,
                    (message.content as RichShareMessageContent).content
                )
            } catch (e: Exception) {
                IMLogUtil.e(Log.getStackTraceString(e))
            }
        }
        // When called from onBind, the JSON is at least "{}", so this check passes whenever
        // message is non-null.
        if (null != richMessageJson && richMessageJson.isNotEmpty() && null != message) {
            try {
                CallGameProxy.getInstance()
                    .selectMessageItem(
                        (message.content as RichShareMessageContent).content,
                        message
                    )
            } catch (t: Throwable) {
                IMLogUtil.e(Log.getStackTraceString(t))
            }
        }
    }

    /**
     * Translate, hide translation and clip are always allowed. Report is allowed only for messages
     * sent by the current user, and other tags are left to the base class.
     */
    override fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean {
        val message = uiMessage.message
        return when (tag) {
            "Translate", "hide translation" -> true
            "Report" -> message.direction == MessageDirection.Send && TextUtils.equals(
                message.sender,
                FrequentlyUsedDataProvider.getUserId()
            )
            "clip" -> true
            else -> {
                super.contextMenuItemFilter(uiMessage, tag)
            }
        }
    }

    /**
     * Only Report gets its own title here. All other tags use the base title.
     */
    override fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            "Report" -> UIUtils.getString(R.string.sdk_im_message_opration_report_linkbutton)
            else -> super.contextMenuItemTitle(uiMessage, tag)
        }
    }

    /**
     * Report gets its own confirmation tooltip. All other tags use the base text.
     */
    override fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            "Report" -> UIUtils.getString(R.string.sdk_im_message_opration_report_confirm_tooltip)
            else -> super.contextMenuItemConfirmTitle(uiMessage, tag)
        }
    }
}
