package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.im.chat.ui.IMBaseFragment

/** A message with a file (audio): fetched before it plays. */
open class MediaMessageContentViewHolder(fragment: IMBaseFragment, adapter: RecyclerView.Adapter<*>, itemView: View) :
    NormalMessageContentViewHolder(fragment, adapter, itemView)
