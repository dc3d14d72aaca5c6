package com.telvenix.oboi

/** Scéna v katalogu obojů. */
data class Scene(
    val id: String,
    val title: String,
    val file: String,
    val kind: Kind,
    /** normalizovaná svislá pozice ohniska */
    val focusY: Float = 0.5f,
    val sway: Float = 1.0f,
    /** bitmapa pro náhled; null → kreslí se 'file' */
    val previewFile: String? = null,
    /** svislé pásmo scény (od, do); null = netřeba */
    val band: Pair<Float, Float>? = null,
    /** upozornění ke scéně; null = žádné */
    val alertText: String? = null,
) {
    /** co která kreslicí cesta má načíst */
    val picture get() = previewFile ?: file
    /**
     * Video status depends only on kind; the file name is never checked.
     */
    val isVideo get() = kind == Kind.VIDEO
}
