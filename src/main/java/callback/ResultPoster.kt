package callback

import app.domain.HttpResponse
import app.webview.ConfigHandler

/** Hands a successful global-config response from `domain` to the handler on the main thread. */
class ResultPoster(
    private val callback: ConfigHandler,
    private val response: HttpResponse,
    private val domain: String,
    private val kind: Int
) : Runnable {
    override fun run() = callback.applyRemoteConfig(response)
}
