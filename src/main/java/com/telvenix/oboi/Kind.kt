/*
 * Defines six fixed kinds as an enum, with ordinals zero to five in declaration order.
 */
package com.telvenix.oboi

enum class Kind { PHOTO_SPACE, PHOTO, CHAR_NIGHT, CHAR_DAY, CHAR_SUNSET, VIDEO }
