package app.coroutines

object SegmentFactory : kotlin.jvm.internal.g_2(), Function2<Long, Segment?, Segment> {
    override fun invoke(id: Long, prev: Segment?): Segment {
        // Read only for its side effect of loading SegmentSettings.
        SegmentSettings.segmentSize
        // Each call builds a new segment linked to prev and never reuses one.
        return Segment(id, prev, 0)
    }
}
