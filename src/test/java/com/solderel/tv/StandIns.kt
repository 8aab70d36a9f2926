package com.solderel.tv

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/**
 * The backend and IPTV panel stand-ins (stubs/Backend.java, stubs/Panel.java) on free loopback
 * ports, started once per test JVM; the backend settings (system properties) point at them.
 * Also drives the running app: keys, text, waiting, the texts on screen and screenshots.
 */
object StandIns {
    private const val REMOTE = 7
    val backend: String = System.getProperty("solderel.backend")?.trimEnd('/') ?: start("Backend").also {
        System.setProperty("solderel.backend", "$it/")
        System.setProperty("solderel.pushBackend", "$it/")
        System.setProperty("solderel.teamSearch", "$it/api/v1/search/teams")
        System.setProperty("solderel.espnLogos", "$it/i/teamlogos/soccer/500/")
        System.setProperty("solderel.feedback", "$it/feedback")
    }
    val panel: String = System.getProperty("solderel.test.panel") ?: start("Panel").also {
        System.setProperty("solderel.test.panel", it)
    }

    /** The demo account of the panel stand-in as the backend hands it out. */
    val xtream get() = """{"type":"xtream","xtreamServer":"$panel","xtreamUsername":"demo","xtreamPassword":"demo123"}"""

    private fun start(name: String): String {
        val port = ServerSocket(0).use { it.localPort }
        val log = if (System.getProperty("inputs") != null) ProcessBuilder.Redirect.INHERIT else ProcessBuilder.Redirect.DISCARD
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/$name.java", "$port")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(p.isAlive && System.currentTimeMillis() < end) { "$name stand-in did not start" }
            Thread.sleep(100)
        }
        return "http://127.0.0.1:$port"
    }

    /** One request to a stand-in; returns the body. */
    fun call(url: String, json: String? = null): String = (URL(url).openConnection() as HttpURLConnection).run {
        if (json != null) {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(json.toByteArray()) }
        }
        (if (responseCode < 400) inputStream else errorStream).bufferedReader().use { it.readText() }
    }

    /** The phone side of QR pairing: the backend hands the device a playlist. */
    fun assign(mac: String, playlist: String = xtream) = call("$backend/admin/assign", """{"mac":"$mac","playlist":$playlist}""")

    // ── Driving the app ──────────────────────────────────────────────────────

    private var running: ActivityController<MainActivity>? = null

    /** Starts the program as the launcher does; a program still running is closed first. */
    fun launch(): MainActivity {
        running?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        reviveUiDispatcher()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { running = it }.get()
            .also { keyMode(it.window.decorView) }
    }

    /**
     * Runs the main looper for [ms]; app time keeps pace with real time, because Compose's delays
     * run on the real clock while frames and handlers follow the looper's clock.
     */
    fun settle(ms: Long = 1000) {
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }

    /**
     * Robolectric gives each test a new Choreographer and drops the main looper's messages, but
     * Compose keeps one main-thread dispatcher per process: point it at the current Choreographer
     * and clear its "already posted" flags, or later tests get no frames and no dispatches.
     */
    private fun reviveUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(owner: Any, name: String, value: Any) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set(d, "choreographer", Choreographer.getInstance())
        set(d.frameClock, "choreographer", Choreographer.getInstance())
        set(d, "scheduledTrampolineDispatch", false)
        set(d, "scheduledFrameDispatch", false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${texts()}" }
            settle(200)
        }
    }

    fun waitForText(text: String) = waitFor("\"$text\"") { text in texts() }

    /** The windows on screen, bottom first (the activity, then dialogs). */
    fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun allNodes() = windows().mapNotNull { root(it) }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** The texts on screen, including what text fields hold. */
    fun texts(): List<String> = allNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** A key leaves touch mode, as on the TV (ViewRootImpl does so for each key it delivers). */
    private fun keyMode(window: View) {
        val root = View::class.java.getMethod("getViewRootImpl").invoke(window) ?: return
        root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java).apply { isAccessible = true }.invoke(root, false)
    }

    /** Where the focus is: the texts under the focused node. */
    fun focused(): List<String> = allNodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
        ?.let { f -> nodes(f).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } }.orEmpty()

    /**
     * A key press (down and up) to the top window, as the remote sends it: first to its Compose
     * focus, then, if nothing there takes it, to the window (Back reaches the back handlers so).
     */
    fun press(keyCode: Int) {
        val top = windows().last()
        keyMode(top)
        // From a D-pad device, as text fields tell a remote from a keyboard by the key's device.
        val remote = InputDeviceBuilder.newBuilder().setId(REMOTE).setName("TV remote")
            .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(now, now, action, keyCode, 0, 0, REMOTE, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(remote)
            if (root(top)?.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(event)) != true) top.dispatchKeyEvent(event)
        }
        settle(200)
    }

    /** The push service as Firebase runs it (created without Robolectric's service controller,
     *  which looks for Play services classes the push path does not use). */
    fun pushService(): KpFcmService = KpFcmService().also {
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(it, ApplicationProvider.getApplicationContext())
    }

    /** Text typed into the focused field (the field must be in edit mode; waits up to 3 s for it). */
    fun type(text: String): Boolean {
        repeat(30) {
            val field = allNodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true &&
                SemanticsActions.SetText in it.config }
            if (field != null) return field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) == true
            settle(100)
        }
        return false
    }

    /** The screen as a PNG: each window drawn at its place. */
    fun screenshot(file: File) {
        val all = windows()
        val bmp = Bitmap.createBitmap(all.first().width, all.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (w in all) {
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
