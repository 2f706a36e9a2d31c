package com.gartetor.player

import android.content.Context

/** Один движок на всё приложение: создаётся при первом обращении и сразу запускается. */
object App {

    private var engine: Engine? = null

    /**
     * The application context is kept so the engine does not hold on to the Activity that asked
     * first; start runs only on creation.
     */
    fun engine(context: Context): Engine = engine ?: Engine(context.applicationContext).also {
        engine = it
        it.start()
    }
}
