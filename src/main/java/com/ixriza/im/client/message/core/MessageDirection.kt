/*
 * Records whether the user sent a message, and whether it is sent, unread or played.
 */
package com.ixriza.im.client.message.core

enum class MessageDirection { Send, Receive }

enum class MessageStatus { Sent, Unread, Played }
