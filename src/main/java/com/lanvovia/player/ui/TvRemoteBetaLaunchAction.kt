package com.lanvovia.player.ui

/** Ejecuta una acción del panel y devuelve su mensaje de estado. */
internal suspend fun tvRemoteBetaLaunchAction(
    block: suspend () -> String,
): String = block()
