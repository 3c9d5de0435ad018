/*
 * Decides whether a conference can start with the runtime permissions its call mode needs, and
 * writes the outcome into shared Compose state. When nothing is required or everything is already
 * granted, permissions are marked ready at once. Otherwise they are marked not ready and a request
 * is launched for only the missing ones.
 */
package com.weltazo.chat

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.weltazo.chat.data.ActiveConference

internal fun checkConferencePermissions(
    conference: ActiveConference,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsReady: MutableState<Boolean>,
    permissionError: MutableState<String?>,
    conferenceError: MutableState<String?>,
    context: Context
) {
    val requiredPermissions = requiredConferencePermissions(conference.callMode)
    // An empty list skips both the grant check and the permission request.
    if (requiredPermissions.isEmpty()) {
        permissionsReady.value = true
        permissionError.value = null
        conferenceError.value = null
        return
    }

    // Example: if camera and microphone are required and only microphone is granted, only camera
    // is requested.
    val missingPermissions = requiredPermissions.filter { permission ->
        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    }
    if (missingPermissions.isEmpty()) {
        permissionsReady.value = true
        permissionError.value = null
        conferenceError.value = null
    } else {
        permissionsReady.value = false
        // Both errors are cleared before launching, so stale messages don't show while the request
        // is pending.
        permissionError.value = null
        conferenceError.value = null
        permissionLauncher.launch(missingPermissions.toTypedArray())
    }
}
