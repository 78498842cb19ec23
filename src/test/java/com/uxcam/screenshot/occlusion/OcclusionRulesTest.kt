/*
 * Checks how the occlusion decision repository merges rules from three sources (API, manual and
 * config) into a per-screen decision that has a full-screen part and a view-level part. Each test
 * applies rules with the applyFrom calls and reads the outcome through resolve,
 * getFullScreenOcclusion or asDebugString. It then removes or clears rules and checks what takes
 * over. The tests expect an API rule to beat a manual one whatever its type. Within one source,
 * they expect overlay to beat blur and blur to beat AI text.
 */
package com.uxcam.screenshot.occlusion

import android.graphics.Color
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.occlusion.OcclusionType.AI_TEXT
import com.uxcam.screenshot.occlusion.OcclusionType.BLUR
import com.uxcam.screenshot.occlusion.OcclusionType.OCCLUDE_ALL_TEXT_FIELDS
import com.uxcam.screenshot.occlusion.OcclusionType.OVERLAY
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resolution of the occlusion rules set from the API, by hand and from remote config. */
@RunWith(RobolectricTestRunner::class)
class OcclusionRulesTest {
    /**
     * The module comes from getInstance, so its repository keeps rules between tests unless
     * tearDown clears them.
     */
    private val module = ScreenshotModule.getInstance()
    private val repo = module.occlusionDecisionRepository
    private val home = ScreenId("Home")
    private val pay = ScreenId("Pay")
    private val login = ScreenId("Login")
    private val overlay = UXCamOverlay(Color.GREEN)
    private val blur = UXCamBlur(5f)
    private val text = UXCamAITextOcclusion("en")

    @After
    fun tearDown() {
        // All three sources are cleared so that no rule leaks into the next test through the
        // shared repository.
        repo.clearApi()
        repo.clearManual()
        repo.clearConfig()
    }

    @Test
    fun rulesFromEverySourceResolvePerScreen() {
        val fields = UXCamOccludeAllTextFields()
        // Blur is a default that excludes Login, AI text is a rule for Pay alone, and text fields
        // is a default that excludes Home. So Home gets blur with no view rule, and Login gets no
        // full-screen rule but does get text fields.
        repo.applyFromConfig(listOf(DefaultRule(blur, setOf(login)), ScreenRule(pay, text), DefaultRule(fields, setOf(home))))
        assertEquals(OcclusionDecision(blur, null), repo.resolve(home))
        assertEquals(OcclusionDecision(null, fields), repo.resolve(login))
        // Pay's own rule replaces the default blur, which would otherwise outrank AI text.
        assertEquals(text, module.occlusionRulesRepository.getFullScreenOcclusion("Pay"))
        // Pay's screen rule replaced only its full-screen level, so the text-fields default still
        // reaches it.
        assertTrue(repo.shouldOccludeTextFields(pay))
        assertFalse(repo.shouldOccludeTextFields(home))

        repo.applyFromManual(ScreenRule(home, overlay))
        assertEquals(overlay, repo.resolve(home).full)
        repo.applyFromApi(ScreenRule(home, UXCamAITextOcclusion("de")))
        // API wins over manual though overlay outranks AI text.
        assertEquals(UXCamAITextOcclusion("de"), repo.resolve(home).full)
        // AI text is reported with effect TRANSFORM, while blur and overlay report BLOCKING.
        assertEquals("screen=Home | full={source=API, scope=screen, type=AI_TEXT, effect=TRANSFORM} | view={none}", repo.asDebugString(home))
        // excludedCount=1 counts Home, the one screen that the text-fields default leaves out.
        assertEquals(
            "screen=Pay | full={source=CONFIG, scope=screen, type=AI_TEXT, effect=TRANSFORM} | " +
                "view={source=CONFIG, scope=default, type=OCCLUDE_ALL_TEXT_FIELDS, excludedCount=1}",
            repo.asDebugString(pay)
        )

        // Removal is by type and screen: dropping the API rule exposes the manual overlay again.
        repo.removeFromApi(AI_TEXT, home)
        assertEquals(overlay, repo.resolve(home).full)
        repo.removeFromManual(OVERLAY, home)
        // With only config left, Home falls back to the blur default, whose one excluded screen is
        // Login.
        assertEquals("screen=Home | full={source=CONFIG, scope=default, type=BLUR, effect=BLOCKING, excludedCount=1} | view={none}", repo.asDebugString(home))
        // A null screen targets the default of that type instead of a screen rule.
        repo.removeFromConfig(BLUR, null)
        assertNull(repo.resolve(home).full)
        // Clearing config also drops Pay's screen rule and the text-fields default, so both levels
        // are empty.
        repo.clearConfig()
        assertEquals("screen=Pay | full={none} | view={none}", repo.asDebugString(pay))
    }

