/*
 * Keeps occlusion rules from three sources (API, manual, config) and decides for each screen which
 * full-screen occlusion and which view-level occlusion apply. All rules live in one State held in
 * an AtomicReference. Every write copies the store it changes, edits the copy and publishes a new
 * State through the compare-and-set loop in mutate, so resolve and asDebugString each read one
 * consistent snapshot without locking. Resolution walks the sources in the order api, manual,
 * config and stops at the first one that yields a result. Within a source, screen rules are
 * weighed against defaults, and a priority list picks among types.
 */
package com.uxcam.screenshot.occlusion

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference

class OcclusionDecisionRepositoryImpl : OcclusionDecisionRepository {
    companion object {
        /**
         * Order in which full-screen types are tried, and the first one present wins, so a screen
         * holding both BLUR and AI_TEXT resolves to BLUR. Membership in this list also decides
         * whether removeFromSource touches the full-screen maps.
         */
        private val FULL_PRIORITY = listOf(
            OcclusionType.OVERLAY,
            OcclusionType.BLUR,
            OcclusionType.AI_TEXT
        )

        /**
         * The only type consulted when picking or removing view-level occlusion; any other type
         * stored in the view maps is never returned.
         */
        private val VIEW_PRIORITY = listOf(
            OcclusionType.OCCLUDE_ALL_TEXT_FIELDS
        )

        private fun isFullScreenType(type: OcclusionType): Boolean =
            type in FULL_PRIORITY

        private fun isViewLevelType(type: OcclusionType): Boolean =
            type in VIEW_PRIORITY

        /**
         * Builds the debug view of the full-screen choice, walking sources in the same api,
         * manual, config order as resolveFullScreen. Within a source it first looks for a listed
         * type in the screen's own map. If it finds none, it tries that source's defaults, keeping
         * only rules whose excluded set lacks the screen, before moving on to the next source.
         */
        private fun fullInfo(state: State, id: ScreenId): FullInfo? {
            val stores = listOf(
                Source.API to state.api,
                Source.MANUAL to state.manual,
                Source.CONFIG to state.config
            )

            for ((source, store) in stores) {
                // screen-level
                store.screenFull[id]?.let { map ->
                    for (type in FULL_PRIORITY) {
                        val occlusion = map[type]
                        if (occlusion != null) {
                            // OVERLAY and BLUR are reported as BLOCKING and AI_TEXT as TRANSFORM.
                            // The else branch exists only because when must be exhaustive, since
                            // type always comes from FULL_PRIORITY here.
                            val effect = when (type) {
                                OcclusionType.OVERLAY, OcclusionType.BLUR -> Effect.BLOCKING
                                OcclusionType.AI_TEXT -> Effect.TRANSFORM
                                else -> Effect.BLOCKING
                            }
                            return FullInfo(source, "screen", type, effect)
                        }
                    }
                }

                // default-level (respect excluded)
                if (store.defaultFull.isNotEmpty()) {
                    // Defaults are filtered for this screen: a BLUR default that excludes screen S
                    // is dropped, so for S the search moves on to lower types or the next source.
                    val resolved = EnumMap<OcclusionType, FullScreenOcclusion>(OcclusionType::class.java)
                    for ((type, rule) in store.defaultFull) {
                        if (id !in rule.excluded) {
                            resolved[type] = rule.kind
                        }
                    }
                    for (type in FULL_PRIORITY) {
                        val occlusion = resolved[type]
                        if (occlusion != null) {
                            val effect = when (type) {
                                OcclusionType.OVERLAY, OcclusionType.BLUR -> Effect.BLOCKING
                                OcclusionType.AI_TEXT -> Effect.TRANSFORM
                                else -> Effect.BLOCKING
                            }
                            // Reports the size of the winning rule's whole excluded set, for
                            // example 3 when three screens are exempt; this screen cannot be among
                            // them, or the rule would have been filtered out above.
                            val count = store.defaultFull[type]?.excluded?.size
                            return FullInfo(source, "default", type, effect, count)
                        }
                    }
                }
            }
            return null
        }

        /**
         * Same walk as fullInfo for view-level rules, without an effect; only asDebugString uses
         * it.
         */
        private fun viewInfo(state: State, id: ScreenId): ViewInfo? {
            val stores = listOf(
                Source.API to state.api,
                Source.MANUAL to state.manual,
                Source.CONFIG to state.config
            )

            for ((source, store) in stores) {
                // screen-level
                val screenMap = store.screenView[id]
                if (screenMap != null) {
                    for (type in VIEW_PRIORITY) {
                        val occlusion = screenMap[type]
                        if (occlusion != null) {
                            return ViewInfo(source, "screen", type)
                        }
                    }
                }

                // default-level (respect excluded)
                if (store.defaultView.isNotEmpty()) {
                    val resolved = EnumMap<OcclusionType, ViewLevelOcclusion>(OcclusionType::class.java)
                    for ((type, rule) in store.defaultView) {
                        if (id !in rule.excluded) {
                            resolved[type] = rule.kind
                        }
                    }
                    for (type in VIEW_PRIORITY) {
                        val occlusion = resolved[type]
                        if (occlusion != null) {
                            val count = store.defaultView[type]?.excluded?.size
                            return ViewInfo(source, "default", type, count)
                        }
                    }
                }
            }
            return null
        }
    }

