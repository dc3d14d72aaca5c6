package com.telvenix.oboi

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.Toast
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Ролики и голоса сцен, которых нет в APK: качаются с сайта при первом
 * включении сцены и дальше живут локально.
 */
object Clips {

    private const val SITE = "https://clips.example/media/oboi/"

    /** Адрес сайта; JVM-свойство oboi.site направляет на другой (стенд). */
    fun site(): String = System.getProperty("oboi.site") ?: SITE

    @Volatile private var appCtx: Context? = null

    /**
     * Запоминает контекст приложения; при смене версии флагов удаляет старые
     * скачанные ролики флагов, чтобы они скачались заново.
     */
    fun init(c: Context) {
        appCtx = c.applicationContext
        val prefs = c.getSharedPreferences("clips", Context.MODE_PRIVATE)
        // A missing key reads as 1, so a fresh install also runs the cleanup once and then stores
        // 2.
        if (prefs.getInt("flags_ver", 1) < 2) {
            dir(c).listFiles()?.forEach {
                if (it.name.startsWith("flag_") || it.name.startsWith("romani_flag")) it.delete()
            }
            prefs.edit().putInt("flags_ver", 2).apply()
        }
    }

    // Язык голоса: выбранный в приложении, иначе язык телефона (lt или it),
    // иначе ru. Подставляется вместо {lang} в имени файла.
    fun lang(): String {
        // Явный выбор языка в приложении (auto = по телефону).
        val chosen = appCtx?.let { Prefs.get(it).getString(Prefs.VOICE, "auto") } ?: "auto"
        // Any other stored value, including auto, falls back to the phone language.
        if (chosen == "it" || chosen == "lt" || chosen == "ru") return chosen
        val l = Locale.getDefault().language
        return when {
            l == "lt" -> "lt"
            l == "it" -> "it"
            else -> "ru"
        }
    }

    /**
     * Resolved at each call, so changing the voice language changes which files ready() requires.
     * That can make a scene need a new download.
     */
    private fun named(n: String) = n.replace("{lang}", lang())

    /**
     * id сцены → пара «голос звонка»,«голос смс» (имена файлов на сайте).
     * Файлы общие на языках; меняется лишь суффикс {lang}.
     */
    val REMOTE = mapOf(
        "mopsik_kosmos"   to ("mopsik_zvonok.m4a"   to "mopsik_sms.m4a"),
        "masya_kosmos"    to ("masya_sms.m4a"        to "masya_sms_{lang}.m4a"),
        "freya_kosmos"    to ("freya_zvonok_{lang}.m4a" to "masya_sms_{lang}.m4a"),
        "masya_oblako"    to ("masya_sms.m4a"        to "masya_sms_{lang}.m4a"),
        "shkatulka"       to ("shkatulka_zvonok.m4a" to "shkatulka_sms.m4a"),
        // Машины — общий голос «бибика»
        "toyota_taksi"    to ("bibi_zvonok.m4a"      to "bibi_sms.m4a"),
        "toyota_dzhip"    to ("bibi_zvonok.m4a"      to "bibi_sms.m4a"),
        "toyota_senelis"  to ("bibi_zvonok.m4a"      to "bibi_sms.m4a"),
        "pantere"         to ("pantere_zvonok.m4a"   to "pantere_sms.m4a"),
    )

    /**
     * Сцены, для которых с сайта качается только ролик id.mp4.
     */
    val REMOTE_SCENES = setOf(
        "romani_flag_1",
        // флаги
        "flag_britaniya", "flag_germaniya", "flag_franciya", "flag_italiya",
        "flag_shveycariya", "flag_avstriya", "flag_rossiya", "flag_kitay",
        "flag_taiwan", "flag_gdr", "flag_ssha", "flag_ispaniya",
        "flag_yaponiya", "flag_niderlandy", "flag_malayziya", "flag_indiya",
        "flag_chehiya", "flag_polsha", "flag_bavariya", "flag_shotlandiya",
        "flag_shtandart_britanii", "flag_prinsenvlag", "flag_rossiyskaya_imperiya", "flag_imperiya_cin",
        "flag_vifala", "flag_metisy",
        "flag_znamya_voin", "flag_znamya_emblema", "flag_znamya_raduga",
        "flag_znamya_roza", "flag_znamya_hrizantema", "flag_znamya_polumesyac",
        "mars_mashinka", "mars_vecher",
        "mashinka_shotlandiya", "mashinka_meksika", "mashinka_oglyadka",
        "slonik_kitay", "slonik_meksika", "slonik_shotlandiya",
        "maska_luna", "nikola_more", "puzyrik", "dedushka_pyh",
        "chasiki_brilliant_turbiyon",
        // звуки
        "zvuk_01", "zvuk_02", "zvuk_03", "zvuk_04", "zvuk_05", "zvuk_06",
        "zvuk_07", "zvuk_08", "zvuk_09", "zvuk_10", "zvuk_11", "zvuk_12",
        "zvuk_13", "zvuk_14", "zvuk_15", "zvuk_16", "zvuk_17", "zvuk_18",
    )

