/*
 * Carries the counts from a snapshot check out of a coroutine block through atomic references, so
 * the caller can read them after the block finishes.
 */
package com.uxcam.screenshot.capture

import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [validateOcclusionSnapshotChecks] for [OcclusionProcessor.validateOcclusionSnapshot] and
 * stores its counts: views checked, views missing (not found or detached), views mismatched (hidden).
 */
internal class OcclusionProcessorValidateOcclusionSnapshotClosure(
    private val snapshot: OcclusionSnapshot,
    private val mismatchCount: AtomicReference<Int?>,
    private val processor: OcclusionProcessor,
    private val request: FrameCaptureRequest,
    private val missingCount: AtomicReference<Int?>,
    private val checkedCount: AtomicReference<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The IntRef boxes let validateOcclusionSnapshotChecks increment all three counters in
        // place, and each counter starts at 0.
        val checked = Ref.IntRef()
        val missing = Ref.IntRef()
        val mismatched = Ref.IntRef()
        processor.validateOcclusionSnapshotChecks(snapshot, request, checked, missing, mismatched)
        // The counts are published only after every check returns. If the checks throw, the
        // references keep whatever they held before.
        checkedCount.set(checked.element)
        missingCount.set(missing.element)
        mismatchCount.set(mismatched.element)
    }
}
