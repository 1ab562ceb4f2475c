/*
 * Carries the answer of a photo upload, which holds only the resulting URL.
 */
package com.ixriza.im.chat.net.api.result

class UploadPhotoResult(val url: String)
