package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapea las preferencias a [PlayerConfig]. El segundo campo prefiere la URL de Supabase y el
 * cuarto la API base; si el preferido está vacío se usa el otro, y si ambos lo están, "".
 */
class PlayerConfigCollector(private val collector: FlowCollector<PlayerConfig>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            val base = value[SettingsStore.Keys.API_BASE]?.trim()
            val supa = value[SettingsStore.Keys.SUPABASE_URL]?.trim()
            val deviceId = value[SettingsStore.Keys.DEVICE_ID]
            val supaFirst = supa?.takeUnless { it.isBlank() } ?: base?.takeUnless { it.isBlank() } ?: ""
            val key = value[SettingsStore.Keys.SUPABASE_KEY]?.takeUnless { it.isBlank() } ?: ""
            val baseFirst = base?.takeUnless { it.isBlank() } ?: supa?.takeUnless { it.isBlank() } ?: ""
            collector.emit(PlayerConfig(deviceId, supaFirst, key, baseFirst))
    }
}