    /**
     * Debug record of the source, scope ("screen" or "default") and type behind the full-screen
     * result; excludedCount is filled only for default scope.
     */
    private data class FullInfo(
        val source: Source,
        val scope: String,
        val type: OcclusionType,
        val effect: Effect,
        val excludedCount: Int? = null
    )

    private data class ViewInfo(
        val source: Source,
        val scope: String,
        val type: OcclusionType,
        val excludedCount: Int? = null
    )

    /**
     * A default rule applies to every screen not listed in excluded, and each store keeps one such
     * rule per type.
     */
    data class DefaultFullRule(val kind: FullScreenOcclusion, val excluded: Set<ScreenId>)
    data class DefaultViewRule(val kind: ViewLevelOcclusion, val excluded: Set<ScreenId>)

    /**
     * Rules from one source: screen rules keyed by screen and then by type, and default rules
     * keyed by type. Stores inside a published State are only read; writers edit a copy.
     */
    data class SourceStore(
        val screenFull: MutableMap<ScreenId, EnumMap<OcclusionType, FullScreenOcclusion>> = HashMap(),
        val defaultFull: EnumMap<OcclusionType, DefaultFullRule> = EnumMap(OcclusionType::class.java),
        val screenView: MutableMap<ScreenId, EnumMap<OcclusionType, ViewLevelOcclusion>> = HashMap(),
        val defaultView: EnumMap<OcclusionType, DefaultViewRule> = EnumMap(OcclusionType::class.java)
    ) {
        fun clear() {
            screenFull.clear()
            defaultFull.clear()
            screenView.clear()
            defaultView.clear()
        }

        /**
         * Copies the outer maps and each per-screen EnumMap, so edits to the result do not reach
         * the published snapshot. Default rule objects are reused as they are, because writers
         * replace them in the map rather than changing them.
         */
        fun copy(): SourceStore {
            val screenFullCopy: MutableMap<ScreenId, EnumMap<OcclusionType, FullScreenOcclusion>> =
                HashMap(screenFull.mapValues { EnumMap(it.value) })
            val defaultFullCopy = EnumMap(defaultFull)
            val screenViewCopy: MutableMap<ScreenId, EnumMap<OcclusionType, ViewLevelOcclusion>> =
                HashMap(screenView.mapValues { EnumMap(it.value) })
            val defaultViewCopy = EnumMap(defaultView)
            return SourceStore(screenFullCopy, defaultFullCopy, screenViewCopy, defaultViewCopy)
        }
    }

    /**
     * Snapshot of all three sources, read in priority order api, then manual, then config.
     */
    data class State(
        val api: SourceStore = SourceStore(),
        val manual: SourceStore = SourceStore(),
        val config: SourceStore = SourceStore()
    )

    /**
     * Current snapshot. mutate replaces it whole, and resolve and asDebugString each read it once
     * per call.
     */
    private val state = AtomicReference(State())

    /**
     * Each writer copies only the store it changes and shares the other two with the old snapshot.
     * Copying first matters because mutate may run this lambda more than once, and editing the
     * shared store would expose half-applied or repeated changes to readers.
     */
    override fun applyFromApi(rule: OcclusionRule) = mutate { snap ->
        val newApi = snap.api.copy()
        applyRule(newApi, rule)
        snap.copy(api = newApi)
    }
    /**
     * The whole batch lands in one new snapshot, so readers see none of the rules or all of them.
     * A later rule of the same type and target overwrites an earlier one.
     */
    override fun applyFromApi(rules: List<OcclusionRule>) = mutate { snap ->
        val newApi = snap.api.copy()
        rules.forEach { applyRuleToSource(newApi, it) }
        snap.copy(api = newApi)
    }

