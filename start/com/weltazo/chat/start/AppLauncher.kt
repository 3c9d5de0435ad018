package com.weltazo.chat.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: runs the app under Robolectric, then the steps of the file named by
 * -Dsteps (one a line: type <field label> <text>, tap <text>, wait <seconds>, back,
 * screenshot <png path>), printing the texts on screen after each. Without steps it prints the
 * first screen. A field label of several words is quoted: type "Email or admin" anna@example.org
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val screen = AppScreen.launch()
        println("== start\n" + screen.texts().joinToString(" | "))
        val steps = System.getProperty("steps").orEmpty().takeIf { it.isNotBlank() } ?: return
        File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (command) {
                "type" -> {
                    val label = if (rest.startsWith("\"")) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                    val text = if (rest.startsWith("\"")) rest.drop(1).substringAfter('"').trim() else rest.substringAfter(' ', "")
                    screen.type(label, text)
                }
                "tap" -> screen.tap(rest)
                "wait" -> screen.wait(rest.toDouble())
                "back" -> screen.back()
                "screenshot" -> screen.screenshot(rest)
                else -> error("Unknown step: $line")
            }
            println("== $line\n" + screen.texts().joinToString(" | "))
        }
    }
}
