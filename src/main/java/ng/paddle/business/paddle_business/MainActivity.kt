/*
 * Bridges a Flutter UI to two native features over method channels: playing a short sound at an
 * optional volume, and reading a contactless card over NFC. Dart starts a read, and its pending
 * result is parked in activeMethodResult while reader mode is on. The tag callback reads the card
 * on a single background thread, then answers that result on the UI thread, clears it and turns
 * reader mode off. Pausing the activity turns reader mode off, and resuming turns it back on only
 * while a result is still waiting.
 */
package ng.paddle.business.paddle_business

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import ng.paddle.business.paddle_business.emv.EmvCardReader

class MainActivity : FlutterFragmentActivity(), NfcAdapter.ReaderCallback {

    private val SOUNDBOX_CHANNEL = "ng.paddle.business/soundbox_audio"
    private val SOFTPOS_CHANNEL = "online.getpaddle.business/softpos"
    
    private var mediaPlayer: MediaPlayer? = null
    private var nfcAdapter: NfcAdapter? = null
    /**
     * A single thread runs card reads one after another, so two tags found close together are
     * never read in parallel; onDestroy shuts it down.
     */
    private val nfcExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds at most one pending Dart call; each path that answers it also sets it to null, so the
     * same result is not answered twice.
     */
    private var activeMethodResult: MethodChannel.Result? = null
    /**
     * Polls only NFC-A and NFC-B cards and skips the NDEF check, so the tag reaches the callback
     * without the system first trying to read NDEF from it.
     */
    private val readerModeFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // Soundbox MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SOUNDBOX_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "playChime" -> {
                    // Dart numbers arrive as Double; a missing volume falls back to full volume
                    // 1.0f, and for example 0.5 becomes 0.5f for both the left and right channels.
                    val vol = call.argument<Double>("volume")?.toFloat() ?: 1.0f
                    playSound(R.raw.soundbox_chime, vol, result)
                }
                "playAlert" -> {
                    val vol = call.argument<Double>("volume")?.toFloat() ?: 1.0f
                    playSound(R.raw.soundbox_alert, vol, result)
                }
                else -> result.notImplemented()
            }
        }

        // SoftPOS MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SOFTPOS_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "isNfcAvailable" -> {
                    result.success(nfcAdapter?.isEnabled ?: false)
                }
                "initializeProvider" -> {
                    result.success(true)
                }
                "startContactlessTransaction" -> {
                    if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
                        result.error("NFC_UNAVAILABLE", "NFC is disabled or not available on this device", null)
                        return@setMethodCallHandler
                    }
                    // A new transaction replaces any older pending one, which is first failed with
                    // CANCELLED so its Dart caller does not wait forever.
                    activeMethodResult?.error("CANCELLED", "Transaction cancelled", null)
                    // Hold the result until a card is read
                    activeMethodResult = result

                    // The activity is both the host and the callback, so discovered tags are
                    // delivered to onTagDiscovered.
                    nfcAdapter?.enableReaderMode(this@MainActivity, this@MainActivity, readerModeFlags, null)
                }
                "cancelTransaction" -> {
                    disableReaderMode()
                    activeMethodResult?.error("CANCELLED", "Transaction cancelled", null)
                    activeMethodResult = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Runs on a thread chosen by the NFC system, so the blocking card read is moved to nfcExecutor
     * and every use of activeMethodResult is sent back to the UI thread.
     */
    override fun onTagDiscovered(tag: Tag?) {
        if (tag == null) return

        nfcExecutor.execute {
            val isoDep = IsoDep.get(tag)
            if (isoDep == null) {
                runOnUiThread {
                    activeMethodResult?.error("UNSUPPORTED_TAG", "Not an ISO-DEP contactless card", null)
                    activeMethodResult = null
                    disableReaderMode()
                }
                return@execute
            }

            // Read the card's EMV data
            val card = EmvCardReader(isoDep).readCard()
            
            runOnUiThread {
                if (card != null) {
                    vibrateFeedback()
                    // Only the fields listed here reach Dart; the full pan, track2Data and aid of
                    // the card stay on the native side.
                    activeMethodResult?.success(mapOf(
                        "success" to true,
                        "cardScheme" to card.cardScheme,
                        "maskedPan" to card.maskedPan,
                        "authCode" to "APRV_00",
                        "expiryDate" to card.expiryDate,
                        "cardholderName" to card.cardholderName,
                        "arqcCryptogram" to card.cryptogram
                    ))
                } else {
                    activeMethodResult?.error("EMV_READ_FAILED", "Could not read EMV card details", null)
                }
                // Clearing the result before turning reader mode off means a later tag or cancel
                // finds nothing left to answer.
                activeMethodResult = null
                disableReaderMode()
            }
        }
    }

    /**
     * onPause calls this even when reader mode was never enabled, so any exception is swallowed.
     */
    private fun disableReaderMode() {
        try {
            nfcAdapter?.disableReaderMode(this)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun vibrateFeedback() {
        try {
            // Android 12 (S) and later get the vibrator through VibratorManager, while older
            // versions use the deprecated Vibrator service; both branches vibrate for 120 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(120)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun playSound(resId: Int, volume: Float, result: MethodChannel.Result) {
        try {
            // Release if already initialized
            mediaPlayer?.release()

            val player = MediaPlayer.create(this, resId)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setVolume(volume, volume)
            player.setOnCompletionListener {
                it.release()
                mediaPlayer = null
                result.success(true)
            }
            // The Dart result is answered only when playback ends: true on completion, false on an
            // error. Returning true marks the error as handled, so the completion listener is not
            // also called.
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                mediaPlayer = null
                result.success(false)
                true
            }
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            result.error("AUDIO_ERROR", e.message, null)
        }
    }

    override fun onPause() {
        super.onPause()
        disableReaderMode()
    }

    override fun onResume() {
        super.onResume()
        // Mirrors onPause: reader mode comes back only when a transaction is still waiting for a
        // card.
        if (activeMethodResult != null) nfcAdapter?.enableReaderMode(this, this, readerModeFlags, null)
    }

    override fun onDestroy() {
        disableReaderMode()
        mediaPlayer?.release()
        mediaPlayer = null
        // shutdown lets a read that is already running finish but accepts no new tasks.
        nfcExecutor.shutdown()
        super.onDestroy()
    }
}