    override fun applyFromConfig(rule: OcclusionRule) = mutate { snap ->
        val newConfig = snap.config.copy()
        applyRule(newConfig, rule)
        snap.copy(config = newConfig)
    }
    override fun applyFromConfig(rules: List<OcclusionRule>) = mutate { snap ->
        val newConfig = snap.config.copy()
        rules.forEach { applyRuleToSource(newConfig, it) }
        snap.copy(config = newConfig)
    }

    /**
     * Manual input takes only screen rules here, and removeFromManual requires a screen, so these
     * methods neither add nor remove single manual defaults.
     */
    override fun applyFromManual(rule: ScreenRule) = mutate { snap ->
        val newManual = snap.manual.copy()
        applyRule(newManual, rule)
        snap.copy(manual = newManual)
    }

    /**
     * Empties only the API store; for screens the API had covered, the manual and config rules
     * then decide.
     */
    override fun clearApi() = mutate { snap ->
        val newApi = snap.api.copy()
        newApi.clear()
        snap.copy(api = newApi)
    }

    override fun clearConfig() = mutate { snap ->
        val newConfig = snap.config.copy()
        newConfig.clear()
        snap.copy(config = newConfig)
    }

    override fun clearManual() = mutate { snap ->
        val newManual = snap.manual.copy()
        newManual.clear()
        snap.copy(manual = newManual)
    }

    /**
     * A non-null screen removes that screen's rule of this type; null removes this type's default
     * rule and leaves screen rules in place.
     */
    override fun removeFromApi(type: OcclusionType, screen: ScreenId?) =
        mutate { snap ->
            val newApi = snap.api.copy()
            removeFromSource(newApi, type, screen)
            snap.copy(api = newApi)
        }

    override fun removeFromConfig(type: OcclusionType, screen: ScreenId?) =
        mutate { snap ->
            val newConfig = snap.config.copy()
            removeFromSource(newConfig, type, screen)
            snap.copy(config = newConfig)
        }

    override fun removeFromManual(type: OcclusionType, screen: ScreenId) =
        mutate { snap ->
            val newManual = snap.manual.copy()
            removeFromSource(newManual, type, screen)
            snap.copy(manual = newManual)
        }

    /**
     * Both answers come from the same snapshot, so a concurrent write cannot mix old full-screen
     * rules with new view-level rules.
     */
    override fun resolve(screen: ScreenId): OcclusionDecision {
        val snap = state.get()
        val full = resolveFullScreen(snap, screen)
        val view = resolveViewLevel(snap, screen)

        return OcclusionDecision(full, view)
    }

    /**
     * Produces text shaped like screen=<key> | full={source=…, scope=default, type=BLUR,
     * effect=BLOCKING, excludedCount=2} | view={none}.
     */
    override fun asDebugString(screen: ScreenId): String {
        val snap = state.get()
        val fi = fullInfo(snap, screen)
        val vi = viewInfo(snap, screen)

        val fullTxt = buildString {
            if (fi != null) {
                append("source=").append(fi.source)
                append(", scope=").append(fi.scope)
                append(", type=").append(fi.type)
                append(", effect=").append(fi.effect)
                if (fi.excludedCount != null) append(", excludedCount=").append(fi.excludedCount)
            } else {
                append("none")
            }
        }

        val viewTxt = buildString {
            if (vi != null) {
                append("source=").append(vi.source)
                append(", scope=").append(vi.scope)
                append(", type=").append(vi.type)
                if (vi.excludedCount != null) append(", excludedCount=").append(vi.excludedCount)
            } else {
                append("none")
            }
        }

        return "screen=${screen.key} | full={$fullTxt} | view={$viewTxt}"
    }

    internal fun applyRule(store: SourceStore, rule: OcclusionRule) = applyRuleToSource(store, rule)

    private fun applyRuleToSource(store: SourceStore, rule: OcclusionRule) {
        when (rule) {
            is ScreenRule -> applyToScreen(store, rule)
            is DefaultRule -> applyToDefault(store, rule)
        }
    }

    /**
     * Creates the screen's EnumMap on first use. A rule replaces any earlier rule of the same type
     * for that screen, while rules of other types stay beside it.
     */
    private fun applyToScreen(store: SourceStore, rule: ScreenRule) {
        when (val kind = rule.kind) {
            is FullScreenOcclusion ->
                store.screenFull.getOrPut(rule.screen) {
                    EnumMap(OcclusionType::class.java)
                }[kind.type] = kind

            is ViewLevelOcclusion ->
                store.screenView.getOrPut(rule.screen) {
                    EnumMap(OcclusionType::class.java)
                }[kind.type] = kind
        }
    }

