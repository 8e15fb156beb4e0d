// Stand-in for Sentry session-replay options: the view classes to unmask and to mask, and a record
// that a privacy tag decided masking.
package replay

import java.util.concurrent.CopyOnWriteArraySet

class ReplayOptions {
    val unmaskViewClasses: Set<String> = CopyOnWriteArraySet()
    val maskViewClasses: Set<String> = CopyOnWriteArraySet()
    var privacyTagMatched = false
        private set

    fun onPrivacyTagMatched() {
        privacyTagMatched = true
    }
}
