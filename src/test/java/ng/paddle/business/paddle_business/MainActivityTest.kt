/*
 * Drives MainActivity under Robolectric through the Flutter method-channel stubs. launch turns on
 * the NFC feature and adapter and builds the activity. call sends one MethodCall and records every
 * reply. When no reply has come and tap is set, it dispatches a mock ISO-DEP tag, which
 * ShadowCardIsoDep.card answers, so tests set the card first. StartExample calls each method in
 * turn and prints its first reply, reading NFC, PAN, AID and volume from system properties.
 */
package ng.paddle.business.paddle_business

import android.app.ActivityThread
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.VibratorManager
import card.ContactlessCard
import card.ShadowCardIsoDep
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowPausedLooper

fun launch(nfc: Boolean = true): MainActivity {
    // Every media source gets a 500 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(500, 0) }
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    // launch(false) leaves the adapter disabled.
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfc)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

// The Flutter side's call and its first reply; a held one waits for a card's tap if [tap]
fun MainActivity.call(method: String, arguments: Any? = null, tap: Boolean = false, replies: MutableList<Any?> = ArrayList()): Any? {
    // Methods starting with "play" go to the soundbox channel, and every other method goes to
    // softpos.
    val channel = if (method.startsWith("play")) "ng.paddle.business/soundbox_audio" else "online.getpaddle.business/softpos"
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        // Errors are kept only by code, as with "CANCELLED".
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
        override fun notImplemented() { replies += "not implemented" }
    })
    // Runs queued and delayed main-thread tasks, so replies posted there arrive before the check
    // below.
    ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    // An empty reply list means the call is held waiting for a card. poll waits up to 5 s for work
    // to reach the main looper, and idleMainLooper then runs it.
    if (replies.isEmpty() && tap) {
        shadowOf(NfcAdapter.getDefaultAdapter(this)).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0))
        (ShadowLooper.shadowMainLooper() as ShadowPausedLooper).poll(5000)
        ShadowLooper.idleMainLooper()
    }
    // Later replies stay only in the caller's list.
    return replies.firstOrNull()
}

fun MainActivity.readerMode() = shadowOf(NfcAdapter.getDefaultAdapter(this)).isInReaderMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Lazy, so the activity is built on first use, after earlier setup such as the player create
     * listener in soundboxPlaysAtVolume.
     */
    private val activity by lazy { launch() }

    @Test
    fun startsUnderLaunchTheme() = assertEquals(R.style.LaunchTheme, activity.themeResId)

    @Test
    fun soundboxPlaysAtVolume() {
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        assertEquals(listOf(true, true), listOf(activity.call("playChime", mapOf("volume" to 0.4)), activity.call("playAlert")))
        // playAlert has no volume argument and plays at 1f, while 0.4 becomes 0.4f.
        assertEquals(listOf(R.raw.soundbox_chime to 0.4f, R.raw.soundbox_alert to 1f), players.map { it.sourceResId to it.leftVolume })
    }

    @Test
    fun softposSetUp() = assertEquals(listOf(true, true), listOf(activity.call("isNfcAvailable"), activity.call("initializeProvider")))

    @Test
    fun cardTap() {
        // The name " JO " is trimmed to "JO", and the AID's first five bytes select VISA.
        ShadowCardIsoDep.card = ContactlessCard("4111111111111111", "271031", " JO ", "A0000000031010")
        // Sixteen digits mask to 6 + 6 stars + 4, and "271031" becomes "10/27".
        assertEquals("{success=true, cardScheme=VISA, maskedPan=411111******1111, authCode=APRV_00, expiryDate=10/27, cardholderName=JO, " +
            "arqcCryptogram=5BA8EA9D3516D84C}", activity.call("startContactlessTransaction", tap = true).toString())
        // Once the reply is in, reader mode is off and the vibrator ran for 120 ms.
        assertEquals(false to 120L, activity.readerMode() to shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
    }

    @Test
    fun cancelEndsReaderMode() {
        val held = ArrayList<Any?>()
        // The held list collects the reply that arrives when the transaction ends.
        activity.call("startContactlessTransaction", replies = held)
        with(ActivityThread.currentActivityThread().instrumentation) { callActivityOnPause(activity); callActivityOnResume(activity) }
        // Reader mode is still on after pausing and resuming. Cancelling returns true, turns
        // reader mode off and answers the held call with CANCELLED.
        assertEquals(listOf(true, true, false, "CANCELLED"), listOf(activity.readerMode(), activity.call("cancelTransaction"), activity.readerMode()) + held)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // -Dnfc=off starts the activity with NFC disabled.
        val activity = launch(System.getProperty("nfc") != "off")
        ShadowCardIsoDep.card = ContactlessCard(System.getProperty("pan", "5399831234567890"), "281130", "ADA OBI", System.getProperty("aid", "A0000000041010"))
        val volume = System.getProperty("volume")?.let { mapOf("volume" to it.toDouble()) }
        for (method in "isNfcAvailable initializeProvider startContactlessTransaction playChime playAlert playDrumroll cancelTransaction".split(" ")) {
            val arguments = volume.takeIf { method.startsWith("play") }
            // tap is always set, but a tap happens only for a call still waiting for a reply.
            println("$method ${arguments ?: ""}-> ${activity.call(method, arguments, tap = true)}")
        }
    }
}
