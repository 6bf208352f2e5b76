/*
 * Shows one playlist slide, either a web page or a YouTube or Vimeo video embed, in a WebView that
 * sits inside a container clipped to rounded corners, wrapped for Compose by AndroidView. The
 * slide's kind and raw URL are first resolved into the URL to load. For every kind the factory
 * sets up the WebView and a desktop user agent. For the "web" kind it also fits a 1280-pixel-wide
 * viewport to the slide's width and, after each page load, injects scripts that force that
 * viewport and start an up-and-down autoscroll. The factory loads the URL once, update reloads
 * only when the resolved URL changes, and onRelease destroys the WebView.
 */
package com.lanvovia.player.ui.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanvovia.player.playback.YoutubeEmbed

/** Ancho lógico para que sitios “escritorio” rellenen el ancho del slide sin viewport estrecho. */
private const val WEB_FIT_VIEWPORT_CSS = 1280

/**
 * The slide's WebView at full size, clipped to rounded corners. A web page ([fitWidth]) starts at
 * the zoom that makes its desktop-wide viewport exactly fill the slide's width.
 */
class FitWidthWebContainer(context: Context, cornerRadiusPx: Float, private val fitWidth: Boolean) :
    NativeClipContainer(context, cornerRadiusPx) {
    /**
     * Public so the composable's factory and update blocks can configure and load it directly.
     */
    val webView = WebView(context)

    init {
        // Fills the container, so the slide's size is the WebView's size and the native clip
        // covers it.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Writes the radius field inherited from NativeClipContainer, so a changed borderRadiusDp
     * reaches the native clip on recomposition.
     */
    fun setCornerRadius(px: Float) {
        cornerRadiusPx = px
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The scale is a percentage and uses integer division. A 1920-pixel slide gives
        // 1920*100/1280 = 150, so 1280 CSS pixels span the full width. A 1000-pixel slide gives 78
        // after truncation. Zero width is skipped, and non-web kinds keep the default scale.
        if (fitWidth && w > 0) webView.setInitialScale(w * 100 / WEB_FIT_VIEWPORT_CSS)
    }
}

private fun resolvePlaylistEmbedUrl(kind: String?, raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    return when (kind?.lowercase()) {
        "youtube" ->
            YoutubeEmbed.extractVideoId(raw)?.let { id ->
                YoutubeEmbed.attempts(id, true, null).first().embedUrl
            }
                ?: raw
        "vimeo" ->
            Regex("""vimeo\.com/(?:video/)?(\d+)""")
                .find(raw)
                ?.groupValues
                ?.get(1)
                ?.let { "https://player.vimeo.com/video/$it?autoplay=1&muted=1" }
                ?: raw
        else -> raw
    }
}

/**
 * Autoscroll para páginas web en modo signage: oculta las barras de scroll, elige el
 * elemento con más desbordamiento vertical y lo recorre arriba y abajo con pausas en los extremos.
 */
internal const val AUTO_SCROLL_JS = """(function () {
  if (window.__gvtAutoScrollStarted) return;
  window.__gvtAutoScrollStarted = true;

  try {
    var style = document.createElement('style');
    style.textContent =
      'html,body{margin:0!important;padding:0!important;scrollbar-width:none!important}' +
      '::-webkit-scrollbar{display:none!important;width:0!important;height:0!important}';
    (document.head || document.documentElement).appendChild(style);
  } catch (e) {}

  function pickScrollable() {
    var root = document.scrollingElement || document.documentElement || document.body;
    var best = root;
    var bestOverflow = Math.max(0, (root.scrollHeight || 0) - (root.clientHeight || 0));
    var nodes = document.querySelectorAll('body, main, [role="main"], #content, .content, .main, .page, article, section, div');
    for (var i = 0; i < nodes.length; i++) {
      var el = nodes[i];
      if (!el || el.clientHeight < 80) continue;
      var overflow = el.scrollHeight - el.clientHeight;
      if (overflow <= bestOverflow + 8) continue;
      var cs = window.getComputedStyle(el);
      var oy = cs.overflowY;
      if (oy === 'auto' || oy === 'scroll' || oy === 'overlay' || el === document.body || el === document.documentElement) {
        best = el;
        bestOverflow = overflow;
      }
    }
    return best;
  }

  var pxPerSec = 42;
  var pauseMs = 2800;
  var dir = 1;
  var pausedUntil = Date.now() + 1800;
  var last = Date.now();
  var target = null;

  function tick() {
    var now = Date.now();
    var dt = Math.min(0.05, (now - last) / 1000);
    last = now;

    if (!target || now % 2500 < 20) target = pickScrollable();
    if (!target) {
      requestAnimationFrame(tick);
      return;
    }

    var max = Math.max(0, target.scrollHeight - target.clientHeight);
    if (max < 12) {
      requestAnimationFrame(tick);
      return;
    }

    if (now < pausedUntil) {
      requestAnimationFrame(tick);
      return;
    }

    var next = target.scrollTop + dir * pxPerSec * dt;
    if (next >= max - 1) {
      target.scrollTop = max;
      dir = -1;
      pausedUntil = now + pauseMs;
    } else if (next <= 1) {
      target.scrollTop = 0;
      dir = 1;
      pausedUntil = now + pauseMs;
    } else {
      target.scrollTop = next;
    }
    requestAnimationFrame(tick);
  }

  setTimeout(function () {
    target = pickScrollable();
    requestAnimationFrame(tick);
  }, 900);
})();"""

/**
 * Buscamos `<meta name="viewport">` o lo creamos, y fijamos un ancho de escritorio
 * para que el contenido no se maquete como en un móvil.
 */
internal val FORCE_DESKTOP_VIEWPORT_JS: String = """
(function (vw) {
  try {
    var meta = document.querySelector('meta[name="viewport"]');
    if (!meta) {
      meta = document.createElement('meta');
      meta.setAttribute('name', 'viewport');
      (document.head || document.documentElement).appendChild(meta);
    }
    meta.setAttribute('content', 'width=' + vw + ', initial-scale=1, maximum-scale=1, user-scalable=no');
  } catch (e) {}
})($WEB_FIT_VIEWPORT_CSS);
""".trimIndent()

/**
 * Muestra en un WebView contenido web o un vídeo embebido (YouTube, Vimeo).
 * En modo "web" fuerza viewport de escritorio y activa el autoscroll al terminar de cargar.
 */
@Composable
fun PlaylistWebSlide(
    kind: String?,
    url: String,
    modifier: Modifier = Modifier,
    borderRadiusDp: Int = 0,
) {
    // Keyed on kind and url, so the regex and embed lookup rerun only when either changes.
    val embedUrl = remember(kind, url) { resolvePlaylistEmbedUrl(kind, url) ?: url }
    // Only this kind gets the fit-width initial scale and the injected scripts. The comparison
    // ignores case.
    val isWeb = kind?.lowercase() == "web"
    // Not remembered, so it is recomputed with the current density on each composition and pushed
    // into the container by update.
    val radiusPx = with(LocalDensity.current) { borderRadiusDp.dp.toPx() }
    // Clips on the Compose side; the container also clips natively with radiusPx.
    val shape = remember(borderRadiusDp) { RoundedCornerShape(borderRadiusDp.dp) }
    AndroidView(
        modifier = modifier.clip(shape),
        factory = { ctx ->
            FitWidthWebContainer(ctx, radiusPx, isWeb).apply {
                // Lets whatever lies behind the slide show through until the page paints its own
                // background.
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                // Allows embeds to start playing without a tap, which the Vimeo URL's
                // autoplay=1&muted=1 relies on.
                webView.settings.mediaPlaybackRequiresUserGesture = false
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Como una vista de escritorio completa, escalando a los límites del slide.
                webView.settings.loadWithOverviewMode = true
                // Makes the WebView honour the viewport meta tag, so the injected width=1280 takes
                // effect together with the initial scale.
                webView.settings.useWideViewPort = true
                webView.settings.textZoom = 100
                webView.settings.builtInZoomControls = false
                webView.settings.displayZoomControls = false
                // Replaces the default agent with a desktop Chrome string ending in the GVTSignage
                // marker. The check skips this when the marker is already present.
                if (!webView.settings.userAgentString.orEmpty().contains("GVTSignage")) {
                    webView.settings.userAgentString =
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/122.0.0.0 Safari/537.36 GVTSignage"
                }
                webView.webChromeClient = WebChromeClient()
                webView.webViewClient = object : WebViewClient() {
                    // Runs for every finished page load, including later navigations. The
                    // autoscroll script's __gvtAutoScrollStarted flag stops a second loop from
                    // starting in the same document.
                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        super.onPageFinished(view, loadedUrl)
                        if (view == null) return
                        if (!isWeb) return
                        view.evaluateJavascript(FORCE_DESKTOP_VIEWPORT_JS, null)
                        view.evaluateJavascript(AUTO_SCROLL_JS, null)
                        // Both scripts are injected again after 2200 ms for pages that rewrite
                        // their head or content after load. The viewport tag is set again, while
                        // the autoscroll call does nothing if already started. runCatching
                        // swallows any exception from these delayed calls.
                        Handler(Looper.getMainLooper()).postDelayed({
                            runCatching {
                                view.evaluateJavascript(FORCE_DESKTOP_VIEWPORT_JS, null)
                                view.evaluateJavascript(AUTO_SCROLL_JS, null)
                            }
                        }, 2200)
                    }
                }
                // This is the first load. Later URL changes arrive through update.
                webView.loadUrl(embedUrl)
            }
        },
        update = { wrapper ->
            wrapper.setCornerRadius(radiusPx)
            if (wrapper.webView.url != embedUrl) {
                // Reloading only on a differing URL keeps a recomposition with unchanged inputs
                // from restarting the page or video.
                wrapper.webView.loadUrl(embedUrl)
            }
        },
        onRelease = { wrapper ->
            wrapper.webView.destroy()
        },
    )
}