    /**
     * Replaces both the kind and the excluded set of any earlier default of this type; excluded
     * sets are not merged.
     */
    private fun applyToDefault(store: SourceStore, rule: DefaultRule) {
        when (val kind = rule.kind) {
            is FullScreenOcclusion ->
                store.defaultFull[kind.type] = DefaultFullRule(kind, rule.excluded)

            is ViewLevelOcclusion ->
                store.defaultView[kind.type] = DefaultViewRule(kind, rule.excluded)
        }
    }

    /**
     * A type that is in neither priority list changes nothing.
     */
    private fun removeFromSource(store: SourceStore, type: OcclusionType, screen: ScreenId?) {
        if (screen != null) {
            if (isFullScreenType(type)) {
                store.screenFull[screen]?.remove(type)
                // Drops a screen's map once its last type is removed, so no empty per-screen
                // entries build up.
                if (store.screenFull[screen]?.isEmpty() == true) {
                    store.screenFull.remove(screen)
                }
            }
            if (isViewLevelType(type)) {
                store.screenView[screen]?.remove(type)
                if (store.screenView[screen]?.isEmpty() == true) {
                    store.screenView.remove(screen)
                }
            }
        } else {
            if (isFullScreenType(type)) {
                store.defaultFull.remove(type)
            }
            if (isViewLevelType(type)) {
                store.defaultView.remove(type)
            }
        }
    }

    /**
     * The first source with any result wins. With an API default BLUR that excludes screen S and a
     * manual OVERLAY for S, S resolves to the manual OVERLAY.
     */
    private fun resolveFullScreen(snap: State, screen: ScreenId): FullScreenOcclusion? {
        for (store in listOf(snap.api, snap.manual, snap.config)) {
            val result = resolveFullScreenForSource(store, screen)
            if (result != null) return result
        }
        return null
    }

    private fun resolveFullScreenForSource(store: SourceStore, screen: ScreenId): FullScreenOcclusion? {
        val perType = EnumMap<OcclusionType, FullScreenOcclusion>(OcclusionType::class.java)

        // A non-empty screen map hides all of this source's defaults, even those of a higher type:
        // a screen AI_TEXT beats a default OVERLAY from the same source. Defaults count only when
        // the screen has no entries of its own.
        val screenTypes = store.screenFull[screen]
        if (!screenTypes.isNullOrEmpty()) {
            perType.putAll(screenTypes)
        } else {
            for ((type, rule) in store.defaultFull) {
                if (screen !in rule.excluded) {
                    perType[type] = rule.kind
                }
            }
        }

        // Returns the first FULL_PRIORITY type present, and continue skips absent ones. An empty
        // perType falls through to null, so the caller tries the next source.
        for (type in FULL_PRIORITY) {
            return perType[type] ?: continue
        }

        return null
    }

    private fun resolveViewLevel(snap: State, screen: ScreenId): ViewLevelOcclusion? {
        for (store in listOf(snap.api, snap.manual, snap.config)) {
            val result = resolveViewLevelForSource(store, screen)
            if (result != null) return result
        }
        return null
    }

    /**
     * Mirrors resolveFullScreenForSource with VIEW_PRIORITY: if the screen has entries, they
     * replace this source's defaults.
     */
    private fun resolveViewLevelForSource(store: SourceStore, screen: ScreenId): ViewLevelOcclusion? {
        val perType = EnumMap<OcclusionType, ViewLevelOcclusion>(OcclusionType::class.java)

        val screenTypes = store.screenView[screen]
        if (!screenTypes.isNullOrEmpty()) {
            perType.putAll(screenTypes)
        } else {
            for ((type, rule) in store.defaultView) {
                if (screen !in rule.excluded) {
                    perType[type] = rule.kind
                }
            }
        }

        for (type in VIEW_PRIORITY) {
            return perType[type] ?: continue
        }

        return null
    }

    /**
     * Optimistic update: builds a new State from the current one and publishes it only if no other
     * writer swapped in meanwhile; otherwise it rereads and runs transform again. compareAndSet
     * compares by reference, so transform must return a fresh State and leave old untouched.
     */
    private inline fun mutate(crossinline transform: (State) -> State) {
        var old: State
        var new: State
        do {
            old = state.get()
            new = transform(old)
        } while (!state.compareAndSet(old, new))
    }
}
