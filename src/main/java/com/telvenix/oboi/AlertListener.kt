package com.telvenix.oboi

import android.app.Notification
import android.app.WallpaperManager
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Ловит звонок / SMS от любого приложения через доступ к уведомлениям.
 */
class AlertListener : NotificationListenerService() {

    /**
     * Times of the last fired call and SMS, used to drop repeats: within 30 s for calls and within
     * 5 s for SMS.
     */
    private var lastCall = 0L
    private var lastSms = 0L

    // Не полагаемся на одно событие: на части телефонов звонящее уведомление
    // приходит ДО того, как меняется режим звука. Перепроверяем через паузы.
    private val handler = Handler(Looper.getMainLooper())

    /** Известные приложения смс; к ним добавляется стандартное приложение телефона. */
    private val smsApps = setOf(
        "com.samsung.android.messaging",
        "com.google.android.apps.messaging",
        "com.android.mms",
        "com.android.messaging",
    )

    override fun onCreate() {
        super.onCreate()
        Clips.init(this)
    }

    /** Уведомление звонка исчезло — звонок закончен. */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val n = sbn?.notification ?: return
        if (n.category == Notification.CATEGORY_CALL) {
            Events.stopSound(); Events.fire(Events.CALL_END)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        val n = sbn.notification ?: return
        val now = System.currentTimeMillis()

        // Звонок при уже играющем звуке: если трубку сняли (режим разговора),
        // глушим звук. Проверяем дважды — режим меняется не мгновенно.
        if (n.category == Notification.CATEGORY_CALL && Events.isPlaying()) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val stopIfTalking = {
                if (Events.isPlaying() && !Events.isRinging(this) &&
                    (am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION)
                ) {
                    Events.stopSound(); Events.fire(Events.CALL_END)
                }
            }
            // Checks twice, at 400 ms and at 1500 ms. Each check stops only if sound is still
            // playing, the phone no longer rings and the audio mode is a call mode.
            handler.postDelayed({ stopIfTalking() }, 400)
            handler.postDelayed({ stopIfTalking() }, 1500)
            return
        }

        if (n.category == Notification.CATEGORY_CALL) {
            if (wallpaperIsOurs()) {
                // Обои наши — ролик покажут они. Уведомление может прийти
                // раньше, чем начнётся звонок, поэтому проверяем сразу и
                // через 700 мсек.
                if (now - lastCall <= 30_000L) return
                fun check() {
                    // This compares the captured now with lastCall. Once the first check fires,
                    // the 700 ms recheck sees the updated lastCall and does nothing.
                    if (now - lastCall > 30_000L && Events.isRinging(this)) {
                        lastCall = System.currentTimeMillis()
                        Events.fire(Events.CALL)
                    }
                }
                check()
                handler.postDelayed({ check() }, 700)
            } else {
                // Обои не наши — только голос и оверлей, с той же перепроверкой.
                if (now - lastCall <= 30_000L) return
                fun go() {
                    // Skips when a sound is already playing, so the delayed recheck does not start
                    // a second voice.
                    if (now - lastCall > 30_000L && Events.isRinging(this) && !Events.isPlaying()) {
                        lastCall = System.currentTimeMillis()
                        voiceOnly(Events.CALL)
                    }
                }
                go()
                handler.postDelayed({ go() }, 700)
            }
        } else if ((sbn.packageName in smsApps || sbn.packageName == defaultSms())
            && n.flags and Notification.FLAG_GROUP_SUMMARY == 0
            && !sbn.isOngoing
            && now - lastSms > 5_000L
        ) {
            // Stamped before playback, so SMS notifications are blocked for the next 5 s even if
            // this one plays nothing. Group summaries and ongoing notifications never reach this
            // point.
            lastSms = now
            if (wallpaperIsOurs()) Events.fire(Events.SMS) else voiceOnly(Events.SMS)
        }
    }

    /**
     * Null when the lookup throws; then only the listed apps match.
     */
    private fun defaultSms(): String? =
        runCatching { Telephony.Sms.getDefaultSmsPackage(this) }.getOrNull()

    /**
     * An error while reading the wallpaper counts as not ours.
     */
    private fun wallpaperIsOurs(): Boolean = runCatching {
        WallpaperManager.getInstance(this).wallpaperInfo?.packageName == packageName
    }.getOrDefault(false)

    /** Голос и оверлей без наших обоев. */
    private fun voiceOnly(type: String) {
        val p = Prefs.get(this)
        val scene = if (type == Events.CALL) Prefs.callClip(p) else Prefs.smsClip(p)
        if (scene == "none") return
        // When files are missing, this starts a download with no toast and drops this event. A
        // later event plays once the files are in place.
        if (!Clips.ready(this, scene)) { Clips.fetch(this, scene, false); return }
        val pick = p.getString(if (type == Events.CALL) Prefs.CALL_SOUND else Prefs.SMS_SOUND, null)
        // A call, or an SMS whose sound started, keeps the overlay for 40 s; otherwise it stays 9
        // s.
        val player = Events.playSound(this, Events.soundFor(this, type, scene, pick), type == Events.CALL)
        // Звонок — оверлей держится дольше (до 40с).
        Overlay.show(this, scene, if (type == Events.CALL || player != null) 40_000L else 9_000L,
            type == Events.CALL)
    }
}
