/*
 * Binds a sound message into a chat bubble whose width grows with the clip's duration, whose
 * background comes from an optional VIP chat theme, and whose icon shows a play animation, a
 * static icon or a download spinner. onBind first calls setChat, which sets the bubble background
 * and returns the VIP flag. It then sizes the bubble, colours the duration text, shows the
 * download state and finally calls audioAnimation, which uses that flag and the message's playing
 * and downloading state. A tap on the bubble goes through onClick to the view model's
 * clickPlayAudio. The bubble's width bounds are computed once per holder and cached.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.cache.LruCacheUtil
import com.ixriza.im.chat.constants.ImConstants
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.utils.ScreenUtil
import com.ixriza.im.client.message.GameExtra
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.message.core.MessageStatus
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.util.FindViewLazy
import com.ixriza.im.util.UIUtils

import kotlin.math.roundToInt

/**
 * Audio message
 */
@EnableContextMenu
@MessageContentType(SoundMessageContent::class)
class AudioMessageContentViewHolder(fragment: IMBaseFragment, adapter: RecyclerView.Adapter<*>, itemView: View) :
    MediaMessageContentViewHolder(fragment, adapter, itemView) {
    private val progressDown: ProgressBar by FindViewLazy(this, R.id.progressDown)
    private val ivAudio: ImageView by FindViewLazy(this, R.id.iv_audio)
    private val ivAudioAnimation: ImageView by FindViewLazy(this, R.id.audioImageView)
    private val durationTextView: TextView by FindViewLazy(this, R.id.durationTextView)
    private val rvItemTextBackground: RelativeLayout by FindViewLazy(this, R.id.rv_item_text_backgroud)
    private val playStatusIndicator: View by FindViewLazy(this, R.id.playStatusIndicator)

    /**
     * Orientation and landscape width are read once at construction, so a holder keeps the values
     * from when it was created.
     */
    private val isLandscape: Boolean = ScreenUtil.isLandscape(fragment.context)
    private val conversationWidth: Int = ScreenUtil.getLandscapeConversationWidth(fragment.context)

    /**
     * Zero means the value has not been computed yet; getAudioMaxWidth fills it on first use.
     */
    private var minWidth: Int = 0

    /**
     * Like minWidth, computed per holder on first use, with that holder's orientation.
     */
    private var maxWidth: Float = 0f

    /**
     * The listener sits on the bubble background rather than the whole item, so only taps on the
     * bubble start playback.
     */
    override fun findView(itemView: View) {
        super.findView(itemView)
        rvItemTextBackground.setOnClickListener {
            onClick(it)
        }

    }

    /**
     * Returns the bubble width in pixels for a duration in seconds, not a maximum; the min and max
     * bounds come from screen ratios in landscape and fixed sizes otherwise.
     */
    private fun getAudioMaxWidth(duration: Int): Int {
        // Zero doubles as the not-computed marker, so a computed width of 0 would be worked out
        // again on every call.
        if (minWidth == 0) {
            minWidth = if (isLandscape) {
                (conversationWidth * ImConstants.LandscapeConfig.IM_MESSAGE_AUDIO_ITEM_MIN_WIDTH_RATIO).roundToInt()
            } else {
                UIUtils.dip2Px(70)
            }
        }
        if (maxWidth == 0f) {
            maxWidth = if (isLandscape) {
                (conversationWidth * ImConstants.LandscapeConfig.IM_MESSAGE_AUDIO_ITEM_MAX_WIDTH_RATIO)
            } else {
                ResourceUtil.getDimen(R.dimen.message_text_max_width).toFloat()
            }
        }
        // Width grows linearly from minWidth at 0 s to maxWidth at 60 s. For example, with
        // minWidth 200 px and maxWidth 600 px, a 30 s clip gives 200 + 30 * 400 / 60 = 400 px.
        // Nothing clamps the result, so 90 s gives 800 px.
        return (minWidth + duration * (maxWidth - minWidth) / 60f).roundToInt()
    }

    override fun onBind(message: UiMessage) {
        super.onBind(message)
        // setChat must run first because it sets the bubble background and returns the VIP flag
        // that the text colour and the icon resources below depend on.
        val isVip: Boolean = setChat(message)
        val content = message.message.content as SoundMessageContent
        // The duration is shown as seconds followed by two apostrophes, so a duration of 12
        // displays as 12''.
        durationTextView.text = "${content.duration}''"
        // The same params object is adjusted here and again in the downloading branch, then
        // assigned back below so the view is laid out once with the final width.
        val params: ViewGroup.LayoutParams = rvItemTextBackground.layoutParams
        params.width = getAudioMaxWidth(content.duration)
        if (isVip) {
            durationTextView.setTextColor(fragment.resources.getColor(R.color.content_text_vip))
        } else {
            durationTextView.setTextColor(fragment.resources.getColor(R.color.audio_play_time_text_color))
        }
        // Only received messages touch the unplayed indicator; for sent messages its visibility is
        // left as it was.
        if (message.message.direction == MessageDirection.Receive) {
            if (message.message.status != MessageStatus.Played) {
                playStatusIndicator.visibility = View.VISIBLE
            } else {
                playStatusIndicator.visibility = View.GONE
            }
        }
        if (message.isDownloading) {
            // The bubble widens by the difference between the spinner and icon widths, so a 40 px
            // spinner replacing a 24 px icon adds 16 px.
            params.width += progressDown.layoutParams.width - ivAudio.layoutParams.width
            progressDown.visibility = View.VISIBLE
            ivAudio.visibility = View.GONE
            ivAudioAnimation.visibility = View.GONE
        } else {
            progressDown.visibility = View.GONE
        }
        rvItemTextBackground.layoutParams = params
        // audioAnimation sets icon visibility again; in the downloading case it keeps both icons
        // hidden, which matches the choice made above.
        audioAnimation(isVip)
        setTrans(message)
    }

    /**
     * The new size is the current size times scale, so repeated calls compound: two calls with 1.2
     * give 1.44 times the original size.
     */
    override fun updateTextSize(scale: Float) {
        durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextView.textSize * scale)
    }

    /**
     * @param message message
     * @return is vip
     */
    private fun setChat(message: UiMessage): Boolean {
        // The theme settings come from userInfo's gameExtra when present, otherwise from the
        // message's own extra. A theme is applied and true returned only if the VIP switch is 1,
        // the theme id is non-empty and either a cached nine-patch or a resource id above zero is
        // found. Every other path sets the plain bubble for the direction and returns false.
        val msg: Message = message.message
        val gameExtra: GameExtra? = if (userInfo != null) {
            if (userInfo!!.gameExtra != null) {
                userInfo!!.gameExtra
            } else {
                msg.messageExtra
            }
        } else msg.messageExtra
        var isVip: Boolean = false
        if (gameExtra != null && gameExtra.switchVipChatThemeId == 1) {
            if (!TextUtils.isEmpty(gameExtra.chatThemeId)) {
                val chatThemeId: String = gameExtra.chatThemeId
                val ninePatchDrawableName: String = ResourceManager.getChat(chatThemeId)
                val ninePatchDrawable: NinePatchDrawable? =
                    LruCacheUtil.getInstance().getNinePatchDrawable(ninePatchDrawableName)
                // A cached nine-patch takes precedence; the resource-identifier lookup is only a
                // fallback.
                if (ninePatchDrawable != null) {
                    rvItemTextBackground.background = ninePatchDrawable
                } else {
                    val chatThemeIdResId: Int = ResourceManager.getChatIdentifier(chatThemeId)
                    if (chatThemeIdResId > 0) {
                        rvItemTextBackground.setBackgroundResource(chatThemeIdResId)
                    } else {
                        if (msg.direction == MessageDirection.Receive) {
                            rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleRcv)
                        } else {
                            rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleSend)
                        }
                        // If the theme id names no resource, the plain bubble is used and the
                        // method returns false without reaching the VIP assignment.
                        return isVip
                    }
                }
                isVip = true
            } else {
                if (msg.direction == MessageDirection.Receive) {
                    rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleRcv)
                } else {
                    rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleSend)
                }
            }
        } else {
            if (msg.direction == MessageDirection.Receive) {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleRcv)
            } else {
                rvItemTextBackground.setBackgroundResource(ResourceConstants.bubbleSend)
            }
        }
        return isVip
    }

    private fun audioAnimation(isVip: Boolean) {
        val background: Drawable?
        if (message.isPlaying) {
            ivAudio.visibility = View.GONE
            ivAudioAnimation.visibility = View.VISIBLE
            background = ivAudioAnimation.background
            // The nullable cast lets a null background skip start(). A background that is not an
            // AnimationDrawable would throw here.
            (background as AnimationDrawable?)?.start()
            ivAudioAnimation.visibility = View.VISIBLE
            IMLogUtil.e("OneMTIM", "isDownloading=${message.isDownloading}")
        } else {
            try {
                // The animation is stopped only if its view is visible. A null or non-animation
                // background throws on the cast; the exception is caught so the icon setup below
                // still runs.
                if (ivAudioAnimation.visibility == View.VISIBLE) {
                    background = ivAudioAnimation.background as AnimationDrawable
                    if (background.isRunning) {
                        background.stop()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Direction and the VIP flag together pick one of four static icon resources.
            if (message.message.direction == MessageDirection.Receive) {
                if (isVip) {
                    ivAudio.setBackgroundResource(ResourceConstants.audioRightVip)
                } else {
                    ivAudio.setBackgroundResource(ResourceConstants.audioRight)
                }
            } else {
                if (isVip) {
                    ivAudio.setBackgroundResource(ResourceConstants.audioLeftVip)
                } else {
                    ivAudio.setBackgroundResource(ResourceConstants.audioLeft)
                }
            }
            // While downloading, both icons stay hidden because onBind shows the spinner in their
            // place.
            if (message.isDownloading) {
                ivAudioAnimation.visibility = View.GONE
                ivAudio.visibility = View.GONE
            } else {
                ivAudio.visibility = View.VISIBLE
                ivAudioAnimation.visibility = View.GONE
            }
        }
    }

    private fun onClick(view: View) {
        // onClickMessage runs before the view model is asked to play the bound message.
        onClickMessage()
        conversationViewModel.clickPlayAudio(message)
    }

    override fun onViewRecycled() {
    }

    private fun setTrans(uiMessage: UiMessage) {
        // The translation icon is hidden for every audio message.
        ivTranslation.visibility = View.GONE
    }

    override fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean {
        val msg: Message = uiMessage.message
        // For the Report tag the result is true only for sent messages whose sender equals the
        // current user id; every other tag is left to the superclass.
        if ("Report" == tag) {
            return msg.direction == MessageDirection.Send && TextUtils.equals(
                msg.sender, FrequentlyUsedDataProvider.getUserId()
            )
        }
        return super.contextMenuItemFilter(uiMessage, tag)
    }

    override fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String {
        if ("Report" == tag) {
            // The Report entry gets its title from a string resource; other tags use the
            // superclass title.
            return UIUtils.getString(R.string.sdk_im_message_opration_report_linkbutton)
        }
        return super.contextMenuItemTitle(uiMessage, tag)
    }
}
