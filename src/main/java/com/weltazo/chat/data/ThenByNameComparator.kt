/*
 * Wraps another friend ordering and breaks its ties by case-insensitive name, so friends it ranks
 * equal sort alphabetically.
 */
package com.weltazo.chat.data

import java.util.Comparator

class ThenByNameComparator(private val comparator: Comparator<ChatFriend>) : Comparator<ChatFriend> {
    override fun compare(a: ChatFriend, b: ChatFriend): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