    private fun dir(c: Context): File = File(c.filesDir, "clips").apply { mkdirs() }

    fun local(c: Context, name: String): File = File(dir(c), name)

    fun isRemote(id: String) = id in REMOTE || id in REMOTE_SCENES

    /** Файлы которые нужны для сцены: ролик, голос звонка, голос смс. */
    private fun files(id: String): List<String>? = when {
        // Example: freya_kosmos with lang it needs freya_kosmos.mp4, freya_zvonok_it.m4a and
        // masya_sms_it.m4a.
        id in REMOTE -> REMOTE[id]!!.let { (z, s) -> listOf("$id.mp4", named(z), named(s)) }
        id in REMOTE_SCENES -> listOf("$id.mp4")
        else -> null // ничего качать не надо
    }

    /** Все файлы сцены на месте (или качать нечего). */
    fun ready(c: Context, id: String): Boolean {
        val need = files(id) ?: return true
        // A file of 1000 bytes or less counts as missing, so an empty or cut-off file is fetched
        // again.
        return need.all { local(c, it).length() > 1000 }
    }

    /** Сначала assets, иначе с диска. */
    @Throws(FileNotFoundException::class)
    fun afd(c: Context, file: String): AssetFileDescriptor = try {
        // Assets win over downloads. Any failure here, including a missing asset, falls back to
        // the local file; ParcelFileDescriptor.open throws FileNotFoundException if that file is
        // absent.
        c.assets.openFd("video/$file") // зашит в APK
    } catch (e: Exception) {
        val f = local(c, file)
        AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY),
            0, f.length())
    }

    // Качаем строго по одному: пока идёт закачка, следующая ждёт.
    @Volatile private var busy = false

    /**
     * Докачать сцену с сайта. done() вызывается на главном потоке;
     * toast — показывать «Скачиваю ролик…» и итог.
     */
    fun fetch(c: Context, id: String, toast: Boolean, done: ((Boolean) -> Unit)? = null) {
        val need = files(id) ?: run { done?.invoke(true); return }
        // While another download runs, this retries the same call every 1.5 s on the main thread
        // until busy is cleared.
        if (busy) { Handler(Looper.getMainLooper()).postDelayed({ fetch(c, id, toast, done) }, 1500); return }
        busy = true
        val app = c.applicationContext
        val main = Handler(Looper.getMainLooper())
        if (toast) Toast.makeText(app, "Скачиваю ролик с сайта…", Toast.LENGTH_SHORT).show()
        Thread {
            // all stops at the first failed file and leaves the rest untried. Files already over
            // 1000 bytes are not downloaded again.
            val ok = need.all { name ->
                local(app, name).let { out ->
                    out.length() > 1000 || runCatching {
                        val conn = (URL(site() + name).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 15_000; readTimeout = 30_000
                        }
                        // A reply other than 200 throws inside runCatching and counts as a
                        // failure.
                        check(conn.responseCode == 200) { "http ${conn.responseCode}" }
                        // Writing to a .part file means a partial download never has the final
                        // name that ready() and sound() check.
                        val part = File(out.path + ".part")
                        conn.inputStream.use { inp -> part.outputStream().use { inp.copyTo(it) } }
                        part.renameTo(out)
                    }.isSuccess
                }
            }
            // Cleared before done runs, so done may start another fetch without waiting.
            busy = false
            main.post {
                if (toast) Toast.makeText(app,
                    if (ok) "✅ Ролик готов" else "Не получилось скачать. Проверьте интернет.",
                    Toast.LENGTH_SHORT).show()
                done?.invoke(ok)
            }
        }.start()
    }

    /** Голос к сцене: file:// путь к скачанному файлу, либо null. */
    fun sound(c: Context, type: String, id: String): String? {
        // Only scenes in REMOTE have voices; all others get null.
        val names = REMOTE[id] ?: return null
        val f = local(c, named(if (type == Events.CALL) names.first else names.second))
        return if (f.length() > 1000) "file://" + f.absolutePath else null
    }
}
