package com.lanvovia.player.launcher

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.google.firebase.messaging.RemoteMessage
import com.lanvovia.player.AppVariant
import com.lanvovia.player.MainActivity
import com.lanvovia.player.fcm.PdiFirebaseMessagingService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import stubs.backend.BackendStandIn
import stubs.tv.startTvStandIns

/**
 * The program's start here: Robolectric is its host. It starts the backend and TV stand-ins with
 * their seed data, runs the real MainActivity in real time (the main looper and the clock advance
 * together), prints the app's log lines, and saves a PNG of the screen every `launch.shotEvery`
 * seconds and at the end. It plays Android's part only: it delivers the FCM messages sent to the
 * backend stand-in's `/fcm/send`, opens the full-screen intent of a posted notification, hands
 * MainActivity the intents the app starts for itself, grants the permissions the app asks for, and
 * passes on a person's input: each line
 * appended to `<out>/input.txt` is `key <KEYCODE name> [times]`, `click <text>`, `type <text>`
 * (into the first text field) or `back`. Not a test; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerLauncher {
    private val seconds = System.getProperty("launch.seconds", "120").toLong()
    private val shotEvery = System.getProperty("launch.shotEvery", "15").toLong()
    private val out = File(System.getProperty("launch.out", "target/launch/${AppVariant.current}"))
    private val pushes = ArrayDeque<Map<String, String>>()

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(if (AppVariant.isTouch()) "w800dp-h1280dp-port-mdpi" else "w1280dp-h720dp-land-mdpi")
        out.mkdirs()
        val backend = BackendStandIn()
        backend.onPush = { data -> synchronized(pushes) { pushes.addLast(data) } }
        println("[launcher] ${AppVariant.current}: backend stand-in on 127.0.0.1:${backend.start(PORT)}")
        startTvStandIns()
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val opened = mutableSetOf<Notification>()
        val input = File(out, "input.txt").apply { writeText("") }
        var inputLines = 0
        var logged = 0
        var asked: ShadowActivity.PermissionsRequest? = null
        var nextShot = 0L
        val start = System.currentTimeMillis()
        try {
            while (true) {
                val elapsed = System.currentTimeMillis() - start
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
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
                        n.fullScreenIntent?.let { controller.newIntent(shadowOf(it).savedIntent) }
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
                    if (intent.component?.className == MainActivity::class.java.name) controller.newIntent(intent)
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

    private fun perform(activity: MainActivity, line: String) {
        val (verb, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "key" -> {
                val parts = arg.split(" ")
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0])
                repeat(parts.getOrNull(1)?.toInt() ?: 1) {
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
            "click" -> node(activity) { n ->
                val words = n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
                arg in words && SemanticsActions.OnClick in n.config
            }?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: println("[launcher] nothing to click: $arg")
            "type" -> node(activity) { SemanticsActions.SetText in it.config }
                ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(arg))
            else -> println("[launcher] unknown input: $line")
        }
    }

    /** The last node of the Compose tree that matches: the one drawn on top. */
    private fun node(activity: MainActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        fun View.root(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.root() }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return activity.window.decorView.root()?.semanticsOwner?.rootSemanticsNode?.all()?.lastOrNull(match)
    }

    private fun shot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] saved ${file.path}")
    }

    private companion object {
        const val PORT = 54321
    }
}
