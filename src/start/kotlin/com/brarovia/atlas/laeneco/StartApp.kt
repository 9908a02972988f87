/*
 * Drives MainActivity under Robolectric as a scriptable session. start prepares permissions,
 * storage, media players and the upload URL, launches the activity, and then dispatches each
 * command word to helpers. Those helpers look for views across all shown windows, topmost first.
 * After every step, settle lets time pass, and then printScreen reports fragments, visible views,
 * playing recordings, new uploads and started activities. Across steps the session keeps the
 * activity controller (which relaunch replaces), the players created so far and a count of uploads
 * already printed.
 */
package com.brarovia.atlas.laeneco

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.brarovia.atlas.laeneco.presentation.MainActivity
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.AnalysisServer
import standin.LaenecoStethoscope

/**
 * The start (README): runs the app in Robolectric as a launcher does, with the analysis server
 * stand-in and a stand-in stethoscope in reach, prints the screen, then carries out the commands
 * of the system property `commands` (separated by ";") and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * relaunch replaces this controller, and the activity getter always reads the current one.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Every player the app creates, captured by the create listener, so that printScreen can
     * report the ones started.
     */
    private val players = mutableListOf<MediaPlayer>()
    /**
     * How many of server.cases have been printed, so that each upload is printed once.
     */
    private var uploadsPrinted = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // use closes the server when the session ends, even if a command throws. The URL property
        // is set before the activity is built.
        AnalysisServer().use { server ->
            System.setProperty("laeneco.upload.url", server.url)
            // As on a phone, Music/ (the recordings) lies in the external storage that the FileProvider serves.
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
            // The user allows what the app asks for.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Created before launch, so scan, touch and sound have a device to act on.
            val stethoscope = LaenecoStethoscope(app)
            // Robolectric's players play nothing: each file the app plays is known with its length.
            ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
            // Gives each player the real length of its file, so that playback behaves with its
            // true duration.
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val wav = recording(source)
                // Length in milliseconds: drop the 44-byte header, halve for 16-bit samples, then
                // samples × 1000 / HZ. For example, 1600 data bytes are 800 samples, which last
                // 800000 / HZ ms. Multiplying before dividing keeps the millisecond precision.
                ShadowMediaPlayer.MediaInfo(((wav.length() - 44) / 2 * 1000 / Constants.HZ).toInt(), 0)
            }
            // The app logs a line for each request and response: only the screens are printed here.
            Logger.getLogger(OkHttpClient::class.java.name).level = Level.WARNING
            // The starting network is kept so that "network on" can restore it after "network off"
            // cleared it.
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetworkInfo
            // setup takes the activity through create, start, resume and visible, as a launcher
            // start does.
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle(500)
            printScreen("start", server)
            // Commands are split on ";", trimmed, and blanks are dropped. Without the property,
            // only the start screen is printed.
            for (command in System.getProperty("commands", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
                // The word is the text before the first space, and the argument is the rest or "".
                // For example, "pick 2 list" gives "pick" and "2 list".
                val word = command.substringBefore(" ")
                val argument = command.substringAfter(" ", "")
                // type fills the first shown empty EditText. set takes a 1-based index among the
                // shown number pickers, so "set 2 15" sets the second picker to 15.
                when (word) {
                    "tap" -> tap(argument)
                    "type" -> views(activity.window.decorView).filterIsInstance<EditText>()
                            .first { it.isShown && it.text.isEmpty() }.setText(argument)
                    "pick" -> pick(argument.substringBefore(" ").toInt(), argument.substringAfter(" ", ""))
                    "set" -> windows().flatMap { views(it) }.filterIsInstance<NumberPicker>()
                            .filter { it.isShown }[argument.substringBefore(" ").toInt() - 1].value = argument.substringAfter(" ").toInt()
                    "date" -> (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                        // The month is written 1-based and converted to the DatePicker's 0-based
                        // month. Clicking the positive button lets the dialog's listener deliver
                        // the date.
                        val (year, month, day) = argument.split("-").map { it.toInt() }
                        updateDate(year, month - 1, day)
                        getButton(Dialog.BUTTON_POSITIVE).performClick()
                    }
                    "back" -> activity.onBackPressed()
                    "key" -> activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                    "scan" -> stethoscope.advertise()
                    "touch" -> stethoscope.touchSensor(true)
                    "sound" -> stethoscope.samples = { tone(argument.toDouble()) }
                    "server" -> server.on = argument == "on"
                    "network" -> shadowOf(connectivity).setActiveNetworkInfo(network.takeIf { argument == "on" })
                    "relaunch" -> {
                        // The old activity is torn down completely before a new one is created and
                        // resumed. The activity getter then follows the new one.
                        controller.pause().stop().destroy()
                        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                    "home" -> controller.pause().stop().restart().resume()
                    "wait" -> settle((argument.toDouble() * 1000).toLong())
                    else -> println("unknown command: $command")
                }
                // Every command, including wait, is followed by 500 ms more, so the printed screen
                // reflects its effects.
                settle(500)
                printScreen(command, server)
            }
        }
    }

    /** Lets [millis] pass, on the looper's clock and in real time, for handlers and Rx threads alike. */
    private fun settle(millis: Long) {
        // The main looper's clock only moves when told to, while Rx threads run on real time.
        // Advancing both in steps of 20 ms keeps them in step.
        val looper = shadowOf(Looper.getMainLooper())
        var passed = 0L
        // A span is covered in whole steps: 500 ms is 25 steps, and 30 ms becomes 2 steps (40 ms).
        while (passed < millis) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            passed += 20
        }
        // Runs any tasks that are due at the final clock time.
        looper.idle()
    }

    /** What the stethoscope hears after `sound <level>`: a 200 Hz tone whose peak is [level] of full scale. */
    private fun tone(level: Double) = List(Constants.HZ * Constants.SINGLE_RECORDING_DURATION_SECONDS) {
        (level * Short.MAX_VALUE * Math.sin(2 * Math.PI * 200 * it / Constants.HZ)).toInt().toShort()
    }

    /** The recording that a player's data source names. */
    private fun recording(source: DataSource) = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).walk()
            .first { DataSource.toDataSource(activity, Uri.fromFile(it)) == source }

    /** The windows that show, topmost first: dialogs and popups (such as a spinner's dropdown), then the activity's. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { manager ->
        manager.viewRootNames.map { manager.getRootView(it) }.filter { it.isShown }.reversed()
    }

    /** A tap at the middle of the view showing [text] (or with that id name), in the topmost window first. */
    private fun tap(text: String) {
        // A view matches by exact text or id name, and a Button also matches its text ignoring
        // case. The first window with a match wins.
        val target = windows().firstNotNullOfOrNull { window ->
            views(window).firstOrNull { it.isShown && (label(it) == text || idName(it) == text || it is Button && label(it).equals(text, true)) }
        } ?: return println("nothing shows \"$text\"")
        // On a page of a pager that is not showing, the user swipes to it first.
        var page: View = target
        // Climbs from the target until its parent is a ViewPager or there are no more view
        // parents. The view reached is then the pager's page.
        while (page.parent is View && page.parent !is ViewPager) page = page.parent as View
        (page.parent as? ViewPager)?.let { pager ->
            pager.setCurrentItem(page.left / pager.width, false)
            settle(100)
        }
        tap(target)
    }

    /** Chooses item [index]: a tap at that row of the list on screen (topmost window first), else the spinner's entry ([name]: the one with that id name). */
    private fun pick(index: Int, name: String) {
        // With no name, every shown view is considered, and index is 0-based.
        val shown = windows().flatMap { views(it) }.filter { it.isShown && (name.isEmpty() || idName(it) == name) }
        // The index counts the list's laid-out children, not adapter positions, and it is tapped
        // only if that many rows exist.
        shown.firstOrNull { (it is RecyclerView || it is ListView) && (it as ViewGroup).childCount > index }?.let { tap((it as ViewGroup).getChildAt(index)); return }
        // The fallback is the first shown spinner. If there is none either, nothing happens.
        shown.filterIsInstance<Spinner>().firstOrNull()?.setSelection(index)
    }

    private fun printScreen(after: String, server: AnalysisServer) {
        println("\n== after: $after")
        // Fragment class names, each with its tag in parentheses when it has one.
        println("fragments: " + activity.supportFragmentManager.fragments.joinToString { it.javaClass.simpleName + (it.tag?.let { t -> "($t)" } ?: "") })
        for (window in windows()) {
            // The activity's window is printed flat. Other windows get a heading (popup if the
            // class name says so, else dialog) and are indented one level.
            if (window == activity.window.decorView) print(window, 0) else {
                println(if (window.javaClass.name.contains("Popup")) "popup:" else "dialog:")
                print(window, 1)
            }
        }
        // Only players in the STARTED state count as playing.
        players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }.forEach { println("playing: " + recording(shadowOf(it).dataSource)) }
        // The server adds cases from its own threads, so reading the new ones and moving the
        // counter happen under the same lock.
        synchronized(server.cases) { server.cases.drop(uploadsPrinted).also { uploadsPrinted = server.cases.size } }
                .forEach { println("uploaded: $it") }
        // nextStartedActivity takes the intent out of the queue, so each started activity is
        // printed once, together with its extras.
        shadowOf(activity).nextStartedActivity?.let { println("started: $it ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) }}") }
    }

    private fun print(view: View, depth: Int) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        val line = describe(view)
        if (line != null) println("  ".repeat(depth) + line)
        if (view is ViewGroup && view !is Spinner && view !is NumberPicker) {
            // Depth grows only below a view that printed a line, so silent containers add no
            // indentation. Spinners and number pickers are summed up by describe and are not
            // descended into.
            for (i in 0 until view.childCount) print(view.getChildAt(i), depth + if (line != null) 1 else 0)
        }
    }

    /**
     * Returns null for views that are not worth a line.
     */
    private fun describe(view: View): String? {
        val id = idName(view)?.let { " #$it" } ?: ""
        val flags = listOfNotNull("clickable".takeIf { view.isClickable || view.hasOnClickListeners() },
                "selected".takeIf { view.isSelected }, "disabled".takeIf { !view.isEnabled }).joinToString(" ")
        // EditText comes before TextView because it is a subclass. The hint is shown only while
        // the field is empty. An image appears only with an id or a flag, and any other view only
        // as a clickable leaf.
        return when (view) {
            is EditText -> "EditText$id \"${view.text}\"" + (view.error?.let { " error: $it" } ?: "") + (if (view.text.isEmpty()) " hint: ${view.hint}" else "")
            is TextView -> label(view).takeIf { it.isNotEmpty() }?.let { "${view.javaClass.simpleName}$id \"$it\" $flags" }
            is Spinner -> "Spinner$id selected: ${view.selectedItem}" + " of " + (0 until (view.adapter?.count ?: 0)).joinToString(", ") { "${view.adapter.getItem(it)}" }
            is NumberPicker -> "NumberPicker$id ${view.value}"
            is ProgressBar -> "ProgressBar$id ${view.progress}/${view.max}"
            is RecyclerView -> "List$id ${view.adapter?.itemCount ?: 0} items"
            is ImageView -> if (id.isNotEmpty() || flags.isNotEmpty()) listOf("Image$id", flags, art(view)).filter { it.isNotEmpty() }.joinToString(" ") else null
            else -> if (flags.contains("clickable") && view !is ViewGroup) "${view.javaClass.simpleName}$id $flags" else null
        }?.trim()
    }

    /** The name of the image a view shows (its drawable, else its background), so that a Close tells from an Add. */
    private fun art(view: ImageView) = listOfNotNull(view.drawable, view.background).map { shadowOf(it).createdFromResId }
            .firstOrNull { it != 0 }?.let { view.resources.getResourceEntryName(it) } ?: ""

    private fun label(view: View) = (view as? TextView)?.text?.toString() ?: ""

    /**
     * ushr 24 keeps the top byte of the id. View.NO_ID (−1) gives 0xff, which yields null.
     */
    private fun idName(view: View): String? =
            if (view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
}
