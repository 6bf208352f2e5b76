package com.lanvovia.player.launcher

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.geometry.Rect as ComposeRect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.lanvovia.player.AppVariant
import com.lanvovia.player.MainActivity
import com.lanvovia.player.fcm.PdiFirebaseMessagingService
import com.lanvovia.player.util.TouchWakeAccessibilityService
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStandIn
import stubs.tv.startTvStandIns

/**
 * The program's start here: Robolectric is its host. It starts the backend and TV stand-ins with
 * their seed data, runs the real MainActivity in real time (the main looper and the clock advance
 * together), prints the app's log lines, and saves a PNG of the screen every `launch.shotEvery`
 * seconds and at the end. It plays Android's part only: it delivers the FCM messages sent to the
 * backend stand-in's `/fcm/send`, opens the full-screen intent of a posted notification, hands
 * MainActivity the intents the app starts for itself, grants the permissions the app asks for, allows
 * installs and turns the accessibility service on when the app opens those settings, accepts the
 * install sessions it commits, taps where that service's gestures go, turns the screen to the
 * orientation the activity requests, and passes on a person's input: each line appended to
 * `<out>/input.txt` is `key <KEYCODE name> [times]` (from a D-pad remote), `click <text>`,
 * `tap <x> <y>` (screen pixels), `swipe <x> <y> <to x> <to y>`, `type <text>` (into the focused
 * text field, or else the last one) or `back`. A task the app sends to the back leaves the home
 * screen, blank, until the app starts its activity again. An uncaught exception ends the run, as
 * it ends the app's process on a device. Not a test; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerLauncher {
    private val seconds = System.getProperty("launch.seconds", "120").toLong()
    private val shotEvery = System.getProperty("launch.shotEvery", "15").toLong()
    private val out = File(System.getProperty("launch.out", "target/launch/${AppVariant.current}"))
    private val pushes = ArrayDeque<Map<String, String>>()

    /** The app's task is at the back: the home screen shows, and the app's windows don't. */
    private var home = false

    /** Key presses come from a remote: a D-pad device, which text fields let the focus leave by. */
    private val remote = InputDevice.Builder().setId(1).setName("remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(qualifiers(portrait = AppVariant.isTouch()))
        // Frames come only as this loop moves the clock: a spinner's endless animation would
        // otherwise move it on by itself and keep idleFor from returning.
        ShadowChoreographer.setPaused(true)
        // A TV is driven by its D-pad: out of touch mode, keys move the focus as on the set.
        if (AppVariant.isTv()) InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        out.mkdirs()
        // As on a device, an uncaught exception on any thread ends the app's process, and the run.
        val crash = AtomicReference<Pair<Thread, Throwable>>()
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> crash.compareAndSet(null, thread to e) }
        val backend = BackendStandIn()
        backend.onPush = { data -> synchronized(pushes) { pushes.addLast(data) } }
        println("[launcher] ${AppVariant.current}: backend stand-in on 127.0.0.1:${backend.start(PORT)}")
        startTvStandIns()
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var focused: MainActivity? = null
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val opened = mutableSetOf<Notification>()
        val input = File(out, "input.txt").apply { writeText("") }
        var inputLines = 0
        var logged = 0
        var asked: ShadowActivity.PermissionsRequest? = null
        val installSessions = mutableSetOf<Int>()
        var wakeService: TouchWakeAccessibilityService? = null
        var gestures = 0
        var nextShot = 0L
        // An intent for the app's activity brings its task back to the front first.
        fun front(intent: Intent) {
            val back = home
            if (back) {
                home = false
                ReflectionHelpers.setField(shadowOf(controller.get()), "isTaskMovedToBack", false)
                println("[launcher] task brought to the front")
                controller.restart()
            }
            controller.newIntent(intent)
            if (back) controller.resume()
        }
        val start = System.currentTimeMillis()
        try {
            while (true) {
                val elapsed = System.currentTimeMillis() - start
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
                crash.get()?.let { (thread, e) ->
                    println("[launcher] the app crashed: uncaught exception in thread \"${thread.name}\"; a device ends its process here")
                    e.printStackTrace(System.out)
                    throw IllegalStateException("the app crashed", e)
                }
                // As on a device, the activity in front holds the window focus once its window is up.
                controller.get().takeIf { it !== focused && it.window.decorView.viewRootImpl != null }?.let {
                    focused = it
                    controller.windowFocusChanged(true)
                }
                val logs = ShadowLog.getLogs()
                for (item in logs.drop(logged)) {
                    if (item.tag.startsWith("Player/")) println("${item.tag}: ${item.msg}" + (item.throwable?.let { " ($it)" } ?: ""))
                }
                logged = logs.size
                synchronized(pushes) { pushes.removeFirstOrNull() }?.let { data ->
                    println("[launcher] FCM message $data")
                    val service = Robolectric.buildService(PdiFirebaseMessagingService::class.java).create().get()
                    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
                }
                notifications.allNotifications.forEach { n ->
                    // Each posted notification is a new object, a repost under the same id too.
                    if (opened.add(n)) {
                        println("[launcher] notification: ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}")
                        n.fullScreenIntent?.let { front(shadowOf(it).savedIntent) }
                    }
                }
                shadowOf(controller.get()).lastRequestedPermission?.takeIf { it !== asked }?.let { request ->
                    asked = request
                    println("[launcher] permission granted: ${request.requestedPermissions.joinToString()}")
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                    controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
                }
                shadowOf(app).nextStartedActivity?.let { intent ->
                    println("[launcher] start ${intent.component?.shortClassName ?: intent.action}")
                    if (intent.component?.className == MainActivity::class.java.name) front(intent)
                    if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        println("[launcher] install permission allowed")
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    }
                    if (intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS && wakeService == null) {
                        println("[launcher] accessibility service enabled")
                        val service = ComponentName(app, TouchWakeAccessibilityService::class.java)
                        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service.flattenToString())
                        wakeService = Robolectric.setupService(TouchWakeAccessibilityService::class.java).also {
                            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                        }
                    }
                }
                // The gestures the accessibility service dispatches reach the screen as taps.
                wakeService?.let { service ->
                    val dispatched = shadowOf(service).gesturesDispatched
                    dispatched.drop(gestures).forEach { gesture ->
                        repeat(gesture.description().strokeCount) { i ->
                            val at = RectF().also { gesture.description().getStroke(i).path.computeBounds(it, true) }
                            tap(at.left, at.top, controller.get())
                        }
                    }
                    gestures = dispatched.size
                }
                if (!home && shadowOf(controller.get()).isTaskMovedToBack) {
                    home = true
                    println("[launcher] task moved to the back: the home screen shows")
                    controller.pause().stop()
                }
                val installer = app.packageManager.packageInstaller
                installer.mySessions.filter { it.isCommitted && installSessions.add(it.sessionId) }.forEach { session ->
                    println("[launcher] package installer: session ${session.sessionId} (${session.size} bytes) installed")
                    shadowOf(installer).setSessionSucceeds(session.sessionId)
                }
                val portrait = when (controller.get().requestedOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> true
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> false
                    else -> null
                }
                if (portrait != null && portrait != (app.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    println("[launcher] screen turned to ${if (portrait) "portrait" else "landscape"}")
                    RuntimeEnvironment.setQualifiers(qualifiers(portrait))
                    controller.configurationChange().visible()
                }
                input.readLines().drop(inputLines).forEach { line ->
                    inputLines++
                    println("[launcher] input: $line")
                    runCatching { perform(controller.get(), line.trim()) }.onFailure { println("[launcher] input failed: $it") }
                }
                if (elapsed >= nextShot || elapsed >= seconds * 1000) {
                    shot(controller.get(), File(out, if (elapsed >= seconds * 1000) "final.png" else "t%04d.png".format(elapsed / 1000)))
                    nextShot += shotEvery * 1000
                }
                if (elapsed >= seconds * 1000) break
            }
        } finally {
            backend.stop()
        }
    }

    /** The touch panel is portrait and the TV landscape by nature; a turn swaps the sides. */
    private fun qualifiers(portrait: Boolean): String {
        val (long, short) = if (AppVariant.isTouch()) 1280 to 800 else 1280 to 720
        return if (portrait) "w${short}dp-h${long}dp-port-mdpi" else "w${long}dp-h${short}dp-land-mdpi"
    }

    private fun perform(activity: MainActivity, line: String) {
        val (verb, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "key" -> {
                val parts = arg.split(" ")
                // Presses come apart in time, as from a hand: focus moves and lists scroll in between.
                repeat(parts.getOrNull(1)?.toInt() ?: 1) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
                }
            }
            "tap" -> arg.split(" ").map { it.toFloat() }.let { tap(it[0], it[1], activity) }
            "swipe" -> arg.split(" ").map { it.toFloat() }.let { tap(it[0], it[1], activity, it[2], it[3]) }
            // A dialog in front takes the back key; otherwise the activity gets it.
            "back" -> if (windows(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).lastOrNull() === activity.window.decorView) {
                @Suppress("DEPRECATION") activity.onBackPressed()
            } else {
                press(KeyEvent.KEYCODE_BACK)
            }
            // Only what shows on the screen can be pressed, and a disabled control ignores it.
            "click" -> node { n ->
                val words = n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
                arg in words && SemanticsActions.OnClick in n.config && n.shows(activity)
            }?.let { n ->
                if (SemanticsProperties.Disabled in n.config) println("[launcher] $arg is disabled: nothing happens")
                else n.config[SemanticsActions.OnClick].action?.invoke()
            } ?: println("[launcher] nothing to click: $arg")
            "type" -> (node { SemanticsActions.SetText in it.config && it.config.getOrElse(SemanticsProperties.Focused) { false } }
                ?: node { SemanticsActions.SetText in it.config })
                ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(arg))
            else -> println("[launcher] unknown input: $line")
        }
    }

    /**
     * The app's windows on the screen, bottom to top (the activity's and its dialogs unless the
     * task is at the back, then system windows such as overlays), but those that [flag] marks.
     */
    private fun windows(flag: Int): List<View> {
        fun View.system() = (layoutParams as WindowManager.LayoutParams).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
        return WindowManagerGlobal.getInstance().windowViews
            .filter { (it.layoutParams as WindowManager.LayoutParams).flags and flag == 0 && (!home || it.system()) }
            .sortedBy { it.system() }
    }

    /** Where Android puts a window on the screen: by its gravity and offsets. */
    private fun origin(window: View, screen: View): Rect {
        val params = window.layoutParams as WindowManager.LayoutParams
        return Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, screen.width, screen.height), params.x, params.y, it) }
    }

    /**
     * A tap on the screen goes, as on a device, to the front window under it, or to a touch-modal
     * window in front of that (a dialog, which a tap outside closes). Given an end, the finger
     * moves there before it lifts: a swipe, which scrolls what lies under it.
     */
    private fun tap(x: Float, y: Float, activity: MainActivity, toX: Float = x, toY: Float = y) {
        val screen = activity.window.decorView
        val window = windows(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE).lastOrNull {
            val flags = (it.layoutParams as WindowManager.LayoutParams).flags
            origin(it, screen).contains(x.toInt(), y.toInt()) || flags and WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL == 0
        } ?: return println("[launcher] tap at ${x.toInt()},${y.toInt()} on the home screen")
        val on = when (val type = (window.layoutParams as WindowManager.LayoutParams).type) {
            WindowManager.LayoutParams.TYPE_BASE_APPLICATION -> "the activity"
            WindowManager.LayoutParams.TYPE_APPLICATION -> "a dialog"
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY -> "the accessibility service's window"
            else -> "window type $type"
        }
        val moves = if (toX == x && toY == y) 0 else 10
        val to = if (moves == 0) "" else " to ${toX.toInt()},${toY.toInt()}"
        println("[launcher] ${if (moves == 0) "tap at" else "swipe from"} ${x.toInt()},${y.toInt()}$to on $on")
        val at = origin(window, screen)
        val time = SystemClock.uptimeMillis()
        for (i in 0..moves + 1) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; moves + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = (i.coerceAtMost(moves).toFloat() / moves.coerceAtLeast(1))
            MotionEvent.obtain(time, time + i * 16L, action, x + (toX - x) * f - at.left, y + (toY - y) * f - at.top, 0)
                .also { window.dispatchTouchEvent(it) }.recycle()
        }
    }

    /** A key press goes, as on a device, to the window in front that takes keys. */
    private fun press(code: Int) {
        val window = windows(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).lastOrNull() ?: return
        val time = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(time, time, action, code, 0, 0, remote.id, 0, 0, remote.sources)
            shadowOf(event).setDevice(remote)
            window.viewRootImpl.dispatchInputEvent(event)
        }
    }

    /** Whether some of the node lies on the screen, where a finger could press it. */
    private fun SemanticsNode.shows(activity: MainActivity): Boolean {
        val screen = activity.window.decorView
        val at = origin(windows(0).first { it === (root as View).rootView }, screen)
        val bounds = boundsInWindow.translate(at.left.toFloat(), at.top.toFloat())
        return bounds.width > 0 && bounds.height > 0 && bounds.overlaps(ComposeRect(0f, 0f, screen.width.toFloat(), screen.height.toFloat()))
    }

    /** The last node of the Compose trees that matches: the one drawn on top, laid out as it shows now. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun node(match: (SemanticsNode) -> Boolean): SemanticsNode? {
        fun View.root(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.root() }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return windows(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE).mapNotNull { it.root() }
            .onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }.lastOrNull(match)
    }

    /** Every window where the screen shows it, a dialog over its dimmed backdrop. */
    private fun shot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(android.graphics.Color.BLACK) }
        for (window in windows(0)) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = origin(window, view)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] saved ${file.path}")
    }

    private companion object {
        const val PORT = 54321
    }
}
