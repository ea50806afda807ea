/*
 * Installs a document-start script on the given origin that unregisters service workers and
 * deletes shell-prefixed caches in the top frame only. Where WebView lacks that feature, nothing
 * is installed and the result is false.
 */
package app.zenberex.shell.security

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

object WorkerSweep {
    /**
     * If a worker already controls the page, loading stops and the page reloads after cleanup; a
     * sessionStorage counter allows two such reloads.
     */
    const val SCRIPT = """(() => {
  const sw = navigator.serviceWorker;
  if (!sw || window.top !== window) return;
  let tries = 0;
  const held = !!sw.controller;
  if (held) {
    try {
      tries = Number(sessionStorage.getItem('pearl.workerSweep')) || 0;
      sessionStorage.setItem('pearl.workerSweep', String(tries + 1));
    } catch (e) {}
  }
  const retry = held && tries < 2;
  if (retry) window.stop();
  const done = () => { if (retry) location.reload(); };
  sw.getRegistrations().then((found) => {
    if (!found.length && !held) return;
    return Promise.all(found.map((r) => r.unregister()))
      .then(() => window.caches ? caches.keys() : [])
      .then((keys) => Promise.all(keys.filter((k) => /^(pearl|magpie)-shell-/.test(k)).map((k) => caches.delete(k))))
      .then(done);
  }).catch(done);
})();"""

    @Suppress("RequiresFeature")
    fun atDocumentStart(web: WebView, origin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        // Trailing slashes are stripped so the allowed-origin rule is a bare origin.
        WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, setOf(origin.trimEnd('/')))
        return true
    }
}
