/*
 * Tracks which views must be hidden in screenshots: views registered by hand, views explicitly
 * allowed, and auto-detected views kept per root. Every mutation goes through onMain, so the
 * WeakHashMaps are only touched on the main thread, and a shared detach listener prunes views as
 * they leave their window. Manual registrations are also saved as view-free descriptors, so
 * bindManualDescriptors can re-occlude matching views when a root is rebuilt. Snapshots merge
 * manual and auto entries, and a view's manual entry takes precedence over its auto entry.
 */
package com.uxcam.screenshot.viewocclusion

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class SensitiveViewRegistryImpl(
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) : SensitiveViewRegistry {

    /**
     * A view is never in both manualOcclude and manualAllow, because registerManual and
     * setManualAllow each remove the view from the other map first.
     */
    private val manualOcclude = WeakHashMap<View, Meta>()
    private val manualAllow   = WeakHashMap<View, Unit>()
    /**
     * Each root's map is cleared and refilled as a whole by replaceAuto.
     */
    private val autoByRoot    = WeakHashMap<ViewRoot, WeakHashMap<View, Meta>>()

    /**
     * Records which views already carry prunerListener, so attachPruner registers it once per
     * view.
     */
    private val listenerAttached = WeakHashMap<View, Boolean>()
    /**
     * Holds descriptors rather than views, so entries outlive detached views; insertion order
     * fixes the order in which bindManualDescriptors tries them.
     */
    private val manualDescriptors = LinkedHashMap<ManualDescriptor, ManualDescriptorEntry>()

    data class Meta(
        val blockGestures: Boolean
    )

    data class ManualDescriptorEntry(
        val descriptor: ManualDescriptor,
        var blockGestures: Boolean
    )

    private fun onMain(block: () -> Unit) {
        // Runs inline on the main thread; from any other thread the block is posted, so the public
        // call returns before the change lands.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post(block)
    }

    data class ManualDescriptor(
        val viewId: Int,
        val contextSignature: String?,
        val windowType: Int?,
        val hierarchyPath: List<Int>?,
        val viewClassName: String?
    ) {
        private fun classMatches(candidate: View): Boolean {
            // A null class name acts as a wildcard.
            return viewClassName == null || candidate.javaClass.name == viewClassName
        }

        // When both sides carry a view id, identity is id + context + window type;
        // otherwise it falls back to the hierarchy path and class name.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ManualDescriptor) return false

            // View.NO_ID on either side means no id, so identity falls back to the path and
            // class comparison below.
            if (viewId != View.NO_ID && other.viewId != View.NO_ID) {
                return viewId == other.viewId &&
                        contextSignature == other.contextSignature &&
                        windowType == other.windowType
            }

            return contextSignature == other.contextSignature &&
                    windowType == other.windowType &&
                    hierarchyPath == other.hierarchyPath &&
                    viewClassName == other.viewClassName
        }

        /**
         * Must agree with equals: a descriptor with an id can equal one without, so the hash is
         * built from context and window type only, which both comparisons check.
         */
        override fun hashCode(): Int {
            var result = contextSignature?.hashCode() ?: 0
            result = result * 31 + (windowType ?: 0)
            return result
        }

        fun matches(rootSignature: String?, rootWindowType: Int?): Boolean {
            // A null field on the descriptor matches any root value, so a descriptor without a
            // window type matches roots of every type.
            val contextOk = contextSignature == null || contextSignature == rootSignature
            val typeOk = windowType == null || windowType == rootWindowType
            return contextOk && typeOk
        }

        fun findCandidate(root: ViewGroup): View? {
            // The id lookup is tried first, but a hit whose class differs falls through to the
            // path walk.
            if (viewId != View.NO_ID) {
                val byId = root.findViewById<View>(viewId)
                if (byId != null && classMatches(byId)) return byId
            }
            val path = hierarchyPath ?: return null
            var current: View = root
            if (path.isEmpty()) {
                return current.takeIf { classMatches(it) }
            }
            // The path is walked from the root downward; for [1, 0] the walk takes the root's
            // child 1, then that view's child 0, and gives up on a non-group or an out-of-range
            // index.
            for (index in path) {
                val group = current as? ViewGroup ?: return null
                if (index < 0 || index >= group.childCount) return null
                current = group.getChildAt(index)
            }
            return current.takeIf { classMatches(it) }
        }

        companion object {
            fun create(view: View): ManualDescriptor? {
                // Returns null when the view's root is not a ViewGroup, so such views are never
                // remembered.
                val rootView = view.rootView as? ViewGroup ?: return null
                // An Activity's decor view has a DecorContext that doesn't lead to the Activity;
                // its first child's context does.
                val signature = signature((rootView.getChildAt(0) ?: rootView).context)
                val windowType = (rootView.layoutParams as? WindowManager.LayoutParams)?.type
                // buildPath can return null, which leaves hierarchyPath null and makes
                // findCandidate rely on the id alone.
                val path = if (rootView == view) emptyList() else buildPath(rootView, view)
                return ManualDescriptor(
                    viewId = view.id,
                    contextSignature = signature,
                    windowType = windowType,
                    hierarchyPath = path,
                    viewClassName = view.javaClass.name
                )
            }

            private fun buildPath(root: ViewGroup, target: View): List<Int>? {
                val path = ArrayList<Int>()
                var current: View? = target
                // Indices are collected from the target upward and then reversed; a target that is
                // child 2 of the root's child 0 gives [2, 0], which becomes [0, 2].
                while (current != null && current != root) {
                    val parent = current.parent as? ViewGroup ?: return null
                    val index = parent.indexOfChild(current)
                    if (index == -1) return null
                    path.add(index)
                    current = parent
                }
                if (current != root) return null
                path.reverse()
                return path
            }
        }
    }

    /**
     * One shared listener serves every view; on detach it drops the view from the occlusion maps
     * but leaves manualAllow and manualDescriptors, so a later bind can still restore it.
     */
    private val prunerListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            val doRemove: () -> Unit = {
                manualOcclude.remove(v)
                autoByRoot.values.forEach { it.remove(v) }
                listenerAttached.remove(v)
            }
            if (Looper.myLooper() == Looper.getMainLooper()) doRemove() else mainHandler.post(doRemove)
        }
    }

    private fun attachPruner(view: View) {
        try {
            // put returns the previous value, so the listener is only touched the first time;
            // removing before adding keeps it from being registered twice.
            if (listenerAttached.put(view, true) != true) {
                view.removeOnAttachStateChangeListener(prunerListener)
                view.addOnAttachStateChangeListener(prunerListener)
            }
        } catch (_: Exception) {}
    }

    private fun recordManualDescriptor(view: View, blockGestures: Boolean) {
        val descriptor = ManualDescriptor.create(view) ?: return
        // An equal descriptor keeps its entry and original key and only has its flag updated, so
        // registering the same view again with false changes the stored flag.
        manualDescriptors[descriptor]?.let {
            it.blockGestures = blockGestures
        } ?: run {
            manualDescriptors[descriptor] = ManualDescriptorEntry(descriptor, blockGestures)
        }
    }

    private fun removeManualDescriptor(view: View) {
        val descriptor = ManualDescriptor.create(view) ?: return
        // Removal uses descriptor equality, so it also drops an entry created from a different
        // view that compares equal.
        manualDescriptors.remove(descriptor)
    }

    /**
     * Membership is decided by identity between the view's current root and the root's view; a
     * failing lookup counts as not in the root.
     */
    private fun inRoot(view: View, root: ViewRoot): Boolean = try { view.rootView === root.viewRoot } catch (_: Exception) { false }

    override fun registerManual(view: View, blockGestures: Boolean) = onMain {
        manualAllow.remove(view)
        manualOcclude[view] = Meta(blockGestures)
        recordManualDescriptor(view, blockGestures)
        attachPruner(view)
    }

    override fun unregisterManual(view: View) = onMain {
        manualOcclude.remove(view)
        // The pruner and the allow map are left as they are.
        removeManualDescriptor(view)
    }

    override fun setManualAllow(view: View) = onMain {
        manualOcclude.remove(view)
        manualAllow[view] = Unit
        // Dropping the descriptor stops bindManualDescriptors from re-occluding a view that is now
        // allowed.
        removeManualDescriptor(view)
        attachPruner(view)
    }

    override fun clearManualAllow(view: View) = onMain {
        // Occlusion is not restored; the view needs registering again.
        manualAllow.remove(view)
    }

    override fun replaceAuto(root: ViewRoot, allAuto: Collection<View>) = onMain {
        val rootMap = autoByRoot.getOrPut(root) { WeakHashMap() }
        rootMap.clear()

        var dropped = 0

        // Allowed views are skipped and counted: 5 views with 2 allowed leave 3 entries and
        // dropped = 2.
        allAuto.forEach { v ->
            if (!manualAllow.containsKey(v)) {
                rootMap[v] = Meta(blockGestures = true)
                attachPruner(v)
            } else {
                dropped++
            }
        }

        // Empty per-root maps are removed rather than kept.
        if (rootMap.isEmpty()) autoByRoot.remove(root)

        SensitiveViewTelemetry.recordAutoReplace(
            root,
            allAuto.size,
            rootMap.size,
            dropped
        )
    }

    private fun buildSnapshot(root: ViewRoot): Set<RegistryEntry> {
        // Manual views are filtered by root; auto views need no filter because they are already
        // keyed by root.
        val manualCount = manualOcclude.keys.count { inRoot(it, root) }
        val autoMap = autoByRoot[root]

        val out = mutableSetOf<RegistryEntry>()
        manualOcclude.forEach { (v, meta) ->
            if (inRoot(v, root)) out.add(RegistryEntry(v, Source.MANUAL, meta.blockGestures))
        }
        autoMap?.forEach { (v, meta) ->
            if (!manualOcclude.containsKey(v)) out.add(RegistryEntry(v, Source.AUTO, meta.blockGestures))
        }

        // The reported auto count is the raw map size and includes views shadowed by manual
        // entries.
        val autoCount = autoMap?.size ?: 0
        SensitiveViewTelemetry.recordSnapshot(root, manualCount, autoCount)
        return out.toSet()
    }

    // Off the main thread this waits briefly for the snapshot; on timeout it returns an empty set.
    override fun allOccludedViews(root: ViewRoot): Set<RegistryEntry> {
        if (Looper.myLooper() == Looper.getMainLooper()) return buildSnapshot(root)
        val latch = CountDownLatch(1)
        var result = emptySet<RegistryEntry>()
        mainHandler.post { result = buildSnapshot(root); latch.countDown() }
        try {
            // The wait is capped at 100 ms; if the posted snapshot has not run by then, the
            // initial empty set is returned.
            latch.await(100, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt()
        }
        return result
    }

    override fun allOccludedViewsAsync(root: ViewRoot, callback: (Set<RegistryEntry>) -> Unit) {
        // The callback always runs on the main thread, either inline or from the posted block.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(buildSnapshot(root))
        } else {
            mainHandler.post {
                callback(buildSnapshot(root))
            }
        }
    }

    // Re-applies remembered manual occlusions to matching views under a newly seen root.
    override fun bindManualDescriptors(root: View) = onMain {
        val group = root as? ViewGroup
        // A root that is not a ViewGroup, or an empty descriptor list, makes this a no-op.
        if (group != null && manualDescriptors.isNotEmpty()) {
            // The signature and window type are derived the same way as in
            // ManualDescriptor.create, so matches compares like with like.
            val rootSignature = signature((group.getChildAt(0) ?: group).context)
            val rootWindowType = (group.layoutParams as? WindowManager.LayoutParams)?.type
            for (entry in manualDescriptors.values) {
                if (!entry.descriptor.matches(rootSignature, rootWindowType)) continue
                val view = entry.descriptor.findCandidate(group) ?: continue
                // Allowed views stay allowed, and views that are already manual keep their own
                // blockGestures value.
                if (manualAllow.containsKey(view) || manualOcclude.containsKey(view)) continue
                manualOcclude[view] = Meta(entry.blockGestures)
                attachPruner(view)
            }
        }
    }

    companion object {
        private const val TAG = "SensitiveViewRegistry"
    }
}
