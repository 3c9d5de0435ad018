/*
 * Orders friends so online ones come first; the arguments are swapped because false sorts before
 * true.
 */
package com.weltazo.chat.data

import java.util.Comparator

/** Online friends first. */
class OnlineFirstComparator : Comparator<ChatFriend> {
    override fun compare(a: ChatFriend, b: ChatFriend): Int {
        return compareValues(b.online, a.online)
    }
}
