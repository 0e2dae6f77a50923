/*
 * Wraps a version-check reply whose fields are all nullable strings and turns them into decoded
 * text or flags; the update decision goes to VersionChecker with the raw newVersionInfo.
 */
package com.cyvovo.neweastarjet.network.model

import android.content.Context
import com.cyvovo.neweastarjet.extensions.isYes
import com.cyvovo.neweastarjet.util.VersionChecker
import java.net.URLDecoder

data class VersionCheckResponse(
    private val message: String?,
    private val newVersionInfo: String?,
    private val result: String?,
    private val isFinish: String?,
    private val device: String?,
    private val isUpdate: String?
) : BaseResponse() {

    fun isUpdateNeed(context: Context): Boolean {
        return VersionChecker(context).needsUpdate(newVersionInfo)
    }

    fun message(): String? {
        return try {
            // A null message or a malformed percent escape throws here, so either case yields
            // null.
            URLDecoder.decode(message, "UTF-8")
        } catch (ignore: Exception) {
            null
        }
    }

    fun isFinish(): Boolean {
        // A missing flag counts as false.
        return isFinish?.let { it.isYes() } ?: false
    }

    fun isUpdate(): Boolean {
        return isUpdate?.let { it.isYes() } ?: false
    }

}
