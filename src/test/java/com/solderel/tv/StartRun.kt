package com.solderel.tv

import android.view.KeyEvent
import com.google.firebase.messaging.RemoteMessage
import com.solderel.tv.StandIns.press
import com.solderel.tv.StandIns.screenshot
import com.solderel.tv.StandIns.settle
import com.solderel.tv.StandIns.texts
import com.solderel.tv.StandIns.type
import com.solderel.tv.data.storage.AppPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): MainActivity with the stand-ins running, fed the inputs of
 * -Dinputs (comma-separated): UP, DOWN, LEFT, RIGHT, CENTER, ENTER, BACK, text:<typed text> ({panel}
 * stands for the panel stand-in's address),
 * wait:<ms>, pair (the backend hands this device the panel's demo account, as a phone would),
 * push:<title>|<body> (a push message arrives), restart (the program is closed and started again, with
 * its stored settings). After the start and after each input it saves target/start/NN-<input>.png
 * and prints the texts on screen. Not part of the normal test run (the class name matches no
 * surefire pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartRun {
    @Test
    fun run() {
        println("Backend ${StandIns.backend}, panel ${StandIns.panel} (user demo / demo123)")
        val prefs = AppPreferences(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        val inputs = System.getProperty("inputs").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        StandIns.launch()
        settle(7000)   // the splash runs 5.7 s
        show(0, "start")
        inputs.forEachIndexed { i, input ->
            val name = input.uppercase().let { if (it in setOf("UP", "DOWN", "LEFT", "RIGHT", "CENTER")) "DPAD_$it" else it }
            val key = KeyEvent.keyCodeFromString("KEYCODE_$name")
            when {
                input.startsWith("text:") -> if (!type(input.removePrefix("text:").replace("{panel}", StandIns.panel)))
                    println("  (no field in edit mode)")
                input.startsWith("wait:") -> settle(input.removePrefix("wait:").toLong())
                input == "restart" -> { StandIns.launch(); settle(7000) }
                input == "pair" -> println("  " + StandIns.assign(runBlocking { prefs.getDeviceMac() }!!))
                input.startsWith("push:") -> input.removePrefix("push:").split('|').let { (title, body) ->
                    StandIns.pushService().onMessageReceived(
                        RemoteMessage.Builder("tv").addData("title", title).addData("body", body).build())
                }
                key != KeyEvent.KEYCODE_UNKNOWN -> press(key)
                else -> println("  unknown input: $input")
            }
            settle(3000)
            show(i + 1, input)
        }
    }

    private fun show(n: Int, input: String) {
        val file = File("target/start/%02d-%s.png".format(n, input.replace(Regex("[^A-Za-z0-9]+"), "_").take(30)))
        screenshot(file)
        println("── $n $input → $file")
        texts().forEach { println("   $it") }
        println("   focus: ${StandIns.focused()}")
    }
}