    @Test
    fun overlayOutranksBlurOutranksTextAndTheFirstSourceWinsOutright() {
        repo.applyFromApi(ScreenRule(home, text))
        repo.applyFromApi(ScreenRule(home, blur))
        // Within one source and screen, blur beats the earlier AI text.
        assertEquals(blur, repo.resolve(home).full)
        repo.applyFromApi(ScreenRule(home, overlay))
        assertEquals(overlay, repo.resolve(home).full)
        // A later rule of one type replaces the earlier one.
        repo.applyFromApi(ScreenRule(home, UXCamOverlay(Color.BLUE)))
        assertEquals(UXCamOverlay(Color.BLUE), repo.resolve(home).full)

        // An API default with no exclusions reaches Pay and beats both the manual and the config
        // overlay, although overlay outranks AI text.
        repo.applyFromApi(DefaultRule(text, emptySet()))
        repo.applyFromManual(ScreenRule(pay, overlay))
        repo.applyFromConfig(ScreenRule(pay, overlay))
        assertEquals(text, repo.resolve(pay).full)
        // Once the API source is cleared, the overlay applied for Pay takes over.
        repo.clearApi()
        assertEquals(overlay, repo.resolve(pay).full)
        repo.clearManual()
        assertEquals("screen=Pay | full={source=CONFIG, scope=screen, type=OVERLAY, effect=BLOCKING} | view={none}", repo.asDebugString(pay))
    }

    @Test
    fun screenRulesReplaceDefaultsOfTheirOwnLevelUntilRemoved() {
        val fields = UXCamOccludeAllTextFields()
        // Overlay is a default that leaves out Login, and text fields is a default for every
        // screen.
        repo.applyFromApi(listOf(DefaultRule(overlay, setOf(login)), DefaultRule(fields, emptySet())))
        // Home's blur replaces the overlay default at the full-screen level only, so the view
        // level keeps text fields.
        repo.applyFromApi(ScreenRule(home, blur))
        assertEquals(OcclusionDecision(blur, fields), repo.resolve(home))
        // A view-level rule of a screen leaves the full-screen defaults in force.
        repo.applyFromApi(ScreenRule(pay, UXCamOccludeAllTextFields()))
        assertEquals(overlay, repo.resolve(pay).full)

        // Removing a default leaves the screen's own rule; removing the screen's last rule brings the defaults back.
        repo.removeFromApi(BLUR, null)
        assertEquals(blur, repo.resolve(home).full)
        // This was Home's last screen rule, so the overlay default applies to it again.
        repo.removeFromApi(BLUR, home)
        assertEquals(overlay, repo.resolve(home).full)
        // With Pay's own view rule gone, the text-fields default fills the view level.
        repo.removeFromApi(OCCLUDE_ALL_TEXT_FIELDS, pay)
        assertEquals(fields, repo.resolve(pay).view)

        // A new default of a type replaces the old one with its excluded screens.
        assertNull(repo.resolve(login).full)
        // The new overlay default has no exclusions, so Login, which the old default left out, now
        // gets blue.
        repo.applyFromApi(DefaultRule(UXCamOverlay(Color.BLUE), emptySet()))
        assertEquals(UXCamOverlay(Color.BLUE), repo.resolve(login).full)
        // Login is left with the text-fields default alone.
        repo.removeFromApi(OVERLAY, null)
        assertEquals(OcclusionDecision(null, fields), repo.resolve(login))
    }
}
