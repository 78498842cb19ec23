package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.uxcam.runWithMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class OtherActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class SensitiveViewRegistryTest {
    private val registry = SensitiveViewRegistryImpl()

    /** A started screen of [cls] whose content holds [count] plain views; returns its views. */
    private fun screen(cls: Class<out Activity> = Activity::class.java, count: Int = 3): List<View> {
        val activity = Robolectric.buildActivity(cls).setup().get()
        val content = FrameLayout(activity)
        val views = List(count) { View(activity) }
        views.forEach { content.addView(it) }
        activity.setContentView(content)
        return views
    }

    private fun root(view: View) = ViewRoot(view.rootView)
    private fun occluded(view: View) = registry.allOccludedViews(root(view)).map { it.view to it.source }.toSet()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun manualAllowAutoAndPruningOnMainThread() {
        val (a, b, c) = screen()
        registry.registerManual(a, true)
        assertEquals(setOf(a to Source.MANUAL), occluded(a))
        registry.unregisterManual(a)
        assertTrue(occluded(a).isEmpty())

        // allow overrides an occlusion, and a later occlusion overrides the allow
        registry.registerManual(a, false)
        registry.setManualAllow(a)
        assertTrue(occluded(a).isEmpty())
        registry.registerManual(a, false)
        assertEquals(setOf(a to Source.MANUAL), occluded(a))

        // allowed views stay out of the auto set; manual and auto entries of one root are merged
        registry.setManualAllow(b)
        registry.replaceAuto(root(a), listOf(b, c))
        assertEquals(setOf(a to Source.MANUAL, c to Source.AUTO), occluded(a))

        // another root's views are left out of this root, and this root's out of that one
        val (other) = screen(count = 1)
        registry.registerManual(other, true)
        registry.replaceAuto(root(other), listOf(other))
        assertEquals(setOf(a to Source.MANUAL, c to Source.AUTO), occluded(a))
        assertEquals(setOf(other to Source.MANUAL), occluded(other))

        // a detached view is pruned
        (c.parent as FrameLayout).removeView(c)
        idle()
        assertEquals(setOf(a to Source.MANUAL), occluded(a))
    }

    @Test
    fun callsFromBackgroundThreadAreAppliedOnMain() {
        val (a, b) = screen(count = 2)
        val result = runWithMainLooper {
            registry.registerManual(a, true)
            registry.replaceAuto(root(a), listOf(b))
            registry.allOccludedViews(root(a))
        }
        assertEquals(setOf(RegistryEntry(a, Source.MANUAL, true), RegistryEntry(b, Source.AUTO, true)), result)

        val unregister = Thread { registry.unregisterManual(a) }
        unregister.start(); unregister.join()
        assertEquals(2, occluded(a).size) // queued, not yet applied
        idle()
        assertEquals(setOf(b to Source.AUTO), occluded(a))
    }

    @Test
    fun bindManualDescriptorsReappliesToRecreatedScreen() {
        val (byId, byPath) = screen(count = 2)
        byId.id = 42
        registry.registerManual(byId, true)
        registry.registerManual(byPath, false)

        // the id now sits at another position; the other view is found by path and class
        val (_, newByPath, newById) = screen()
        newById.id = 42
        registry.bindManualDescriptors(newById.rootView)
        assertEquals(
            setOf(RegistryEntry(newById, Source.MANUAL, true), RegistryEntry(newByPath, Source.MANUAL, false)),
            registry.allOccludedViews(root(newById))
        )

        // another screen with the same id and path is not a re-creation of this one
        val (otherById, otherByPath) = screen(OtherActivity::class.java, count = 2)
        otherById.id = 42
        registry.bindManualDescriptors(otherById.rootView)
        assertTrue(occluded(otherByPath).isEmpty())
    }
}
