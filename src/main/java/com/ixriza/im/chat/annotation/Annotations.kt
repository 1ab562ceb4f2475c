package com.ixriza.im.chat.annotation

import kotlin.reflect.KClass

/** The message view holder offers the menu of its MessageContextMenuItem methods on a long press. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnableContextMenu

/** The message contents a message view holder shows. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MessageContentType(vararg val value: KClass<*>)

/** A menu item of a message view holder: the method is called with the item view and the message. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MessageContextMenuItem(val tag: String, val title: String, val priority: Int, val confirm: Boolean)
