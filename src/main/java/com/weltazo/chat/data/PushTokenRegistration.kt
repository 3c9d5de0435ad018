/*
 * Registers a push token with the current server as an extension on WeltazoRepository and reports
 * the outcome as a Result instead of throwing.
 */
package com.weltazo.chat.data

import okhttp3.FormBody
import okhttp3.Request

suspend fun WeltazoRepository.registerPushTokenRequest(token: String): Result<Unit> {
    return try {
        val cleanToken = token.trim()
        // A blank or whitespace-only token fails with IllegalArgumentException before any network
        // call, and the catch below turns that into a failure Result.
        require(cleanToken.isNotBlank()) { "Missing push token." }
        val request = Request.Builder()
            .url(buildUrl(currentServerUrl(), "/api/mobile/push/register"))
            .post(
                FormBody.Builder()
                    .add("token", cleanToken)
                    .add("platform", "android")
                    .add("device_label", deviceLabel())
                    .add("app_version", "1.48")
                    .build()
            )
            .build()
        executeAuthorizedRequest(request).use { response -> response.body?.close() }
        // The registered flag is set only after the server call returns without throwing.
        markPushTokenRegistered(cleanToken)
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
