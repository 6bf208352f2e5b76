/*
 * Supplies the dashboard's fixed Spanish and Galician texts and its locale-aware date formatting.
 * labels and wmoDescription choose by PlayerLocale. javaLocale turns a PlayerLocale into a
 * java.util.Locale, and both dateFormat and weekdayShort call it before they format anything. Each
 * label set is built once with the object, so every call returns the same shared instance.
 */
package com.lanvovia.player.util

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object DashboardStrings {
    /**
     * Spanish label set, returned as the same instance on every call for PlayerLocale.ES.
     */
    private val es = DashboardLabels(
        communication = "COMUNICACIÓN",
        screen = "PANTALLA",
        paired = "● Emparejada",
        time = "HORA",
        weather = "TIEMPO",
        news = "NOTICIAS",
        center = "EL CENTRO",
        feels = "Sensación",
        feelsShort = "Sens.",
        humidity = "Humedad",
        humidityShort = "Hum.",
        wind = "Viento",
        weatherUnavailable = "Tiempo no disponible",
        loadingWeather = "Cargando tiempo…",
        noNews = "Aún no hay noticias publicadas.",
        noPhotos = "Sin fotos del centro todavía.",
        featured = "DESTACADO",
        messageAdmin = "Mensaje al administrador",
        playlistsAvailable = "Listas disponibles",
        close = "Cerrar",
        notificationsTitle = "Notificaciones",
        notifications = "Actividad reciente",
        notificationsEmpty = "Aún no hay eventos en esta pantalla.",
        notificationAlert = "Aviso",
        notificationPlaylist = "Lista",
        notificationMessage = "Mensaje",
        wakeSettings = "Ajustes despertar",
    )

    /**
     * Galician counterpart of es with the same fields; several entries, such as time, featured and
     * the notification kinds, are spelled the same in both.
     */
    private val gl = DashboardLabels(
        communication = "COMUNICACIÓN",
        screen = "PANTALLA",
        paired = "● Emparellada",
        time = "HORA",
        weather = "TEMPO",
        news = "NOVAS",
        center = "O CENTRO",
        feels = "Sensación",
        feelsShort = "Sens.",
        humidity = "Humidade",
        humidityShort = "Hum.",
        wind = "Vento",
        weatherUnavailable = "Tempo non dispoñible",
        loadingWeather = "Cargando tempo…",
        noNews = "Aínda non hai novas publicadas.",
        noPhotos = "Sen fotos do centro aínda.",
        featured = "DESTACADO",
        messageAdmin = "Mensaxe ao administrador",
        playlistsAvailable = "Listas dispoñibles",
        close = "Pechar",
        notificationsTitle = "Notificacións",
        notifications = "Actividade recente",
        notificationsEmpty = "Aínda non hai eventos nesta pantalla.",
        notificationAlert = "Aviso",
        notificationPlaylist = "Lista",
        notificationMessage = "Mensaxe",
        wakeSettings = "Axustes despertar",
    )

    /**
     * The when has no else branch, so it has to match every PlayerLocale case; a new locale needs
     * a branch here and another in wmoDescription.
     */
    fun labels(locale: PlayerLocale): DashboardLabels =
        when (locale) {
            PlayerLocale.ES -> es
            PlayerLocale.GL -> gl
        }

    // Maps a WMO weather interpretation code to a short localized description.
    fun wmoDescription(code: Int, locale: PlayerLocale): String =
        when (locale) {
            // Branches are tried top to bottom, so each bound is the upper end of a range: code 61
            // passes 0, 3, 48 and 57 and stops at 67, giving Lluvia. Anything above 99 gives a
            // dash, and a negative code lands on the second branch.
            PlayerLocale.ES -> when {
                code == 0 -> "Despejado"
                code <= 3 -> "Parcialmente nublado"
                code <= 48 -> "Niebla"
                code <= 57 -> "Llovizna"
                code <= 67 -> "Lluvia"
                code <= 77 -> "Nieve"
                code <= 82 -> "Chubascos"
                code <= 86 -> "Nevadas"
                code <= 99 -> "Tormenta"
                else -> "—"
            }
            PlayerLocale.GL -> when {
                code == 0 -> "Despexado"
                code <= 3 -> "Parcialmente nubrado"
                code <= 48 -> "Néboa"
                code <= 57 -> "Orballo"
                code <= 67 -> "Choiva"
                code <= 77 -> "Neve"
                code <= 82 -> "Chuvascos"
                code <= 86 -> "Nevaradas"
                code <= 99 -> "Tormenta"
                else -> "—"
            }
        }

    /**
     * Galician uses the gl-ES tag and Spanish uses es-ES; if building either one throws, a
     * Spanish-Spain Locale is used instead.
     */
    fun javaLocale(locale: PlayerLocale): Locale =
        if (locale == PlayerLocale.GL) {
            runCatching { Locale.forLanguageTag("gl-ES") }.getOrDefault(Locale("es", "ES"))
        } else {
            runCatching { Locale.forLanguageTag("es-ES") }.getOrDefault(Locale("es", "ES"))
        }

    /**
     * Tries the pattern with quoted 'de' literals in the player's locale first; if building it
     * throws, it retries a pattern without those literals in the device default locale.
     */
    fun dateFormat(locale: PlayerLocale): SimpleDateFormat {
        val jl = javaLocale(locale)
        return runCatching {
            SpainTimeZone.simpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", jl)
        }.getOrElse { SpainTimeZone.simpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()) }
    }

    // Falls back to "MM/dd" taken from the ISO date when it cannot be parsed.
    fun weekdayShort(dateIso: String, locale: PlayerLocale): String {
        val jl = javaLocale(locale)
        // In the fallback, substringAfter drops everything up to the first '-' and the remaining
        // dashes become slashes, so an unparseable x-05-07 yields 05/07; a string with no '-' is
        // returned whole.
        return runCatching {
            val d = LocalDate.parse(dateIso)
            d.format(DateTimeFormatter.ofPattern("EEE", jl))
        }.getOrDefault(dateIso.substringAfter('-').replace('-', '/'))
    }
}
