/*
 * Renders a text chat message as a bubble and manages the translation shown under or in place of
 * received messages. onBind first applies the bubble theme through setChat, then shows sent
 * messages directly and passes received ones to setTrans, which reads the cached translation from
 * the fragment-scoped TranslateViewModel and hands it to updateTranslationUi. A translation
 * request, from the icon or the context menu, either switches an existing cached result to display
 * mode 2 or starts a network translation with a loading animation. In both cases it reposts the
 * message through conversationViewModel, so the row is bound again and setTrans shows the new
 * state. Copy, translate and collapse actions also send events to DataReportViewModel.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.lqr.emoji.MoonUtils
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.annotation.MessageContextMenuItem
import com.ixriza.im.chat.cache.LruCacheUtil
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.constants.ImConstants
import com.ixriza.im.chat.net.api.result.TranslationResult
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.NetWorkUtil
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.utils.ScreenUtil
import com.ixriza.im.chat.viewmodels.TranslateViewModel
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.util.ClipboardUtils
import com.ixriza.im.util.FindViewLazy
import com.ixriza.im.util.UIUtils

/**
 * The content-type annotation links this holder to TextMessageContent, so later casts of message
 * content to TextMessageContent rely on that mapping; the MessageContextMenuItem methods below
 * declare the menu entries whose visibility and titles the overrides at the end decide.
 */
