package app.coroutines

/**
 * Builds segments exactly as SegmentFactory does, so keep the two in step.
 */
object SegmentFactory2 : kotlin.jvm.internal.g_2(), Function2<Long, Segment?, Segment> {
    override fun invoke(id: Long, prev: Segment?): Segment {
        // Read only for its side effect of loading SegmentSettings.
        SegmentSettings.segmentSize
        return Segment(id, prev, 0)
    }
}
