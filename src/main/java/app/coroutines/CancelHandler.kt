/*
 * Throwable callback that ignores its cause and releases the job; for any mode other than 0 it
 * first clears the job's field through CancellableJob.updater.
 */
package app.coroutines

import callbacks.ThrowableCallback
import kotlin.jvm.internal.Lambda

class CancelHandler(
    @JvmField val job: CancellableJob,
    @JvmField val owner: Owner,
    @JvmField val mode: Int
) : Lambda<Any?>(1), ThrowableCallback {
    /**
     * The cause is never read, and the result is always Unit.
     */
    override fun invoke(cause: Throwable?): Any? {
        when (mode) {
            0 -> {
                job.release()
            }

            else -> {
                // Drop the stored reference before releasing the job.
                CancellableJob.updater.set(job, null)
                job.release()
            }
        }
        return Unit
    }

}
