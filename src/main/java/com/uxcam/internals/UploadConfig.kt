package com.uxcam.internals

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The uploader's setting: the upload server's base URL, set by the app, and the ids of the sessions
 * waiting for upload. [instance] holds the current value.
 */
data class UploadConfig(
    val baseUrl: String = "",
    val items: List<String> = emptyList()
) {
    companion object {
        @JvmField
        val instance = MutableStateFlow(UploadConfig())
    }
}
