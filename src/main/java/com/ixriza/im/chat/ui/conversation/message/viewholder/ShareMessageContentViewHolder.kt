/*
 * Renders a share message as a chat bubble whose text is the displayContent of a RichMessage
 * parsed from JSON. onBind first picks the bubble background in setChat, hides the translation UI
 * in setTrans, then chooses the JSON source. It uses the message's parseShowContent when a game
 * extra exists and that text is non-empty. Otherwise it reads the ShareParseLruCache entry and
 * writes it back into the message, or asks CallGameProxy to parse the content when the cache is
 * empty. Tapping the text runs onClickMessage and then forwards the raw content to CallGameProxy,
 * while the context-menu overrides decide which Report, Translate and clip entries appear.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.cache.LruCacheUtil
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.RichMessage
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.client.message.ShareMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.util.FindViewLazy
import com.ixriza.im.util.UIUtils
import com.ixriza.sdk.core.util.GsonUtil

@EnableContextMenu
@MessageContentType(ShareMessageContent::class)
class ShareMessageContentViewHolder(fragment: IMBaseFragment, adapter: RecyclerView.Adapter<*>, itemView: View) :
    NormalMessageContentViewHolder(fragment, adapter, itemView) {
    private val rvItemTextBackground: RelativeLayout by  FindViewLazy(this,R.id.rv_item_text_backgroud)
    private val contentTextView: TextView by  FindViewLazy(this,R.id.contentTextView)
    private val vLine: View by  FindViewLazy(this,R.id.v_line)
    private val tvTranslation: TextView by  FindViewLazy(this,R.id.tv_translation)
    private val ivTranslationLoading: ImageView by  FindViewLazy(this,R.id.iv_translation_loading)
    /**
     * The listener is attached once when views are found, not on each bind; onClick reads whatever
     * message the holder holds at tap time.
     */
    override fun findView(itemView: View) {
        super.findView(itemView)
        contentTextView.setOnClickListener { onClick() }
    }

    /**
     * Scales the current pixel size, so repeated calls compound: a 20px text scaled by 1.2 twice
     * ends at 28.8px.
     */
    override fun updateTextSize(scale:Float){
        val normalTextSize=contentTextView.textSize
        val translateTextSize=tvTranslation.textSize
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize*scale)
        tvTranslation.setTextSize(TypedValue.COMPLEX_UNIT_PX, translateTextSize*scale)
    }


    /**
     * A null Gson result becomes an empty RichMessage, so callers never get null; its null
     * displayContent is later rendered as "".
     */
    private fun parseFromJson(json: String): RichMessage {
        return GsonUtil.fromJsonStr(json, RichMessage::class.java) ?: RichMessage()
    }

    override fun onBind(message: UiMessage) {
        setChat(message)
        setTrans(message)
        //把userInfo里面的chatId  显示聊天框样式
        val gameExtra = if (userInfo?.gameExtra == null) {
            message.message.messageExtra
        } else {
            userInfo?.gameExtra
        }
        // Either a missing game extra or empty parseShowContent sends the bind to the cache lookup
        // keyed by conversation target, messageId and messageUid.
        if (gameExtra == null || TextUtils.isEmpty(message.message.parseShowContent)) {//兜底逻辑，防止不出现上面已有的逻辑
            val content = ShareParseLruCache.getInstance()
                .getShareParseContent(
                    message.message.conversation.target,
                    message.message.messageId,
                    message.message.messageUid
                )
            // With no cached result, parsing is requested from CallGameProxy and the text is
            // cleared, so a reused row does not show the previous message's content.
            if (TextUtils.isEmpty(content)) {
                // The cast relies on this holder being bound only to ShareMessageContent, as the
                // annotation declares; onBind has no catch around it.
                val messageContent = message.message.content as ShareMessageContent
                val jsonStr = messageContent.content
                CallGameProxy.getInstance().parseMsgContent(message.message, jsonStr)
                contentTextView.text = ""
            } else {
                // Storing the cached JSON on the message lets a later bind take the direct branch,
                // provided a game extra is present.
                message.message.parseShowContent = content
                val richMessage: RichMessage = parseFromJson(content ?: "")
                // API 24 and above use the compact HTML mode; older versions fall back to the
                // deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentTextView.text = Html.fromHtml(
                        richMessage.displayContent ?: "",
                        Html.FROM_HTML_MODE_COMPACT
                    )
                } else {
                    @Suppress("DEPRECATION")
                    contentTextView.text = Html.fromHtml(richMessage.displayContent ?: "")
                }
            }
        } else {
            val richMessage: RichMessage = parseFromJson(message.message.parseShowContent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentTextView.text = Html.fromHtml(
                    richMessage.displayContent ?: "",
                    Html.FROM_HTML_MODE_COMPACT
                )
            } else {
                @Suppress("DEPRECATION")
                contentTextView.text = Html.fromHtml(richMessage.displayContent ?: "")
            }
        }
    }

    private fun setChat(message: UiMessage) {
        val msg = message.message
        //把userInfo里面的chatId  显示聊天框样式
        val gameExtra = if (userInfo?.gameExtra == null) {
            msg.messageExtra
        } else {
            userInfo?.gameExtra
        }
        // A themed bubble needs the switch equal to 1 and a non-empty chatThemeId. It tries a
        // cached nine-patch from the theme file first, then a drawable resource id, then the
        // default bubble by direction.
        if (gameExtra != null && gameExtra.switchVipChatThemeId == 1) {//开关打开的情况
            if (!TextUtils.isEmpty(gameExtra.chatThemeId)) {//chatThemeId不为空才设置，不然设置空会显示到原有的样式
                //设置背景
                val chatKey: String? = gameExtra.chatThemeId
                val file = ResourceManager.getChat(chatKey)
                val ninePatchDrawable = LruCacheUtil.getInstance()
                    .getNinePatchDrawable(file)
                if (ninePatchDrawable != null) {
                    rvItemTextBackground.background = ninePatchDrawable
                } else {
                    val drawbleRes = ResourceManager.getChatIdentifier(chatKey)
                    // Only a positive id is used; zero or below falls through to the default
                    // bubble.
                    if (drawbleRes > 0) {
                        rvItemTextBackground.setBackgroundResource(drawbleRes)
                    } else if (msg.direction == MessageDirection.Receive) {
                        rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
                    } else {
                        rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
                    }
                }
            } else if (msg.direction == MessageDirection.Receive) {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
            } else {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
            }
        } else {
            if (msg.direction == MessageDirection.Receive) {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleRcv())
            } else {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.getBubbleSend())
            }
        }
    }

    private fun onClick() {
        // onClickMessage runs before the cast, so it still happens if forwarding fails; such
        // failures are only printed.
        onClickMessage()
        try {
            val content = message.message.content as ShareMessageContent
            val jsonStr = content.content
            CallGameProxy.getInstance().selectMessageItem(jsonStr, message.message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This holder shows no translation: the translation icon and loading indicator are hidden on
     * every bind.
     */
    private fun setTrans(message: UiMessage) {
        ivTranslation.visibility = View.GONE
        stopIvTranslationLoadingImageView()
    }

    override fun contextMenuItemFilter(uiMessage: UiMessage, tag: String):Boolean {
        val message = uiMessage.message
        var isShow = true
        // Translate, hide translation and clip always show; Report shows only for sent messages
        // whose sender is the current user; other tags defer to the parent filter.
        if ("Translate" == tag || "hide translation" == tag) {
            isShow = true
        } else if (TextUtils.equals("Report", tag)) {
            isShow = message.direction == MessageDirection.Send
                    && TextUtils.equals(message.sender, FrequentlyUsedDataProvider.getUserId())
        } else if (TextUtils.equals("clip", tag)) {
            isShow = true
        } else {
            isShow = super.contextMenuItemFilter(uiMessage, tag) && isShow
        }
        return isShow
    }

    override fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String {
        // Report gets its own title and confirm text from string resources, and other tags use the
        // parent's text.
        return if (TextUtils.equals("Report", tag)) {
            UIUtils.getString(R.string.sdk_im_message_opration_report_linkbutton)
        } else {
            super.contextMenuItemTitle(uiMessage, tag)
        }
    }

    override fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String {
        return if (TextUtils.equals("Report", tag)) {
            UIUtils.getString(R.string.sdk_im_message_opration_report_confirm_tooltip)
        } else {
            super.contextMenuItemConfirmTitle(uiMessage, tag)
        }
    }

    /**
     * Stops a Glide GifDrawable or a frame AnimationDrawable before hiding; other drawables are
     * only hidden, and the view is hidden even if stopping throws.
     */
    private fun stopIvTranslationLoadingImageView(){
        try{
            val drawable = ivTranslationLoading.drawable
            if (drawable is GifDrawable) {
                drawable.stop()
            } else if (drawable is AnimationDrawable) {
                drawable.stop()
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        ivTranslationLoading.visibility=View.GONE
    }
}
