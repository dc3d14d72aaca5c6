package com.telvenix.oboi

import android.app.Activity
import android.os.Bundle

/**
 * Spustí instalaci aktualizace a hned se zavře.
 */
class UpdateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.install(this)
        // Closes right after the call and never sets any content of its own.
        finish()
    }
}
