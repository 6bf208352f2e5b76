package com.lanvovia.player.util

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Spanish and Galician label sets. Callers pick one through labels().
 */
object DashboardStrings {
    private val es = DashboardLabels(
        electronicCommunication = "COMUNICACIÓN",
        screenHeader = "PANTALLA",
        statusPaired = "● Emparejada",
        timeHeader = "HORA",
        weatherHeader = "TIEMPO",
        newsHeader = "NOTICIAS",
        aboutCenterHeader = "EL CENTRO",
        feelsLikeTemp = "Sensación",
        feelsLikeShort = "Sens.",
        humidity = "Humedad",
        humidityShort = "Hum.",
        wind = "Viento",
        weatherUnavailable = "Tiempo no disponible",
        loadingWeather = "Cargando tiempo…",
        newsEmpty = "Aún no hay noticias publicadas.",
        centerEmpty = "Sin fotos del centro todavía.",
        featuredBadge = "DESTACADO",
        menuSend = "Mensaje al administrador",
        menuLists = "Listas disponibles",
        menuClose = "Cerrar",
        notificationsTitle = "Notificaciones",
        overlayRecent = "Actividad reciente",
        activityEmpty = "Aún no hay eventos en esta pantalla.",
        feedAviso = "Aviso",
        feedList = "Lista",
        feedMessage = "Mensaje",
        feedWakeSchedule = "Ajustes despertar",
    )

    private val gl = DashboardLabels(
        electronicCommunication = "COMUNICACIÓN",
        screenHeader = "PANTALLA",
        statusPaired = "● Emparellada",
        timeHeader = "HORA",
        weatherHeader = "TEMPO",
        newsHeader = "NOVAS",
        aboutCenterHeader = "O CENTRO",
        feelsLikeTemp = "Sensación",
        feelsLikeShort = "Sens.",
        humidity = "Humidade",
        humidityShort = "Hum.",
        wind = "Vento",
        weatherUnavailable = "Tempo non dispoñible",
        loadingWeather = "Cargando tempo…",
        newsEmpty = "Aínda non hai novas publicadas.",
        centerEmpty = "Sen fotos do centro aínda.",
        featuredBadge = "DESTACADO",
        menuSend = "Mensaxe ao administrador",
        menuLists = "Listas dispoñibles",
        menuClose = "Pechar",
        notificationsTitle = "Notificacións",
        overlayRecent = "Actividade recente",
        activityEmpty = "Aínda non hai eventos nesta pantalla.",
        feedAviso = "Aviso",
        feedList = "Lista",
        feedMessage = "Mensaxe",
        feedWakeSchedule = "Axustes despertar",
    )

    /**
     * The when has no else, so a new PlayerLocale value will not compile until it gets a label set
     * here.
     */
    fun labels(locale: PlayerLocale): DashboardLabels =
        when (locale) {
            PlayerLocale.ES -> es
            PlayerLocale.GL -> gl
        }

    // Maps a WMO weather interpretation code to a short localized description.
    fun wmoDescription(code: Int, locale: PlayerLocale): String =
        when (locale) {
            // Branches are tested top to bottom, so each bound only covers codes above the
            // previous one: 45 gives fog, 61 rain, 95 storm. Reordering them changes results.
            // Negative codes reach the "<= 3" branch, and codes above 99 get a dash.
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
            // Keep these bounds the same as the Spanish branch so both languages classify a code
            // alike.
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
     * If building the tag fails, both languages fall back to Spanish (Spain).
     */
    fun javaLocale(locale: PlayerLocale): Locale =
        if (locale == PlayerLocale.GL) {
            runCatching { Locale.forLanguageTag("gl-ES") }.getOrDefault(Locale("es", "ES"))
        } else {
            runCatching { Locale.forLanguageTag("es-ES") }.getOrDefault(Locale("es", "ES"))
        }

    fun dateFormat(locale: PlayerLocale): SimpleDateFormat {
        val jl = javaLocale(locale)
        // If the pattern with literal "de" cannot be built, a plain pattern in the device default
        // locale is used.
        return runCatching {
            SpainTimeZone.simpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", jl)
        }.getOrElse { SpainTimeZone.simpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()) }
    }

    // Falls back to "MM/dd" taken from the ISO date when it cannot be parsed.
    fun weekdayShort(dateIso: String, locale: PlayerLocale): String {
        val jl = javaLocale(locale)
        // "2024-13-40" fails to parse and becomes "13/40". A string with no '-' is returned
        // unchanged, because substringAfter then yields the whole string.
        return runCatching {
            val d = LocalDate.parse(dateIso)
            d.format(DateTimeFormatter.ofPattern("EEE", jl))
        }.getOrDefault(dateIso.substringAfter('-').replace('-', '/'))
    }
}
