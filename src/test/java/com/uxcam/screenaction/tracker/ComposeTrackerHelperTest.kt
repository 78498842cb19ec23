/*
 * Tests that taps on a small Compose screen resolve to the right ScreenAction through
 * ComposeTrackerHelper.getComposeScreenActionOnGesture, and that the helper's cached element list
 * is filled, given warnings and refreshed. Every test calls showScreen first, which creates
 * activity and composeView and stores the view's screen position in origin. tap adds origin to its
 * coordinates, so tests give positions in the composable's own pixels. The helper is an object
 * whose private cachedScreenActionList and screenHeight, read and reset by reflection, outlast a
 * test along with ScreenActionTracker.counter, so tearDown clears all three.
 */
package com.uxcam.screenaction.tracker

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.uxcam.runWithMainLooper
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.viewRoots
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
// NATIVE mode runs real draw passes, in which Compose lays out what a recomposition added
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeTrackerHelperTest {
    /**
     * Read inside setContent, so setting it true and idling recomposes the Column with a "Forgot"
     * text as its last child. It lands at y 190 to 240, below the 100px button, the 50px Welcome
     * text and the 40px radio.
     */
    private val showForgot = mutableStateOf(false)
    private lateinit var activity: ComponentActivity
    private lateinit var composeView: ComposeView
    /**
     * Filled by showScreen after layout; holds the ComposeView's left and top on screen.
     */
    private val origin = IntArray(2)

    /** A Button "Sign In" (with a separately clickable "Help" inside), a Text and an unlabelled RadioButton, all in dp = px. */
    private fun showScreen() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        composeView = ComposeView(activity).apply {
            setContent {
                Column {
                    Box(Modifier.size(200.dp, 100.dp).clickable(role = Role.Button) {}) {
                        BasicText("Sign In", Modifier.padding(50.dp).size(100.dp, 30.dp))
                        BasicText("Help", Modifier.padding(start = 150.dp, top = 80.dp).size(50.dp, 20.dp).clickable {})
                    }
                    BasicText("Welcome", Modifier.size(200.dp, 50.dp).testTag("Welcome Title"))
                    Box(Modifier.size(40.dp).selectable(selected = false, role = Role.RadioButton) {})
                    if (showForgot.value) BasicText("Forgot", Modifier.size(200.dp, 50.dp))
                }
            }
        }
        activity.setContentView(composeView)
        // Runs the pending layout first, so the location read next is that of the laid-out view.
        idle()
        composeView.getLocationOnScreen(origin)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The callback's value is kept only if the callback runs before the call returns; otherwise
     * the result stays null.
     */
    private fun tap(x: Int, y: Int, swipe: Boolean = false, overlay: Boolean = false, root: ViewRootData = activity.viewRoots()[0]): ScreenAction? {
        var result: ScreenAction? = null
        ComposeTrackerHelper.getComposeScreenActionOnGesture("Home", root, GestureData(origin[0] + x, origin[1] + y, swipe), overlay) { result = it }
        return result
    }

    /**
     * Reaches a private field of the ComposeTrackerHelper object, whose instance is passed as the
     * receiver to get and set.
     */
    private fun field(name: String) = ComposeTrackerHelper::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private fun cached() = field("cachedScreenActionList").get(ComposeTrackerHelper) as List<Pair<ScreenAction, String>>

    @After
    fun tearDown() {
        field("cachedScreenActionList").set(ComposeTrackerHelper, emptyList<Pair<ScreenAction, String>>())
        field("screenHeight").setInt(ComposeTrackerHelper, 0)
        ScreenActionTracker.counter = 0
    }

    @Test
    fun gestureReturnsTheElementUnderIt() {
        showScreen()
        val button = tap(10, 10)!!
        assertEquals("Button", button.type)
        assertEquals("Home/Button/signin", button.identifierString)
        assertEquals("Sign In", button.name)
        assertEquals(1, button.event)
        // The reported rect is the 200x100 box grown by 4px on each side, in screen coordinates.
        assertEquals(Rect(origin[0] - 4, origin[1] - 4, origin[0] + 204, origin[1] + 104), button.rect)
        // Compose merges a clickable's plain text into it, so the text has no node of its own
        assertEquals("Home/Button/signin", tap(60, 60)?.identifierString)
        // an element Compose keeps apart inside the button: the innermost wins
        assertEquals("Home/Button/help", tap(175, 90)?.identifierString)
        // x 300 is right of the 200px-wide Column, so no element lies under it.
        assertNull(tap(300, 300))
        // A root whose view is a plain View rather than Compose content yields no action.
        val plainRoot = ViewRootData(View(activity), Rect(0, 0, 320, 470), activity.window.attributes)
        assertNull(tap(10, 10, root = plainRoot))

        tap(300, 300, swipe = true)
        assertEquals(2, ScreenActionTracker.counter)

        val roots = activity.viewRoots()
        // Waits on the callback through a coroutine to check which looper it is delivered on.
        val (onMain, action) = runWithMainLooper {
            suspendCoroutine { cont ->
                ComposeTrackerHelper.getComposeScreenActionOnGesture("Home", roots[0], GestureData(origin[0] + 10, origin[1] + 10), false) {
                    cont.resume((Looper.myLooper() == Looper.getMainLooper()) to it)
                }
            }
        }
        assertTrue(onMain)
        assertEquals("Sign In", action?.name)
    }

    @Test
    fun afterTurningToPortraitElementsBelowTheLandscapeHeightAreFound() {
        showScreen()
        val portrait = activity.viewRoots()[0]
        // This gesture builds the cache from a 470x120 landscape frame of the same root. The
        // RadioButton, at y 150 to 190, lies below that height.
        tap(10, 10, root = portrait.copy(winFrame = Rect(0, 0, 470, 120)))
        // the first portrait gesture matches the landscape list, then refreshes it at the new height
        tap(20, 170)
        assertEquals("Home/RadioButton/", tap(20, 170)?.identifierString)
    }

    @Test
    fun collectsWarnsRefreshesAndFindsOverlays() {
        showScreen()
        // The first gesture fills the cache with the clickable, selectable and tagged elements in
        // layout order. Each is paired with a warning that is empty when the element has a label.
        assertNotNull(tap(10, 10))
        assertEquals(
            listOf(
                "Home/Button/signin" to "", "Home/Button/help" to "", "Home/Text/Welcome Title" to "",
                "Home/RadioButton/" to "RadioButton has no label. Add click listener to wrapping Row/Column."
            ),
            cached().map { (action, warning) -> action.identifierString to warning }
        )
        // the test tag names the identifier verbatim, while the name keeps the visible text
        assertEquals("Welcome", cached()[2].first.name)

        showForgot.value = true
        idle()
        // The recomposition alone leaves the cache as it was.
        assertTrue(cached().none { it.first.name == "Forgot" })
        // Rebuilds the cache from the ComposeView's first child view.
        ComposeTrackerHelper.fetchNewData(composeView.getChildAt(0) as ViewGroup)
        // the gesture matches the list fetchNewData made: the new text is found on the first tap
        assertEquals("Home/Text/forgot", tap(100, 210)?.identifierString)

        // overlay mode finds the AndroidComposeView by its class name
        assertEquals("Sign In", tap(10, 10, overlay = true)?.name)
    }
}
