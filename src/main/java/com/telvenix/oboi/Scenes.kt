/*
 * Defines the catalogue of wallpaper scenes: photo scenes built directly as Scene values, and
 * video scenes built through vs, which derives the .mp4 and .jpg names from the id. The lists are
 * assembled in declaration order: videos and eventOnly make up clips, and the hand-written photos
 * plus shahmati plus videos make up all. Lookups go through byId, which first maps old ids via
 * renamed and falls back to the first scene in all. videoById searches clips without renaming, and
 * next walks all cyclically. The ids used to find scenes live only in these lists, so renaming an
 * id changes what byId and videoById find unless renamed gets a matching entry.
 */
package com.telvenix.oboi

/** Готовые сюжеты. */
object Scenes {

    /**
     * Default visible band for vs when band is omitted. The pair is symmetric around 0.5 (0.5 −
     * 0.15625 and 0.5 + 0.15625), so it spans 0.3125 of the frame height.
     */
    private const val BAND_TOP = 0.34375f
    private const val BAND_BOTTOM = 0.65625f

    /**
     * Order here is the order the videos appear at the tail of all, so it decides what next steps
     * through after the chess photos. Passing band = null keeps the band null, while omitting band
     * gives the default BAND_TOP to BAND_BOTTOM. An explicit pair overrides the default, as for
     * toyota, maska_luna, puzyrik and pantere. alertText is set only where alert is given, so most
     * entries carry a null alert.
     */
    val videos: List<Scene> = listOf(
        vs(
            "masya_kosmos",
            "Масяня-космонавт стучит в стекло",
            alert = "\uD83D\uDC31 Масяня-космонавт: «Тебе СМС!»",
        ),
        vs(
            "mopsik_kosmos",
            "Мопс-космонавт: голос Жоры «Возьми трубку!»",
            alert = "\uD83D\uDC36 Мопс-космонавт: голос Жоры «Возьми трубку!»",
        ),
        vs(
            "freya_kosmos",
            "Фрея-космонавт: песенка на звонок",
            alert = "\uD83D\uDC36 Фрея-космонавт поёт песенку",
        ),
        vs(
            "shkatulka",
            "Музыкальная шкатулка Вселенной",
            alert = "\uD83C\uDFB6 Музыкальная шкатулка Вселенной",
        ),
        // Флаги: band = null, без алерта.
        vs("romani_flag_1", "\uD83D\uDEDE Цыганский флаг развевается", band = null),
        vs("flag_britaniya", "\uD83C\uDDEC\uD83C\uDDE7 Флаг Великобритании развевается", band = null),
        vs("flag_germaniya", "\uD83C\uDDE9\uD83C\uDDEA Флаг Германии развевается", band = null),
        vs("flag_franciya", "\uD83C\uDDEB\uD83C\uDDF7 Флаг Франции развевается", band = null),
        vs("flag_italiya", "\uD83C\uDDEE\uD83C\uDDF9 Флаг Италии развевается", band = null),
        vs("flag_shveycariya", "\uD83C\uDDE8\uD83C\uDDED Флаг Швейцарии развевается", band = null),
        vs("flag_avstriya", "\uD83C\uDDE6\uD83C\uDDF9 Флаг Австрии развевается", band = null),
        vs("flag_rossiya", "\uD83C\uDDF7\uD83C\uDDFA Флаг России развевается", band = null),
        vs("flag_kitay", "\uD83C\uDDE8\uD83C\uDDF3 Флаг Китая развевается", band = null),
        vs("flag_taiwan", "\uD83C\uDDF9\uD83C\uDDFC Флаг Тайваня развевается", band = null),
        vs("flag_gdr", "Флаг ГДР (история) развевается", band = null),
        vs("flag_ssha", "\uD83C\uDDFA\uD83C\uDDF8 Флаг США развевается", band = null),
        vs("flag_ispaniya", "\uD83C\uDDEA\uD83C\uDDF8 Флаг Испании развевается", band = null),
        vs("flag_yaponiya", "\uD83C\uDDEF\uD83C\uDDF5 Флаг Японии развевается", band = null),
        vs("flag_niderlandy", "\uD83C\uDDF3\uD83C\uDDF1 Флаг Нидерландов развевается", band = null),
        vs("flag_malayziya", "\uD83C\uDDF2\uD83C\uDDFE Флаг Малайзии развевается", band = null),
        vs("flag_indiya", "\uD83C\uDDEE\uD83C\uDDF3 Флаг Индии развевается", band = null),
        vs("flag_chehiya", "\uD83C\uDDE8\uD83C\uDDFF Флаг Чехии развевается", band = null),
        vs("flag_polsha", "\uD83C\uDDF5\uD83C\uDDF1 Флаг Польши с гербом развевается", band = null),
        vs("flag_bavariya", "Флаг Баварии развевается", band = null),
        vs("flag_shotlandiya", "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC73\uDB40\uDC63\uDB40\uDC74\uDB40\uDC7F Королевский флаг Шотландии развевается", band = null),
        vs("flag_shtandart_britanii", "\uD83D\uDC51 Королевский штандарт Великобритании развевается", band = null),
        vs("flag_prinsenvlag", "Принсенвлаг — старый флаг Нидерландов развевается", band = null),
        vs("flag_rossiyskaya_imperiya", "Штандарт Российской империи (история) развевается", band = null),
        vs("flag_imperiya_cin", "\uD83D\uDC09 Флаг империи Цин (история) развевается", band = null),
        vs("flag_vifala", "\uD83C\uDF08 Вифала — флаг народов Анд развевается", band = null),
        vs("flag_metisy", "♾ Флаг метисов Канады развевается", band = null),
        vs("flag_znamya_voin", "\u2694 Знамя эпох · воин и солнце", band = null),
        vs("flag_znamya_emblema", "\u2694 Знамя эпох · с эмблемой", band = null),
        vs("flag_znamya_raduga", "\u2694 Знамя эпох · радуга и горы", band = null),
        vs("flag_znamya_roza", "\u2694 Знамя эпох · роза Тюдоров", band = null),
        vs("flag_znamya_hrizantema", "\u2694 Знамя эпох · золотая хризантема", band = null),
        vs("flag_znamya_polumesyac", "\u2694 Знамя эпох · полумесяц и звёзды", band = null),
        vs("toyota", "Крузик и Лиза", band = 0.34739584f to 0.65052086f),
        vs("slonik_prazdnik", "Слоник-такси на празднике"),
        vs("slonik_sneg", "Слоник-танк в снегу"),
        vs("slonik_more", "Слоник у моря"),
        vs("lala_vzlet", "Лала моргает и взлетает"),
        vs("lala_platochek", "Люся завязывает платочек Лале"),
        vs("lala_letit", "Лала летит над морем"),
        vs(
            "masya_oblako",
            "Масяня спит на облаке",
            alert = "\uD83D\uDC31 Масяня на облаке: «Тебе СМС!»",
        ),
        vs("mars_mashinka", "Машинка везёт Масяню и Фрею по Марсу"),
        vs("mars_vecher", "Вечер на Марсе: Шурик, Ляля, Масяня и Фрея"),
        vs("mashinka_shotlandiya", "Машинка в Шотландии"),
        vs("mashinka_meksika", "Машинка в Мексике"),
        vs("mashinka_oglyadka", "Машинка оглядывается"),
        vs("slonik_kitay", "Слоник в Китае"),
        vs("slonik_meksika", "Слоник в Мексике"),
        vs("slonik_shotlandiya", "Слоник в Шотландии"),
        vs(
            "toyota_taksi",
            "Такси поёт на звёздной дороге",
            alert = "\uD83D\uDE95 Такси поёт «Би-би, тебе звонят»",
        ),
        vs(
            "toyota_dzhip",
            "Джип-Тойота поёт «Би-би»",
            alert = "\uD83D\uDE99 Джип поёт «Би-би»",
        ),
        vs(
            "toyota_senelis",
            "Дедушка-Тойота поёт «Би-би»",
            alert = "\uD83D\uDE97 Дедушка-Тойота поёт «Би-би»",
        ),
        vs(
            "maska_luna",
            "Ракета Маска летит к Луне",
            band = 0.21875f to 0.53489584f,
        ),
        vs("nikola_more", "Никола едет вдоль моря"),
        vs(
            "puzyrik",
            "Шарик Пузырик над лавандой",
            band = 0.119791664f to 0.4359375f,
        ),
        vs("dedushka_pyh", "Дедушка Пых на старом мосту"),
        vs("chasiki_brilliant_turbiyon", "\uD83D\uDD70 Мадемуазель Бриллиант и Месье Турбийон", band = null),
        vs(
            "pantere",
            "Пантеры: подача в прыжке — «Per te, salto nel cielo»",
            band = 0.078125f to 0.39427084f,
            alert = "\uD83C\uDFD0 Forza Pantere! «Per te, salto nel cielo»",
        ),
        // Вселенная звука: 18 фрагментов, полоса по умолчанию.
        vs("zvuk_01", "\uD83C\uDF0C Вселенная звука · Мгла и первые нотки"),
        vs("zvuk_02", "\uD83C\uDF0C Вселенная звука · Лента-мелодия"),
        vs("zvuk_03", "\uD83C\uDF0C Вселенная звука · Нотки в спираль"),
        vs("zvuk_04", "\uD83C\uDF0C Вселенная звука · Вспышка ядра"),
        vs("zvuk_05", "\uD83C\uDF0C Вселенная звука · Рождение Земли"),
        vs("zvuk_06", "\uD83C\uDF0C Вселенная звука · Явление с Солнцем"),
        vs("zvuk_07", "\uD83C\uDF0C Вселенная звука · Земля и Луна"),
        vs("zvuk_08", "\uD83C\uDF0C Вселенная звука · Камера отъезжает"),
        vs("zvuk_09", "\uD83C\uDF0C Вселенная звука · Солнечная система"),
        vs("zvuk_10", "\uD83C\uDF0C Вселенная звука · Облёт Сатурна"),
        vs("zvuk_11", "\uD83C\uDF0C Вселенная звука · Юпитер и кометы"),
        vs("zvuk_12", "\uD83C\uDF0C Вселенная звука · Облёт системы"),
        vs("zvuk_13", "\uD83C\uDF0C Вселенная звука · Звёзды-цветы"),
        vs("zvuk_14", "\uD83C\uDF0C Вселенная звука · Кульминация галактики"),
        vs("zvuk_15", "\uD83C\uDF0C Вселенная звука · Млечный Путь"),
        vs("zvuk_16", "\uD83C\uDF0C Вселенная звука · Музыка затихает"),
        vs("zvuk_17", "\uD83C\uDF0C Вселенная звука · Возвращение к Земле"),
        vs("zvuk_18", "\uD83C\uDF0C Вселенная звука · Рассвет"),
    )

