/*
 * Builds the chat view model for whatever class is requested, giving it a repository and the
 * application context rather than the context passed in.
 */
package com.weltazo.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.weltazo.chat.data.WeltazoRepository

class ChatViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(
        WeltazoRepository(context.applicationContext),
        context.applicationContext
    ) as T
}
