/*
 * Home-screen weather widget that shows the current conditions and today's high and low from
 * Open-Meteo. load does the fetch on a background thread, for the last known device location or
 * fixed Vilnius coordinates, and pushes one RemoteViews to every given widget id. onUpdate calls
 * load directly, and the public refresh calls it after looking up all placed ids itself. Each
 * build binds a tap broadcast back to this provider: onReceive tries to open an activity in
 * another package and calls refresh if that fails. icon and text turn the weather code into
 * display strings, and pin asks the launcher to place the widget.
 */
package com.telvenix.oboi

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Виджет погоды: данные Open-Meteo, тап — открыть экран погоды в другом приложении,
 * а если не получилось — просто обновить виджет.
 */
class PogodaWidget : AppWidgetProvider() {

    /**
     * Passes the application context because load keeps using it on a worker thread after this
     * callback returns.
     */
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = load(c.applicationContext, ids)

    override fun onReceive(c: Context, i: Intent) {
        // The super call lets the base provider route the standard update broadcasts to onUpdate,
        // so only the custom TAP action is handled here.
        super.onReceive(c, i)
        if (i.action == TAP) {
            // Тап — открыть погоду; если запуск не удался, просто обновить виджет.
            val launched = runCatching {
                // Any exception from startActivity, such as the target activity not being
                // installed, makes isSuccess false. NEW_TASK is needed because a receiver context
                // is not an activity.
                c.startActivity(
                    Intent().setClassName("com.telvenix.zhorik", "com.telvenix.zhorik.WeatherActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
            if (!launched) refresh(c)
        }
    }

    companion object {
        /**
         * The PendingIntent built in load and the check in onReceive share this action string, so
         * changing it in one place only breaks taps.
         */
        private const val TAP = "com.telvenix.oboi.POGODA_TAP"

        fun refresh(c: Context) {
            val mgr = AppWidgetManager.getInstance(c)
            val ids = mgr.getAppWidgetIds(ComponentName(c, PogodaWidget::class.java))
            // With no placed widgets there is nothing to update, so no network request is made.
            if (ids.isNotEmpty()) load(c.applicationContext, ids)
        }

        /**
         * Returns false when the launcher does not support pinning, when the request is refused,
         * or when any call throws.
         */
        fun pin(c: Context): Boolean =
            runCatching {
                val m = AppWidgetManager.getInstance(c)
                m.isRequestPinAppWidgetSupported &&
                    m.requestPinAppWidget(ComponentName(c, PogodaWidget::class.java), null, null)
            }.getOrDefault(false)

        /**
         * Codes not listed, including 3, get the else symbol. Only codes 0, 1 and 2 depend on the
         * day flag.
         */
        private fun icon(code: Int, day: Boolean): String = when (code) {
            0 -> if (day) "\u2600\ufe0f" else "\ud83c\udf19"
            1, 2 -> if (day) "\u26c5" else "\u2601\ufe0f"
            45, 48 -> "\ud83c\udf2b\ufe0f"
            51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> "\ud83c\udf27\ufe0f"
            71, 73, 75, 77, 85, 86 -> "\u2744\ufe0f"
            95, 96, 99 -> "\u26c8\ufe0f"
            else -> "\u2601\ufe0f"
        }

        /**
         * Unknown codes give an empty string, so the text view shows nothing.
         */
        private fun text(code: Int): String = when (code) {
            0 -> "Ясно"
            1 -> "Почти ясно"
            2 -> "Переменная облачность"
            3 -> "Пасмурно"
            45, 48 -> "Туман"
            51, 53, 55 -> "Морось"
            56, 57 -> "Ледяная морось"
            61 -> "Небольшой дождь"
            63 -> "Дождь"
            65 -> "Сильный дождь"
            66, 67 -> "Ледяной дождь"
            71 -> "Небольшой снег"
            73 -> "Снег"
            75 -> "Сильный снег"
            77 -> "Снежная крупа"
            80, 81 -> "Ливень"
            82 -> "Сильный ливень"
            85, 86 -> "Снегопад"
            95 -> "Гроза"
            96, 99 -> "Гроза с градом"
            else -> ""
        }

        /**
         * Returns null without the coarse permission, when no enabled provider has a cached fix,
         * or when the lookup throws. Otherwise it picks the fix with the newest time across all
         * enabled providers, and no fresh fix is requested.
         */
        private fun where(ctx: Context): Pair<Double, Double>? {
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val loc = runCatching {
                lm.getProviders(true)
                    .mapNotNull { lm.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            }.getOrNull() ?: return null
            return loc.latitude to loc.longitude
        }

        private fun load(ctx: Context, ids: IntArray) {
            // Network and Geocoder calls must not run on the main thread, so all the work,
            // including updateAppWidget, runs on a new thread.
            Thread {
                val mgr = AppWidgetManager.getInstance(ctx)
                val views = RemoteViews(ctx.packageName, R.layout.w_pogoda)
                val tap = Intent(ctx, PogodaWidget::class.java).setAction(TAP)
                // The click intent is set before the fetch, so it is present in the failure view
                // too.
                views.setOnClickPendingIntent(
                    R.id.w_root,
                    PendingIntent.getBroadcast(ctx, 41, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
                runCatching {
                    // Without a location these coordinates are used, and the city fallback below
                    // checks where again to tell the two cases apart.
                    val (lat, lon) = where(ctx) ?: (54.6872 to 25.2797) // Вильнюс
                    // Locale.US keeps a dot as the decimal separator, so 54.6872 becomes 54.687.
                    // The base URL can be replaced through the oboi.weather system property.
                    val url = String.format(
                        Locale.US,
                        System.getProperty("oboi.weather", "https://api.open-meteo.com") +
                            "/v1/forecast?latitude=%.3f&longitude=%.3f" +
                            "&current=temperature_2m,weather_code,is_day&daily=temperature_2m_max,temperature_2m_min" +
                            "&timezone=auto&forecast_days=1",
                        lat, lon
                    )
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 10000
                    // Any connection, HTTP or JSON error thrown from here on ends up in onFailure.
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    val cur = json.getJSONObject("current")
                    val day = json.getJSONObject("daily")
                    // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
                    val temp = Math.round(cur.getDouble("temperature_2m")).toInt()
                    val code = cur.getInt("weather_code")
                    // A missing is_day field is treated as daytime.
                    val isDay = cur.optInt("is_day", 1) == 1
                    // With forecast_days=1, index 0 holds today's value.
                    val dMax = Math.round(day.getJSONArray("temperature_2m_max").getDouble(0))
                    val dMin = Math.round(day.getJSONArray("temperature_2m_min").getDouble(0))

                    // Название места через Geocoder; «Вильнюс» подставляется только для координат по умолчанию.
                    val city = runCatching {
                        // If the locality is null or Geocoder throws, the elvis applies. The
                        // default coordinates then get the fallback name, while a real location
                        // gets an empty name that the filter below drops.
                        Geocoder(ctx, Locale("ru")).getFromLocation(lat, lon, 1)?.firstOrNull()?.locality
                    }.getOrNull() ?: if (where(ctx) == null) "Вильнюс" else ""

                    views.setTextViewText(R.id.w_icon, icon(code, isDay))
                    // Only positive values get a plus sign: 0 shows as 0° and -3 as -3°.
                    views.setTextViewText(R.id.w_temp, (if (temp > 0) "+" else "") + "$temp°")
                    views.setTextViewText(R.id.w_text, text(code))
                    // Blank parts are dropped before joining, so an empty city leaves only the
                    // high/low part, e.g. днём +5°, ночью -1°.
                    views.setTextViewText(
                        R.id.w_place,
                        listOf(
                            city,
                            "днём ${if (dMax > 0) "+" else ""}$dMax°, ночью ${if (dMin > 0) "+" else ""}$dMin°"
                        ).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
                    )
                }.onFailure {
                    // All other views keep their layout defaults, and the tap binding set earlier
                    // still applies.
                    views.setTextViewText(R.id.w_text, "Нет связи — коснись, обновлю")
                }
                // Runs on both the success and the failure path, replacing the whole view for
                // every id given.
                mgr.updateAppWidget(ids, views)
            }.start()
        }
    }
}
