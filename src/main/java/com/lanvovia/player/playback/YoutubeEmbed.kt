package com.lanvovia.player.playback

/** YouTube links to embed player URLs. */
object YoutubeEmbed {
    class Attempt(val embedUrl: String)

    private val idPattern =
        Regex("""(?:youtu\.be/|youtube(?:-nocookie)?\.com/(?:watch\?(?:.*&)?v=|embed/|shorts/|live/|v/))([A-Za-z0-9_-]{11})""")

    /** The 11-character video id of a watch, short, embed or youtu.be link, or null. */
    fun extractVideoId(url: String): String? = idPattern.find(url)?.groupValues?.get(1)

    /** The embed URLs to try, in order; it loops the one video, muted when asked. */
    fun attempts(videoId: String, muted: Boolean, origin: String?): List<Attempt> = listOf(
        Attempt(
            "https://www.youtube.com/embed/$videoId?autoplay=1&mute=${if (muted) 1 else 0}&controls=0" +
                "&loop=1&playlist=$videoId&playsinline=1&rel=0" + (origin?.let { "&origin=$it" } ?: ""),
        ),
    )
}
