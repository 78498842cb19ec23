/*
 * Finds which Jetpack Compose element lies under a user's gesture by reading the Compose semantics
 * tree through reflection. A gesture call records overlay mode and the screen tag, then runs the
 * lookup on the main thread, posting it there when called from another thread. The semantics tree
 * is walked from its root, and every trackable node becomes a ScreenAction with padded
 * screen-space bounds and a text identifier, paired with a warning string. The resulting list is
 * cached in the object's shared state. Once that cache holds entries, a gesture is matched against
 * the list from the previous collection, and only then is the cache rebuilt; fetchNewData can also
 * refresh it between gestures.
 */
package com.uxcam.screenaction.tracker

import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.ViewRootData

internal object ComposeTrackerHelper {

    /**
     * Set on every gesture call and read later by findRootSemanticsNode and fetchNewData, so it
     * reflects the most recent gesture.
     */
    private var isOverlay: Boolean = false
    private const val ANDROID_COMPOSE_VIEW_CLASS = "androidx.compose.ui.platform.AndroidComposeView"
    private const val SEMANTICS_OWNER_FIELD = "semanticsOwner"
    private const val RADIO_BUTTON_WARNING = "RadioButton has no label. Add click listener to wrapping Row/Column."
    /**
     * Resolved lazily once; it stays null if the class cannot be loaded, which makes
     * semanticsOwnerField null and every semantics lookup return null.
     */
    private val androidComposeViewClass by lazy { runCatching { Class.forName(ANDROID_COMPOSE_VIEW_CLASS) }.getOrNull() }
    private val semanticsOwnerField by lazy {
        // Setting isAccessible lets reflection read the field regardless of its declared
        // visibility.
        androidComposeViewClass?.getDeclaredField(SEMANTICS_OWNER_FIELD)?.apply { isAccessible = true }
    }

    private var screenTag: String? = null
    /**
     * Set from the window frame on every gesture, so it follows rotation; traverseAndCollect
     * compares node tops against it.
     */
    private var screenHeight: Int = 0

    /**
     * Each type pairs a label, used in identifiers and as the ScreenAction type, with an event
     * code that is copied into ScreenAction.event.
     */
    enum class NodeType(val label: String, val eventType: Int) {
        EDIT_TEXT("EditText", 2),
        RADIO_BUTTON("RadioButton", 1),
        BUTTON("Button", 1),
        SWITCH("Switch", 3),
        SEEK_BAR("Seekbar", 4),
        NOT_SCROLLABLE_VIEW_GROUP(
            "ViewGroup",
            5
        ),
        SCROLLABLE_VIEW_GROUP("ViewGroup", 6),
        TEXT("Text", 7),
        IMAGE("Image", 12),
        UNKNOWN("Unknown", -1);

        object RoleResolver {
            /**
             * The checks run in priority order: an editable field wins over any role, and any node
             * with a click action becomes BUTTON before progress, text or image are considered.
             * For example, a clickable Text or Image node resolves to BUTTON.
             */
            fun resolve(config: SemanticsConfiguration): NodeType {
                val role = config.getOrNull(SemanticsProperties.Role)?.toString()
                val isEditableText = config.getOrNull(SemanticsProperties.EditableText) != null
                val hasSetText = config.contains(SemanticsActions.SetText)
                val hasClick = config.contains(SemanticsActions.OnClick)
                val hasSetProgress = config.contains(SemanticsActions.SetProgress)
                val hasText = !config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
                return when {
                    isEditableText || hasSetText -> EDIT_TEXT
                    role == "Switch" -> SWITCH
                    role == "RadioButton" -> RADIO_BUTTON
                    role == "Button" || hasClick -> BUTTON
                    hasSetProgress -> SEEK_BAR
                    hasText -> TEXT
                    role == "Image" -> IMAGE
                    else -> UNKNOWN
                }
            }
        }
    }

    private const val TAG_EVENT = "UXCam: Event"

    /**
     * Caps only the label-derived part of an identifier, applied after spaces are removed and the
     * label is lowercased.
     */
    private const val MAX_IDENTIFIER_LENGTH = 22
    /**
     * Added on every side of a node's bounds, so the hit area grows by 8 pixels in each dimension.
     */
    private const val BOUNDS_PADDING = 4
    /**
     * Pairs each action with its warning. It is shared across calls and replaced only by a
     * non-empty collection, so an empty traversal keeps the previous list.
     */
    private var cachedScreenActionList: List<Pair<ScreenAction, String>> = emptyList()

    /**
     * Only these types produce ScreenActions; nodes of other types are still traversed so their
     * children can be collected.
     */
    private val trackableNodeTypes = setOf(
        NodeType.RADIO_BUTTON,
        NodeType.BUTTON,
        NodeType.EDIT_TEXT,
        NodeType.IMAGE,
        NodeType.SWITCH,
        NodeType.SEEK_BAR,
        NodeType.TEXT
    )

