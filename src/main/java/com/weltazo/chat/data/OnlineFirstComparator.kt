package com.weltazo.chat.data

import java.util.Comparator

/** Online friends first. */
class OnlineFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aOnline = (a as ChatFriend).online
        val bOnline = (b as ChatFriend).online
        // b is compared before a, which reverses Boolean order so online (true) sorts first.
        return compareValues(bOnline, aOnline)
    }
}
