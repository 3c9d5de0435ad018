/*
 * Immutable record of a conference's URL, session cookie, title and call mode.
 */
package com.weltazo.chat.data

data class ActiveConference(
    val url: String,
    val sessionCookie: String,
    val title: String,
    val callMode: String
)