@EnableContextMenu
@MessageContentType(value = [TextMessageContent::class])
class TextMessageContentViewHolder(
    fragment: IMBaseFragment,
    adapter: RecyclerView.Adapter<*>,
    itemView: View
) : NormalMessageContentViewHolder(fragment, adapter, itemView) {

    /**
     * Created through fragment.viewModels, so every holder in the same fragment shares one
     * TranslateViewModel and its cached translation results; the delegate is resolved lazily on
     * first use.
     */
    private val translationViewModel by fragment.viewModels<TranslateViewModel>()

    private val dataReportViewModel by fragment.viewModels<DataReportViewModel>()

    private val rvItemTextBackground by FindViewLazy<RelativeLayout>(this, R.id.rv_item_text_backgroud)
    private val contentTextView by FindViewLazy<TextView>(this, R.id.contentTextView)
    private val vLine by FindViewLazy<View>(this, R.id.v_line)
    /**
     * Resolved by resource name at runtime instead of a generated id, so the inflated layout may
     * not contain it; that is why every use below goes through a safe call.
     */
    private val vLine2 by FindViewLazy<View>(this, ResourceUtil.getIdentifier("v_line2", "id"))
    private val tvTranslation by FindViewLazy<TextView>(this, R.id.tv_translation)

    private val ivTranslationLoading by FindViewLazy<ImageView>(this, R.id.iv_translation_loading)

    /**
     * Stays -1 until init; a non-positive value makes setLineBg tint the dividers with a color,
     * while a positive one is applied as a background resource.
     */
    private var lineBg: Int = -1

    private val isLandscape = ScreenUtil.isLandscape(fragment.context)
    /**
     * Computed once per holder from the landscape conversation width times a ratio; findView
     * applies it as the text width cap only when isLandscape was true at construction.
     */
    private val maxWidth =
        (ScreenUtil.getLandscapeConversationWidth(fragment.context) * ImConstants.LandscapeConfig.IM_MESSAGE_ITEM_MAX_WIDTH_RATIO).toInt()
    private val minWidth =
        (ScreenUtil.getLandscapeConversationWidth(fragment.context) * ImConstants.LandscapeConfig.IM_MESSAGE_ITEM_MIN_WIDTH_RATIO).toInt()

    init {
        lineBg = ResourceConstants.getTranslateDivider()
    }

    /**
     * Runs the base lookup first, because ivTranslation, which gets a click listener here, comes
     * from the base class.
     */
    override fun findView(itemView: View) {
        super.findView(itemView)
        if (isLandscape) {
            contentTextView.maxWidth = maxWidth
            tvTranslation.maxWidth = maxWidth
        }
        contentTextView.setOnClickListener {
            onClickMessage()
        }
        ivTranslation.setOnClickListener {
            onClickIvTranslation(it)
        }
    }

    /**
     * Scales from the current pixel size, so repeated calls compound: 14px scaled by 1.2 twice
     * becomes 16.8px and then 20.16px.
     */
    override fun updateTextSize(scale: Float) {
        val textSize = contentTextView.getTextSize()
        val translationTextSize = tvTranslation.getTextSize()
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale)
        tvTranslation.setTextSize(TypedValue.COMPLEX_UNIT_PX, translationTextSize * scale)
    }

    /**
     * Sent messages show message.sensContent with no translation handling, while received messages
     * go through setTrans, which sets contentTextView itself from the original or translated text.
     */
    override fun onBind(message: UiMessage) {
        setChat(message)
        if (message.message.direction == MessageDirection.Send) {
            MoonUtils.identifyFaceExpression(
                fragment.context,
                contentTextView,
                message.message.sensContent,
                0
            )
        } else {
            setTrans(message)

        }
    }


    /**
     * userInfo.gameExtra takes precedence over the message's own extra, and the VIP theme applies
     * only when switchVipChatThemeId is exactly 1 and chatThemeId is non-empty. It tries a cached
     * nine-patch first, then a drawable resource id above 0, then the default bubble for the
     * message direction. Example: theme id set, no cached nine-patch and an identifier of 0 leads
     * to the plain receive or send bubble.
     */
    private fun setChat(message: UiMessage) {
        val msg = message.message
        val ext = when {
            userInfo?.gameExtra == null -> msg.messageExtra
            else -> userInfo!!.gameExtra
        }
        if (ext != null && ext.switchVipChatThemeId == 1) {
            if (!TextUtils.isEmpty(ext.chatThemeId)) {
                val chatId = ext.chatThemeId
                val chat = ResourceManager.getChat(chatId)
                val drawable9 =
                    LruCacheUtil.getInstance().getNinePatchDrawable(chat)
                if (null != drawable9) {
                    rvItemTextBackground.setBackground(drawable9)
                    contentTextView.setTextColor(ResourceUtil.getColor(R.color.content_text_vip))
                    tvTranslation.setTextColor(ResourceUtil.getColor(R.color.content_text_vip))
                    setLineBg(R.color.content_text_vip)
                } else {
                    val chatResId = ResourceManager.getChatIdentifier(chatId)
                    if (chatResId > 0) {
                        rvItemTextBackground.setBackgroundResource(chatResId)
                        contentTextView.setTextColor(ResourceUtil.getColor(R.color.content_text_vip))
                        tvTranslation.setTextColor(ResourceUtil.getColor(R.color.content_text_vip))
                        setLineBg(R.color.content_text_vip)
                    } else {
                        if (msg.direction == MessageDirection.Receive) {
                            rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
                            contentTextView.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                            tvTranslation.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                            setLineBg(R.color.receive_content_text)
                        } else {
                            rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
                            contentTextView.setTextColor(ResourceUtil.getColor(R.color.send_content_text))
                        }
                    }

                }
            } else {
                if (msg.direction == MessageDirection.Receive) {
                    rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
                    contentTextView.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                    tvTranslation.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                    setLineBg(R.color.receive_content_text)
                } else {
                    rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
                    contentTextView.setTextColor(ResourceUtil.getColor(R.color.send_content_text))
                }

            }
        } else {
            if (msg.direction == MessageDirection.Receive) {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
                contentTextView.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                tvTranslation.setTextColor(ResourceUtil.getColor(R.color.receive_content_text))
                setLineBg(R.color.receive_content_text)
            } else {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
                contentTextView.setTextColor(ResourceUtil.getColor(R.color.send_content_text))
            }

        }
    }

    /**
     * With a positive lineBg the colorRes argument is ignored and both dividers get the same
     * drawable.
     */
    private fun setLineBg(colorRes: Int) {
        if (lineBg <= 0) {
            vLine.setBackgroundColor(ResourceUtil.getColor(colorRes))
            vLine2?.setBackgroundColor(ResourceUtil.getColor(colorRes))
        } else {
            vLine.setBackgroundResource(lineBg)
            vLine2?.setBackgroundResource(lineBg)
        }
    }

    /**
     * Translates the message currently bound to this holder, not anything tied to the clicked
     * view.
     */
    private fun onClickIvTranslation(view: View) {
        manualTranslate(itemView, message)
    }

    /**
     * Returns early when cached translated text exists, so the reset block at the end runs only
     * for a null message or for a received message with no translation. The loading indicator is
     * stopped here, which is how the animation started by manualTranslate ends once the reposted
     * message is bound again.
     */
    private fun setTrans(uiMessage: UiMessage?) {
        if (uiMessage == null || uiMessage.message == null) {
            ivTranslation.setVisibility(View.GONE)
        } else if (uiMessage.message.direction == MessageDirection.Receive) {
            ivTranslation.setVisibility(View.VISIBLE)
            val conversation = uiMessage.message.conversation
            val content: TranslationResult.TranslationContent =
                translationViewModel.getTranslationContent(
                    conversation,
                    uiMessage.message.messageUid
                ) ?: TranslationResult.TranslationContent()
            stopIvTranslationLoadingImageView()
            if (!TextUtils.isEmpty(content.content)) {
                updateTranslationUi(content.displayMode, content.content)
                return
            }
            // Shows the original text; the cast depends on this holder only receiving
            // TextMessageContent.
            MoonUtils.identifyFaceExpression(
                fragment.context,
                contentTextView,
                (uiMessage.message.content as TextMessageContent).content,
                0
            )
        }
        ivTranslation.setSelected(false)
        vLine.setVisibility(View.GONE)
        vLine2?.setVisibility(View.GONE)
        tvTranslation.setVisibility(View.GONE)
        tvBgTranslation.setVisibility(View.GONE)
    }

    // displayMode: 0 original only, 1 translation only, 2 original and translation
    private fun updateTranslationUi(displayMode: Int, tranContent: String) {
        // Mode 1 replaces the bubble text with the translation and hides both dividers. Mode 2
        // keeps the original in contentTextView and puts the translation in tvTranslation below
        // it. Any other non-zero value also sets both texts, but only mode 2 makes tvTranslation
        // visible.
        if (displayMode != 0) {
            ivTranslation.setSelected(true)
            val translationOnly = displayMode == 1
            ivTranslation.setVisibility(View.GONE)
            tvTranslation.setVisibility(if (displayMode == 2) View.VISIBLE else View.GONE)
            tvBgTranslation.setVisibility(View.VISIBLE)
            if (translationOnly) {
                MoonUtils.identifyFaceExpression(
                    fragment.context,
                    contentTextView,
                    tranContent,
                    0
                )
                vLine.setVisibility(View.GONE)
                vLine2?.setVisibility(View.GONE)
            } else {
                MoonUtils.identifyFaceExpression(
                    fragment.context,
                    contentTextView,
                    (message.message.content as TextMessageContent).content,
                    0
                )
                MoonUtils.identifyFaceExpression(
                    fragment.context,
                    tvTranslation,
                    tranContent,
                    0
                )
                // Called after both texts are set, because it measures the current text of both
                // views.
                showMaxLengthLine()
            }
        } else {
            // Mode 0 restores the original text and the translate icon and hides every translation
            // view; hideTranslation uses this path with an empty string.
            MoonUtils.identifyFaceExpression(
                fragment.context,
                contentTextView,
                (message.message.content as TextMessageContent).content,
                0
            )
            ivTranslation.setSelected(false)
            ivTranslation.setVisibility(View.VISIBLE)
            vLine.setVisibility(View.GONE)
            vLine2?.setVisibility(View.GONE)
            tvTranslation.setVisibility(View.GONE)
            tvBgTranslation.setVisibility(View.GONE)
        }
    }

    /**
     * Compares single-line pixel widths measured by each view's Paint, not wrapped layout widths.
     * Example: a translation of 180px against an original of 120px shows vLine2, while vLine
     * becomes INVISIBLE so it still keeps its space; at equal widths vLine is shown.
     */
    private fun showMaxLengthLine() {
        if (tvTranslation.getPaint()
                .measureText(tvTranslation.getText().toString()) > contentTextView.getPaint()
                .measureText(contentTextView.getText().toString())
        ) {
            vLine.setVisibility(View.INVISIBLE)
            vLine2?.setVisibility(View.VISIBLE)
        } else {
            vLine.setVisibility(View.VISIBLE)
            vLine2?.setVisibility(View.GONE)
        }
    }

    /**
     * 点击复制
     */
    @MessageContextMenuItem(
        tag = "clip",
        title = "复制",
        priority = 11,
        confirm = false
    )
    /**
     * Copies the raw TextMessageContent text, not sensContent or any translation, then reports a
     * copy event. Any failure, including a failed cast, is caught and printed, so the menu action
     * does not throw.
     */
    fun clip(view: View?, message: UiMessage) {
        try {
            val textMessageContent = message.message.content as TextMessageContent
            ClipboardUtils.copyToClipboard(
                itemView.context,
                "messageContent",
                textMessageContent.content
            )

            dataReportViewModel.reportMesManage(
                message.message.messageUid.toString(),
                "copy"
            )

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    @MessageContextMenuItem(
        tag = "Translate",
        title = "翻译",
        priority = 13,
        confirm = false
    )
    /**
     * Same path as tapping the translation icon.
     */
    fun translation(itemView: View, message: UiMessage) {
        manualTranslate(itemView, message)
    }

    /**
     * Both report events are sent before any check, so they are recorded even when the device is
     * offline. With cached translated text, no network call is made: status 2, the same value as
     * the both-texts display mode, is stored and the message is reposted so the row rebinds.
     */
    private fun manualTranslate(itemView: View, uiMessage: UiMessage) {
        dataReportViewModel.reportMesManage(
            uiMessage.message.messageUid.toString(),
            "translation"
        )
        dataReportViewModel.reportTranslation(
            listOf(uiMessage.message.messageUid.toString()),
            UserSettingManager.getInstance().isAutoTranslation
        )
        val conversation = uiMessage.message.conversation
        val content: TranslationResult.TranslationContent? =
            translationViewModel.getTranslationContent(
                conversation,
                uiMessage.message.messageUid
            )
        if (!TextUtils.isEmpty(
                (content
                    ?: TranslationResult.TranslationContent()).content
            )
        ) {
            translationViewModel.updateTranslationStatus(
                conversation,
                uiMessage.message.messageUid,
                2
            )
            conversationViewModel.postMessageUpdate(uiMessage)
        } else {
            // The offline check returns before the loading animation starts, so nothing is left
            // spinning when no request is made.
            if (!NetWorkUtil.isConnected(fragment.context)) {
                UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_network_not_reachable_tooltip), 0)
                return
            }
            // The loading indicator stays visible until the message is reposted from the callback
            // and setTrans stops it during the new bind.
            ivTranslationLoading()
            translationViewModel.manualTranslate(
                conversation, listOf(uiMessage.message)
            ) {
                conversationViewModel.postMessageUpdate(uiMessage)
            }
        }

    }


    @MessageContextMenuItem(
        tag = "hide translation",
        title = "收起翻译",
        priority = 13,
        confirm = false
    )
    /**
     * Accepts a null message; reporting and the status update to 0 are then skipped, but the row
     * still collapses at once through updateTranslationUi(0, "") without waiting for a rebind.
     */
    fun hideTranslation(itemView: View?, uiMessage: UiMessage?) {
        if (uiMessage != null) {
            dataReportViewModel.reportToOriginal(
                uiMessage.message.messageUid.toString(),
                UserSettingManager.getInstance().isAutoTranslation
            )
            dataReportViewModel.reportMesManage(
                uiMessage.message.messageUid.toString(),
                "collapsetranslation"
            )
            val conversation: Conversation = uiMessage.message.conversation
            translationViewModel.updateTranslationStatus(
                conversation,
                uiMessage.message.messageUid,
                0
            )
        }
        updateTranslationUi(0, "")
    }


    /**
     * For a received message, Translate and hide translation get opposite answers: with a cached
     * translation whose isAutoOrManual is true, Translate returns true and hide translation
     * returns false; otherwise the reverse. A sent message whose sender equals the current user id
     * returns true for all three tags. Other tags go to the base class.
     */
    override fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean {
        val message: Message = uiMessage.message
        val conversation: Conversation = message.conversation
        val translation: TranslationResult.TranslationContent? =
            translationViewModel.getTranslationContent(conversation, message.messageUid)
        // The original-language comments in this method name the tag each branch handles.
        return if ("Translate" == tag) { //翻译
            when {
                message.direction == MessageDirection.Send && TextUtils.equals(
                    message.sender, FrequentlyUsedDataProvider.getUserId()
                ) -> {
                    true
                }
                translation == null || !translation.isAutoOrManual -> {
                    false
                }
                else -> {
                    true
                }
            }
        } else if ("hide translation" == tag) { // 收起翻译
            when {
                message.direction == MessageDirection.Send && TextUtils.equals(
                    message.sender, FrequentlyUsedDataProvider.getUserId()
                ) -> {
                    true
                }
                translation != null && translation.isAutoOrManual -> {
                    false
                }
                else -> {
                    true
                }
            }
        } else if ("Report" == tag) {
            // 仅自己
            when {
                message.direction == MessageDirection.Send && TextUtils.equals(
                    message.sender, FrequentlyUsedDataProvider.getUserId()
                ) -> {
                    true
                }
                else -> {
                    false
                }
            }
        } else {
            super.contextMenuItemFilter(uiMessage, tag)
        }
    }

    /**
     * Titles come from string resources keyed by tag, so the text comes from the app's resources
     * for each tag; unknown tags fall back to the base class.
     */
    override fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            "clip" -> UIUtils.getString(R.string.sdk_im_message_opeation_copy_linkbutton)
            "Translate" -> UIUtils.getString(R.string.sdk_im_message_operation_translate_linkbutton)
            "hide translation" -> UIUtils.getString(R.string.sdk_im_message_operation_hide_translate_linkbutton)
            "Report" -> UIUtils.getString(R.string.sdk_im_message_opration_report_linkbutton)
            else -> super.contextMenuItemTitle(uiMessage, tag)
        }
    }

    /**
     * Only Report has its own confirmation text here; every other tag uses the base confirmation
     * title.
     */
    override fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            "Report" -> {
                UIUtils.getString(R.string.sdk_im_message_opration_report_confirm_tooltip)
            }
            else -> {
                super.contextMenuItemConfirmTitle(uiMessage, tag)
            }
        }
    }


    /**
     * Also shows vLine while a request is pending. The animation starts only when the view's
     * background is an AnimationDrawable; any other background is just shown without animating.
     */
    private fun ivTranslationLoading() {
        vLine.setVisibility(View.VISIBLE)
        ivTranslationLoading.setVisibility(View.VISIBLE)
        if (ivTranslationLoading.getBackground() is AnimationDrawable) {
            val animationDrawable = ivTranslationLoading.getBackground() as AnimationDrawable
            animationDrawable.start()
        }
    }

    /**
     * Stops a GIF or frame animation set as the image drawable and swallows any exception, so the
     * view is always hidden afterwards; setTrans calls this on every bind of a received message.
     */
    private fun stopIvTranslationLoadingImageView() {
        try {
            val drawable: Drawable? = ivTranslationLoading.getDrawable()
            if (drawable is GifDrawable) {
                drawable.stop()
            } else if (drawable is AnimationDrawable) {
                drawable.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ivTranslationLoading.setVisibility(View.GONE)
    }
}