    /** Видео только для событий: в [all] не входят. */
    val eventOnly: List<Scene> = listOf(
        vs("lala_morgaet", "Лала моргает"),
    )

    /** Все видео, включая [eventOnly]. */
    val clips: List<Scene> = videos + eventOnly

    /** Старые id → новые. */
    private val renamed = mapOf(
        "lala_morgaet" to "lala_vzlet",
    )

    /** Шахматные сюжеты (фото). */
    val shahmati: List<Scene> = listOf(
        Scene("shah_korol_zhora", "Шахматы: Король Жора", file = "shah_korol_zhora.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_korol_hod", "Шахматы: Король идёт по доске", file = "shah_korol_hod.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_korol_mudrets", "Шахматы: Король-мудрец", file = "shah_korol_mudrets.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_koroleva_buben", "Шахматы: Королева с бубном", file = "shah_koroleva_buben.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_koroleva_siniy", "Шахматы: Королева в синем", file = "shah_koroleva_siniy.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_koroleva_rytsar", "Шахматы: Королева-рыцарь", file = "shah_koroleva_rytsar.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_koroleva_kosmos", "Шахматы: Королева-космонавт", file = "shah_koroleva_kosmos.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_ladya", "Шахматы: Ладья-башня", file = "shah_ladya.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_kon_vsadnik", "Шахматы: Конь со всадником", file = "shah_kon_vsadnik.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_slon", "Шахматы: Слоник", file = "shah_slon.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_peshka_devochka", "Шахматы: Пешка-девочка", file = "shah_peshka_devochka.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_peshka_malchik", "Шахматы: Пешка-мальчик", file = "shah_peshka_malchik.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_peshka_korol", "Шахматы: Пешка-король", file = "shah_peshka_korol.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_chyorny_korol", "Шахматы: Чёрный король", file = "shah_chyorny_korol.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_chyornaya_koroleva", "Шахматы: Чёрная королева", file = "shah_chyornaya_koroleva.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_chyorny_slon", "Шахматы: Чёрный слон", file = "shah_chyorny_slon.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_faraon", "Шахматы: Фараон", file = "shah_faraon.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_dzhinn", "Шахматы: Джинн", file = "shah_dzhinn.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_einshteyn", "Шахматы: Эйнштейн", file = "shah_einshteyn.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_shekspir", "Шахматы: Шекспир", file = "shah_shekspir.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_admiral", "Шахматы: Адмирал", file = "shah_admiral.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_kovboy", "Шахматы: Ковбой", file = "shah_kovboy.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_prishelets", "Шахматы: Король-пришелец", file = "shah_prishelets.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_getman", "Шахматы: Гетман", file = "shah_getman.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_syshchik", "Шахматы: Сыщик", file = "shah_syshchik.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_rytsar_roza", "Шахматы: Рыцарь с розой", file = "shah_rytsar_roza.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_pevitsa", "Шахматы: Певица", file = "shah_pevitsa.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_kazachka", "Шахматы: Казачка с саблей", file = "shah_kazachka.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_devochka_vedra", "Шахматы: Девочка с вёдрами", file = "shah_devochka_vedra.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("shah_gospodin", "Шахматы: Господин в цилиндре", file = "shah_gospodin.jpg", kind = Kind.PHOTO, focusY = 0.5f),
    )

    /**
     * Object properties are initialised top to bottom, so all must stay below shahmati and videos;
     * moved above them, it would read them before they are set. The first element, kosmos, is the
     * fallback for byId and the wrap target for next, and it is the only scene here with
     * Kind.PHOTO_SPACE. Entries of eventOnly are not added, so byId and next cannot reach them by
     * their own ids.
     */
    val all: List<Scene> = listOf(
        Scene("kosmos", "Космос: Шурик, Ляля, Масяня и Фрея", file = "kosmos.jpg", kind = Kind.PHOTO_SPACE, focusY = 0.58f),
        Scene("lala_lyusya", "Люся и Лала на аэродроме", file = "lala_lyusya.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("lala_more", "Лала над морем", file = "lala_more.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("kapitany", "Два капитана", file = "kapitany.jpg", kind = Kind.PHOTO, focusY = 0.55f),
        Scene("angar", "Ангар самолётиков", file = "angar.jpg", kind = Kind.PHOTO, focusY = 0.55f),
        Scene("kaya", "Семья", file = "kaya.jpg", kind = Kind.PHOTO, focusY = 0.5f),
        Scene("semya_mashinka", "Семья в машинке с Фреей и Масяней", file = "semya_mashinka.jpg", kind = Kind.PHOTO, focusY = 0.5f),
    ) + shahmati + videos

    /** Видео-сюжет: файл <id>.mp4, превью <id>.jpg; band — видимая полоса кадра по y (от, до). */
    private fun vs(
        id: String,
        title: String,
        band: Pair<Float, Float>? = BAND_TOP to BAND_BOTTOM,
        alert: String? = null,
    ): Scene {
        // For videos, file holds the .mp4 name and the .jpg goes to previewFile. Every video
        // gets focusY 0.5 and sway 0, whatever band it has. A null band or alert is passed
        // through unchanged.
        return Scene(
            id = id,
            title = title,
            file = "$id.mp4",
            kind = Kind.VIDEO,
            focusY = 0.5f,
            sway = 0f,
            previewFile = "$id.jpg",
            band = band,
            alertText = alert,
        )
    }

    /**
     * Resolves a stored id to a scene that always exists: a null, unknown or event-only id never
     * fails but yields the first scene of all. If two scenes shared an id, find would return the
     * earlier one in list order.
     */
    fun byId(id: String?): Scene {
        // Old ids are translated before the search, so "lala_morgaet" resolves to the lala_vzlet
        // scene here even though a scene with id lala_morgaet exists in eventOnly. A null id is
        // simply absent from renamed and passes through as null.
        val realId = renamed[id] ?: id
        // With a null or unmatched realId, find returns null and the elvis falls back to
        // all.first(), which is kosmos.
        return all.find { it.id == realId } ?: all.first()
    }

    /**
     * Unlike byId, this applies no renaming and has no fallback. It searches clips, so event-only
     * videos such as lala_morgaet are found by their own id, and a null or unknown id returns
     * null, which the caller must handle.
     */
    fun videoById(id: String?): Scene? = clips.find { it.id == id }

    /** Следующий сюжет в [all]; после последнего — первый. */
    fun next(id: String?): Scene {
        // indexOfFirst gives −1 when the id is null, unknown, event-only or an old name from
        // renamed, since no renaming is applied here.
        val i = all.indexOfFirst { it.id == id }
        // Example: i = 0 (kosmos) gives 1, the lala_lyusya scene. For the last index, n − 1, the
        // result is n % n = 0, wrapping to kosmos. For i = −1 it is (0 + n) % n = 0, so an unfound
        // id also restarts at the first scene. Since i is never below −1, i + 1 is never negative.
        return all[((i + 1) % all.size + all.size) % all.size]
    }
}
