/*
 * Groups the translation state of one message; a new TranslationContent has empty content,
 * displayMode 0 and the flag false.
 */
package com.ixriza.im.chat.net.api.result

class TranslationResult {
    /** A message's translation and how it is shown: 0 the original, 1 the translation, 2 both. */
    class TranslationContent {
        var content = ""
        var displayMode = 0
        /** The translation is shown, asked for by the user or by automatic translation. */
        var isAutoOrManual = false
    }
}
