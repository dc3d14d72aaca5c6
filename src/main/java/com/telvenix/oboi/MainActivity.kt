/*
 * Builds the settings screen in code as a vertical list inside a scroll view, with a live preview
 * at the top whose renderer follows the stored scene and tilt setting. Each control writes
 * straight to the shared preferences from Prefs, which the wallpaper service reads. Lists are made
 * by choice, which passes the picked index and an undo to a handler. Clip-backed picks go through
 * fetched, so a value is stored only once its files are on the device. onResume and onPause start
 * and stop the preview, and the two sound buttons round-trip through the system ringtone picker to
 * onActivityResult.
 */
package com.telvenix.oboi

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/** Настройки: живое превью, выбор сцены, роликов, голоса, звуков; обои, доступы, виджет, обновление. */
class MainActivity : Activity() {

    /**
     * Lazy, so Prefs.get first runs inside onCreate, once the activity has a context.
     */
    private val p by lazy { Prefs.get(this) }
    private lateinit var preview: PreviewView
    private lateinit var box: LinearLayout
    private lateinit var accessBtn: Button
    private lateinit var overlayBtn: Button

    /**
     * Minutes for the automatic scene change, in list order; 0 means off and is also the fallback
     * when the stored value is not in the list.
     */
    private val autoMinutes = listOf(0, 5, 15, 30, 60)
    /**
     * Stored voice codes, index-aligned with the four labels of the voice list below.
     */
    private val voices = listOf("auto", "ru", "lt", "it")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any control below can reach Clips.ready or Clips.fetch.
        Clips.init(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16) }
        setContentView(ScrollView(this).apply { addView(box) })

        // Tilt defaults to true here, matching the checkbox and OboiService, so an unset
        // preference reads the same everywhere.
        preview = PreviewView(this).apply { gyro = p.getBoolean(Prefs.GYRO, true) }
        preview.renderer.setScene(Scenes.byId(p.getString(Prefs.SCENE, null)))
        // Width -1 is MATCH_PARENT; the height is two fifths of the screen, e.g. a 2400 px screen
        // gives a 960 px preview.
        box.addView(preview, LinearLayout.LayoutParams(-1, resources.displayMetrics.heightPixels * 2 / 5))

        button("Установить как обои") {
            // Any failure to open the live wallpaper chooser, such as no activity handling the
            // action, is swallowed.
            runCatching {
                startActivity(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this, OboiService::class.java)))
            }
        }

        val scenes = Scenes.all
        // The stored lambda maps the saved id through Scenes.byId, which turns null or unknown ids
        // into a fallback scene, then finds its list index.
        choice("Сюжет", scenes.map { it.title },
            { scenes.indexOf(Scenes.byId(p.getString(Prefs.SCENE, null))) }) { i, undo ->
            fetched(scenes[i].id, undo) {
                // Saved only after the files are ready; OboiService listens for this key and
                // switches the wallpaper itself.
                p.edit().putString(Prefs.SCENE, scenes[i].id).apply()
                preview.renderer.setScene(scenes[i])
            }
        }

        // clips and clipNames share indices: entry 0 is the no-clip option stored as "none", and
        // the rest follow Scenes.clips.
        val clips = listOf("none") + Scenes.clips.map { it.id }
        val clipNames = listOf("Без ролика") + Scenes.clips.map { it.title }
        choice("Ролик на звонок", clipNames, { clips.indexOf(Prefs.callClip(p)) }) { i, undo ->
            fetched(clips[i], undo) { p.edit().putString(Prefs.CALL_CLIP, clips[i]).apply() }
        }
        choice("Ролик на СМС", clipNames, { clips.indexOf(Prefs.smsClip(p)) }) { i, undo ->
            fetched(clips[i], undo) { p.edit().putString(Prefs.SMS_CLIP, clips[i]).apply() }
        }
        // coerceAtLeast(0) shows an unknown stored code as the first entry, "auto"; the voice
        // needs no download, so undo is ignored.
        choice("Язык голоса", listOf("Как на телефоне", "Русский", "Lietuvių", "Italiano"),
            { voices.indexOf(p.getString(Prefs.VOICE, "auto")).coerceAtLeast(0) }) { i, _ ->
            p.edit().putString(Prefs.VOICE, voices[i]).apply()
        }

        button("Звук звонка (если у ролика нет голоса)") { pickSound(Prefs.CALL_SOUND, RingtoneManager.TYPE_RINGTONE) }
        button("Звук СМС (если у ролика нет голоса)") { pickSound(Prefs.SMS_SOUND, RingtoneManager.TYPE_NOTIFICATION) }
        // Uses the same Events.soundFor lookup as the call path in OboiService, so the user hears
        // what a call would play.
        button("▶ Послушать звук звонка") {
            Events.playSound(this, Events.soundFor(this, Events.CALL, Prefs.callClip(p), p.getString(Prefs.CALL_SOUND, null)), force = true)
        }

        box.addView(CheckBox(this).apply {
            text = "Наклон телефона двигает картинку"
            isChecked = p.getBoolean(Prefs.GYRO, true)
            // The preview changes at once; the wallpaper engine picks up the new value through its
            // preference listener.
            setOnCheckedChangeListener { _, on -> p.edit().putBoolean(Prefs.GYRO, on).apply(); preview.gyro = on }
        })
        // Labels are built from autoMinutes so both stay aligned, e.g. 15 becomes "Каждые 15 мин".
        choice("Смена сюжета", autoMinutes.map { if (it == 0) "Выключена" else "Каждые $it мин" },
            { autoMinutes.indexOf(p.getInt(Prefs.AUTO, 0)).coerceAtLeast(0) }) { i, _ ->
            p.edit().putInt(Prefs.AUTO, autoMinutes[i]).apply()
        }

        // Kept in fields so onResume can hide each button once its permission is granted.
        accessBtn = button("Дать доступ к уведомлениям") {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        overlayBtn = button("Разрешить показ поверх других окон") {
            // The package: URI opens the overlay permission page for this app directly, not the
            // list of all apps.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        button("Виджет погоды на экран") {
            // A toast appears only when PogodaWidget.pin returns false.
            if (!PogodaWidget.pin(this)) Toast.makeText(this, "Лаунчер не умеет добавлять виджеты", Toast.LENGTH_SHORT).show()
        }
        button("Обновить приложение") { startActivity(Intent(this, UpdateActivity::class.java)) }

        // Both permissions go into one dialog, and only those not yet granted are listed; if all
        // are granted, nothing is asked.
        val missing = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        preview.start()
        accessBtn.visibility = if (Events.accessGranted(this)) View.GONE else View.VISIBLE
        overlayBtn.visibility = if (Settings.canDrawOverlays(this)) View.GONE else View.VISIBLE
    }

    override fun onPause() {
        preview.stop()
        super.onPause()
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        // Runs for every answer and request code: the weather widget is refreshed after any
        // permission dialog.
        PogodaWidget.refresh(this)
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        // A cancelled picker leaves the stored sound unchanged.
        if (result != RESULT_OK || data == null) return
        @Suppress("DEPRECATION")
        val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Request code 2 means the call sound and any other code means the SMS sound. A null
        // picked URI is stored as an empty string, which pickSound reads as no current choice.
        p.edit().putString(if (code == 2) Prefs.CALL_SOUND else Prefs.SMS_SOUND, uri?.toString() ?: "").apply()
    }

    private fun pickSound(key: String, type: Int) {
        // A missing or empty value gives a null existing URI, so the picker opens with nothing
        // marked.
        val cur = p.getString(key, null)?.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        // The call key uses request code 2 and the SMS key uses 3; onActivityResult maps them back
        // to the key.
        startActivityForResult(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, cur), if (key == Prefs.CALL_SOUND) 2 else 3)
    }

    /** Сначала докачать с сайта, если файлов нет; при неудаче — вернуть прежний выбор. */
    private fun fetched(id: String, undo: () -> Unit, then: () -> Unit) {
        // When the files are present, the change applies at once. Otherwise Clips.fetch runs, and
        // its callback applies the change on success or calls undo, which puts the spinner back on
        // the stored value.
        if (Clips.ready(this, id)) then()
        else Clips.fetch(this, id, true) { ok -> if (ok) then() else undo() }
    }

    /**
     * Each button is added to box as it is created, so the call order here is the on-screen order;
     * the button is returned for callers that keep it.
     */
    private fun button(label: String, click: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { click() }
        box.addView(this)
    }

    /** Выпадающий список; [pick] получает номер и способ вернуть сохранённый выбор. */
    private fun choice(label: String, names: List<String>, stored: () -> Int, pick: (Int, () -> Unit) -> Unit) {
        box.addView(TextView(this).apply { text = label; setPadding(0, 16, 0, 0) })
        box.addView(Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names)
            // stored() is read again on every event, so it always reflects the latest saved value
            // rather than the one at creation.
            setSelection(stored())
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(a: AdapterView<*>?, v: View?, i: Int, id: Long) {
                    // The spinner also reports selections it makes itself, on first layout and
                    // after undo's setSelection. Only an index that differs from the stored one
                    // reaches pick. For example, a failed download resets the list to the stored
                    // item, and that report then stops here without calling pick again.
                    if (i != stored()) pick(i) { setSelection(stored()) }
                }
                override fun onNothingSelected(a: AdapterView<*>?) {}
            }
        })
    }
}
