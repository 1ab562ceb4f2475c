package com.ixriza.im.chat.ui.group

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

/** The profile header's animator: avatars scale in as members join and out as they leave. */
class ShakeAndScaleAnimator : ScaleInAnimator()
