package com.telvenix.oboi

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Події застосунку (сповіщення, дзвінок) і відтворення звуку для них.
 */
object Events {
    const val SMS = "sms"
    const val CALL = "call"

    /** Дзвінок закінчено */
    const val CALL_END = "call_end"

    private val main = Handler(Looper.getMainLooper())
    private var startedAt = 0L
    private var watch: Runnable? = null
    /** знімає слухач завершення дзвінка по телефонії */
    private var phoneOff: (() -> Unit)? = null

    /** одне активне відтворення на процес */
    private var current: MediaPlayer? = null

    /** Слухачі подій; викликаються в головному потоці. */
    private val listeners = CopyOnWriteArrayList<(type: String) -> Unit>()
    fun add(l: (String) -> Unit) { listeners.add(l) }
    fun remove(l: (String) -> Unit) { listeners.remove(l) }
    fun fire(type: String) {
        // Listeners always run on the main thread whatever thread fires. The copy-on-write list
        // lets a listener remove itself during the loop.
        main.post { listeners.forEach { it(type) } }
    }

    /**
     * Телефон зараз дзвонить: за аудіорежимом або, якщо видано
     * READ_PHONE_STATE, за станом виклику.
     */
    fun isRinging(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (am.mode == AudioManager.MODE_RINGTONE) return true
        return runCatching {
            // On API 31 and above, reading callState without READ_PHONE_STATE is refused, so this
            // returns false instead. Any other failure also gives false.
            if (Build.VERSION.SDK_INT >= 31 &&
                ctx.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED)
                return@runCatching false
            val tm = ctx.getSystemService(
                Context.TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION")
            tm.callState == TelephonyManager.CALL_STATE_RINGING
        }.getOrDefault(false)
    }

    /** Видано доступ слухача уведомлень */
    fun accessGranted(ctx: Context): Boolean {
        val s = Settings.Secure.getString(ctx.contentResolver,
            "enabled_notification_listeners") ?: return false
        val me = ComponentName(ctx, AlertListener::class.java).flattenToString()
        // The setting holds flattened component names separated by colons, and the match ignores
        // case.
        return s.split(":").any { it.equals(me, ignoreCase = true) }
    }

    /**
     * Звук кліпу для події; якщо його немає — [chosen], коли він
     * не порожній.
     */
    fun soundFor(ctx: Context, type: String, clipId: String,
        chosen: String?): String? =
        Clips.sound(ctx, type, clipId) ?: chosen?.takeIf { it.isNotEmpty() }

    fun isPlaying(): Boolean = current != null

    /**
     * Зупинити поточне програвання.
     */
    fun stopSound() {
        Overlay.hide()
        watch?.let(main::removeCallbacks); watch = null
        phoneOff?.let { runCatching { it() } }; phoneOff = null
        current?.run { runCatching { stop() }
            runCatching { release() } }
        current = null
    }

    // слухач по телефонії
    /** Слухач завершення дзвінка по телефонії.
     * На API 31+ колбек виконується в головному потоці. */
    private fun listenPhone(ctx: Context) {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE)
            as? TelephonyManager ?: return
        var wasRinging = false
        val handle: (Int) -> Unit = { state ->
            when {
                state == TelephonyManager.CALL_STATE_RINGING -> wasRinging = true
                // Only after RINGING has been seen does a later state, such as idle or offhook,
                // end the call, while it is still watched (the voice may have ended). It is posted
                // so that stopSound and listeners run on the main thread.
                wasRinging && watch != null -> main.post {
                    stopSound(); fire(CALL_END) }
            }
        }
        @Suppress("DEPRECATION")
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ctx.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) return
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = handle(state)
                }
                tm.registerTelephonyCallback(ctx.mainExecutor, cb)
                phoneOff = { tm.unregisterTelephonyCallback(cb) }
            } else {
                // PhoneStateListener одразу після реєстрації видає поточний
                // стан — перший RINGING пропускаємо.
                var startup = true
                val l = object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, incoming: String?) {
                        if (startup) { startup = false;
                            if (state == TelephonyManager.CALL_STATE_RINGING) return }
                        handle(state)
                    }
                }
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
                phoneOff = { tm.listen(l, PhoneStateListener.LISTEN_NONE) }
            }
        } catch (_: Exception) {}
    }

    /** Стежить за аудіорежимом кожні 300 мс: коли почалася розмова,
     * дзвін скінчився або минуло 40 с — зупиняємо звук і шлемо
     * [CALL_END]. */
    private fun watchCall(ctx: Context) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var sawRing = false
        val tick = object : Runnable { override fun run() {
            // Returning without reposting ends the loop once the sound has been stopped; a voice
            // that has finished is still watched until the call ends.
            if (watch == null) return              // вже зупинено
            val m = am.mode
            if (m == AudioManager.MODE_RINGTONE) sawRing = true
            val dur = SystemClock.elapsedRealtime() - startedAt
            if (m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION ||
                (sawRing && m == AudioManager.MODE_NORMAL) || dur > 40_000) {
                stopSound(); fire(CALL_END)
            } else main.postDelayed(this, 300)
        }}
        // Kept so stopSound can cancel the pending tick.
        watch = tick
        main.postDelayed(tick, 300)
        listenPhone(ctx)
    }

    /**
     * Програти кліп за [uri] (звичайний Uri або "asset:").
     * [call]              — стежити за дзвінком і зупинити звук після нього
     * [force]             — грати через потік медіа незалежно від режиму дзвінка
     */
    fun playSound(ctx: Context, uri: String?,
        call: Boolean = false, force: Boolean = false): MediaPlayer? {
        // Releases the previous player and cancels its watch loop and phone listener before a new
        // one is created, so there is never more than one player, tick or telephony listener.
        stopSound()                                   // одне активне програвання
        if (uri.isNullOrEmpty()) return null
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // поза звичайним режимом дзвінка (або з [force]) граємо як медіа
        val muted = force || am.ringerMode != AudioManager.RINGER_MODE_NORMAL
        val player = MediaPlayer()
        return try {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(if (muted) AudioAttributes.USAGE_MEDIA
                                  else AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(if (muted) AudioAttributes.CONTENT_TYPE_MUSIC
                                        else AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                if (uri.startsWith("asset:")) {
                    // The part after the prefix is an asset path. Offset and length are passed
                    // because the asset sits inside a larger file, and the descriptor is closed
                    // after setDataSource.
                    ctx.assets.openFd(uri.removePrefix("asset:")).use {
                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                } else {
                    setDataSource(ctx, Uri.parse(uri))
                }
                setOnCompletionListener {
                    // A later playSound may already have replaced current; only the player that is
                    // still current clears the shared state, but every finished player is
                    // released. A call keeps its overlay and watch until the call ends.
                    if (current === it) {
                        current = null
                        if (!call) Overlay.hide()      // при дзвінку оверлей лишаємо
                    }
                    it.release()
                }
                // при помилці скидаємо current і звільняємо плеєр
                setOnErrorListener { mp, _, _ ->
                    if (current === mp) current = null
                    mp.release(); true
                }
                prepare(); start()
                current = this
                // Set after start, so the 40 s limit counts from when playback begins.
                startedAt = SystemClock.elapsedRealtime()
                // під час дзвінка стежимо за його завершенням
                if (call) watchCall(ctx)
            }
        } catch (_: Exception) { player.release(); null }
    }
}
