package com.weltazo.chat.data

import java.util.Comparator

class ThenByNameComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        // Names only break ties left by the wrapped comparator.
        if (primary != 0) return primary
        // Lowercased so case does not affect order: "alice" sorts before "Bob".
        val aName = (a as ChatFriend).name.lowercase()
        val bName = (b as ChatFriend).name.lowercase()
        return compareValues(aName, bName)
    }
}