    /**
     * onResult receives null when the root view is not a ViewGroup or no semantics root is found;
     * otherwise it receives the matched action, or null when no rect contains the point.
     */
    @JvmStatic
    fun getComposeScreenActionOnGesture(
        screenTag: String?,
        viewRoot: ViewRootData,
        gestureData: GestureData,
        isOverlay: Boolean,
        onResult: (ScreenAction?) -> Unit
    ) {
        this.isOverlay = isOverlay

        // A null tag becomes empty, which buildIdentifierString treats the same as having no tag.
        this.screenTag = if (screenTag == null) "" else screenTag
        val viewGroup = viewRoot.view as? ViewGroup ?: run {
            onResult(null)
            return
        }
        screenHeight = viewRoot.winFrame.height()
        // Semantics nodes are read on the main thread, so calls from other threads are posted
        // there and onResult then runs later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                performSemanticsOperations(viewGroup, gestureData, onResult)
            }
            return
        }
        performSemanticsOperations(viewGroup, gestureData, onResult)
    }

    private fun performSemanticsOperations(
        viewGroup: ViewGroup,
        gestureData: GestureData,
        onResult: (ScreenAction?) -> Unit
    ) {
        val rootSemanticsNode = findRootSemanticsNode(viewGroup)
        if (rootSemanticsNode == null) {
            onResult(null)
            return
        }
        val viewOffset = getViewOffset(viewGroup)
        // The counter is set before matching, whether or not any action is found.
        if (gestureData.isSwipe()) {
            ScreenActionTracker.counter = 2
        }
        // Captured before collecting: the first gesture collects and then matches, while later
        // gestures match the previous list and only then refresh it.
        val isListEmpty = cachedScreenActionList.isEmpty()
        if (isListEmpty) {
            val result =
                collectScreenActions(viewOffset, rootSemanticsNode)
            if (result.isNotEmpty()) {
                cachedScreenActionList = result
            }
        }
        val screenAction =
            locateScreenActionInList(cachedScreenActionList, gestureData)
        if (!isListEmpty) {
            val listResult = collectScreenActions(viewOffset, rootSemanticsNode)
            if (listResult.isNotEmpty()) {
                cachedScreenActionList = listResult
            }
        }
        onResult(screenAction)
    }

    /**
     * Screen coordinates of the view's top-left corner. They are added to window-relative node
     * bounds so the rects share the coordinate space that gestures are tested in.
     */
    private fun getViewOffset(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    private fun locateScreenActionInList(
        screenActionList: List<Pair<ScreenAction, String>>,
        gesture: GestureData
    ): ScreenAction? {
        // findLast picks the last containing rect. Traversal adds parents before children, so a
        // nested element wins over its enclosing one: a tap at (20,20) inside a Button at
        // (0,0,200,100) that holds a Text at (10,10,90,40) returns the Text. Actions with a null
        // rect never match.
        val matchedPair = screenActionList.findLast { (screenAction, warning) ->
            val isMatch = screenAction.rect?.contains(gesture.x, gesture.y) ?: false
            if (isMatch) {
                screenAction.name
                screenAction.identifierString
                warning.length
            }
            isMatch
        }
        return matchedPair?.first
    }

    /**
     * Expects the AndroidComposeView itself; any reflection failure yields null.
     */
    private fun extractRootSemanticsNodeFromView(androidComposeView: View): SemanticsNode? {
        return runCatching { extractSemanticsOwner(androidComposeView)?.rootSemanticsNode }
            .getOrElse { null }
    }

    /**
     * Takes the ComposeView's first child as its AndroidComposeView; a missing child or a
     * reflection failure yields null.
     */
    private fun extractRootSemanticsNode(composeView: ComposeView): SemanticsNode? {
        return runCatching {
            val androidComposeView = composeView.getChildAt(0)
            val semanticsOwner = androidComposeView?.let { extractSemanticsOwner(it) }
            semanticsOwner?.rootSemanticsNode
        }.getOrNull()
    }

    private fun extractSemanticsOwner(view: View): SemanticsOwner? {
        // Returns null when the field could not be resolved or its value is not a SemanticsOwner.
        return semanticsOwnerField?.get(view) as? SemanticsOwner
    }

    private fun findRootSemanticsNode(viewGroup: ViewGroup): SemanticsNode? {
        if (isOverlay) {
            // Overlay: look up the AndroidComposeView by its class name
            return findViewByClassName(viewGroup, ANDROID_COMPOSE_VIEW_CLASS)
                ?.let { extractRootSemanticsNodeFromView(it) }
        } else {
            // Otherwise search the hierarchy for a ComposeView
            return findComposeView(viewGroup)?.let { extractRootSemanticsNode(it) }
        }
    }

    /**
     * Searches depth-first in child order and returns the first ComposeView found, without
     * searching inside it.
     */
    private fun findComposeView(parent: ViewGroup): ComposeView? {
        for (i in 0 until parent.childCount) {
            when (val child = parent.getChildAt(i)) {
                is ComposeView -> return child
                is ViewGroup -> findComposeView(child)?.let { return it }
            }
        }
        return null
    }

    /**
     * Matches exact runtime class names, so subclasses do not match. The search is depth-first and
     * the first hit wins.
     */
    private fun findViewByClassName(parent: ViewGroup, className: String): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            when{
                child.javaClass.name == className -> return child
                child is ViewGroup -> findViewByClassName(child, className)?.let { return it }
            }
        }
        return null
    }

    /**
     * Any exception ends collection but keeps the actions gathered so far.
     */
    private fun collectScreenActions(
        viewOffset: Point,
        rootSemanticsNode: SemanticsNode
    ): List<Pair<ScreenAction, String>> {
        val results = mutableListOf<Pair<ScreenAction, String>>()
        try {
            traverseAndCollect(viewOffset, rootSemanticsNode, results)
        } catch (e: Exception) {
            e.message
        }
        return results
    }

    private fun traverseAndCollect(
        viewOffset: Point,
        node: SemanticsNode,
        results: MutableList<Pair<ScreenAction, String>>
    ) {
        // A node outside the vertical range returns before its children are visited, so its whole
        // subtree is skipped. Each call catches its own exceptions, so a failing subtree does not
        // stop its siblings from being visited.
        try {
            // skip nodes already out of view
            if (node.boundsInWindow.top > screenHeight || node.boundsInWindow.bottom <= 0f) return
            val semantics = node.config
            // determine type from semantics
            val type = NodeType.RoleResolver.resolve(semantics)
            // A node is added before its children (pre-order), which is the ordering
            // locateScreenActionInList relies on.
            if (type in trackableNodeTypes) {
                val warning = generateWarningIfNeeded(type, semantics)
                val screenAction = buildScreenAction(node, semantics, type, viewOffset)
                results.add(screenAction to warning)
            }
            node.children.forEach { child ->
                traverseAndCollect(viewOffset, child, results)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    private fun buildScreenAction(
        node: SemanticsNode,
        semantics: SemanticsConfiguration,
        type: NodeType,
        viewOffset: Point
    ): ScreenAction {
        // Window bounds are truncated to Int, shifted by the view's screen offset and padded. For
        // example, bounds (10.7, 20.2, 110.9, 60.5) with offset (0, 80) give Rect(6, 96, 114,
        // 144).
        val bounds = node.boundsInWindow.let { b ->
            Rect(
                b.left.toInt() + viewOffset.x - BOUNDS_PADDING,
                b.top.toInt() + viewOffset.y - BOUNDS_PADDING,
                b.right.toInt() + viewOffset.x + BOUNDS_PADDING,
                b.bottom.toInt() + viewOffset.y + BOUNDS_PADDING
            )
        }
        // extract text/content
        val text = semantics.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
        val contentDesc = semantics.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
        val testTag = semantics.getOrNull(SemanticsProperties.TestTag)
        // The content description is preferred over visible text, then the test tag; if all are
        // missing, the name is empty.
        val label = contentDesc ?: text ?: testTag ?: ""

        // The identifier uses the test tag when present, otherwise the trimmed label. For example,
        // label "Sign In Now" with screen tag "Home" gives "Home/Button/signinnow".
        return ScreenAction(
            node.id,
            buildIdentifierString(
                type.label,
                testTag,
                label.replace(" ", "").lowercase().take(MAX_IDENTIFIER_LENGTH)
            ),
            bounds,
            0f,
            0,
            type.label,
            null,
            null
        ).apply {
            name = label
            event = type.eventType
        }
    }

    /**
     * Builds an identifier string, optionally incorporating the screen tag.
     *
     * @param type The type of UI element (e.g., "Button", "EditText").
     * @param testTag The explicit test tag if provided.
     * @param fallback The fallback label or text of the element.
     * @return A formatted identifier string.
     */
    private fun buildIdentifierString(type: String, testTag: String?, fallback: String): String {
        // Only a non-empty tag adds a prefix segment. A test tag is used verbatim, without the
        // space removal, lowercasing and length cap applied to the fallback.
        return if (!screenTag.isNullOrEmpty()) {
            "${screenTag}/$type/${testTag ?: fallback}"
        } else {
            "$type/${testTag ?: fallback}"
        }
    }

    /**
     * Only a radio button without text gets a warning; every other case returns an empty string,
     * so each pair always carries a non-null warning.
     */
    private fun generateWarningIfNeeded(type: NodeType, semantics: SemanticsConfiguration): String {
        if (type == NodeType.RADIO_BUTTON) {
            if (semantics.getOrNull(SemanticsProperties.Text).isNullOrEmpty()) {
                return RADIO_BUTTON_WARNING
            }
        }
        return ""
    }

    /**
     * Refreshes the cache outside a gesture. It does nothing off the main thread or in overlay
     * mode, expects the view itself to carry the semantics field, and takes its offset from
     * view.rootView; the cache is replaced only when the traversal is non-empty.
     */
    fun fetchNewData(view: ViewGroup) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Thread.currentThread().name
            return
        }
        if (!isOverlay) {
            val viewOffset = getViewOffset(view.rootView)
            val rootSemanticsNode = extractRootSemanticsNodeFromView(view) ?: return
            if (collectScreenActions(viewOffset, rootSemanticsNode).isNotEmpty()) {
                cachedScreenActionList =
                    collectScreenActions(viewOffset, rootSemanticsNode)
            }
        }
    }

}
