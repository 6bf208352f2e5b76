package com.lanvovia.player;

/** Made by the build from pom.xml's properties. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanvovia.player";
    public static final String VARIANT = "${player.variant}";
    public static final boolean BETA = ${player.beta};
    public static final String DEFAULT_SUPABASE_URL = "${player.supabaseUrl}";
    public static final String DEFAULT_SUPABASE_KEY = "${player.supabaseKey}";
    public static final String DEFAULT_API_BASE = "${player.apiBase}";
    public static final String OPEN_METEO_BASE = "${player.openMeteoBase}";
}
