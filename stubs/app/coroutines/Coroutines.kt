// Stand-in for kotlinx-coroutines' channel segment (Segment: id, previous segment, pointer count),
// its size setting, the lock owner (Owner) and the held lock a cancellation releases
// (CancellableJob, with the updater of its owner field).
package app.coroutines

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class Segment(@JvmField val id: Long, @JvmField val prev: Segment?, @JvmField val pointers: Int)

object SegmentSettings {
    @JvmField val segmentSize: Int = Integer.getInteger("kotlinx.coroutines.bufferedChannel.segmentSize", 32)
}

class Owner

class CancellableJob(owner: Any?) {
    @Volatile @JvmField var owner: Any? = owner
    @JvmField val lock = Semaphore(0)

    fun release() = lock.release()

    companion object {
        @JvmField
        val updater: AtomicReferenceFieldUpdater<CancellableJob, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableJob::class.java, Any::class.java, "owner")
    }
}
