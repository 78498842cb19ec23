/*
 * Masks sensitive regions of a captured frame's bitmap by painting rects, colour, blur or text
 * boxes onto a canvas. Registry views are snapshotted on the main thread; manual rects, Compose
 * entries, WebView rects and keyboard insets are other sources. Each rect is mapped from window or
 * screen coordinates into canvas pixels according to the frame's capture method ("PixelCopy",
 * "LegacyDraw" or other). Registry rects almost entirely behind a later opaque root or the
 * keyboard are dropped first. Main-thread reads use Dispatchers.Main.immediate, bitmap work uses
 * Dispatchers.Default, and a weak per-view cache keeps a mask when measurement briefly fails.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.uxcam.internals.screenshot.CpuBlur
import com.uxcam.internals.screenshot.GpuBlurHelper
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.repository.ComposeOcclusionRepository
import com.uxcam.screenshot.repository.OcclusionRulesRepository
import com.uxcam.screenshot.state.ScreenshotStateHolder
import com.uxcam.screenshot.viewocclusion.RegistryEntry
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import java.util.Objects
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds the paints, the configuration and the per-view rect cache shared by every occlusion pass;
 * the AI text engine may be null, in which case AI text rules only record "disabled".
 */
class OcclusionProcessor(
	internal val sensitiveViewRegistry: SensitiveViewRegistry,
	private val composeOcclusionRepository: ComposeOcclusionRepository,
	private val screenshotStateHolder: ScreenshotStateHolder,
	private val occlusionRulesRepository: OcclusionRulesRepository,
	private val aiTextOcclusionEngine: AITextOcclusionEngine?,
	internal val telemetry: FrameCaptureTelemetry,
	internal val config: OcclusionConfig = OcclusionConfig()
) {
	/**
	 * Fill paint shared by all registry, manual, Compose and WebView masks, so every one of them
	 * uses the configured occlusion colour.
	 */
	internal val occlusionPaint = Paint().apply {
		color = config.occlusionColor
		style = Paint.Style.FILL
	}

	/**
	 * Keyboard masks use a separate light grey fill so they read as a placeholder rather than a
	 * sensitive-content mask.
	 */
	private val keyboardOverlayPaint = Paint().apply {
		color = Color.LTGRAY
		style = Paint.Style.FILL
	}

	private val keyboardTextPaint = Paint().apply {
		color = Color.BLACK
		isAntiAlias = true
		textSize = 16f
	}

	/**
	 * Runs the whole occlusion pass for one frame on Dispatchers.Default; a latched snapshot, when
	 * given, replaces fresh registry collection for that frame.
	 */
	suspend fun processOcclusions(
		frame: CapturedFrame,
		request: FrameCaptureRequest,
		latchedSnapshot: OcclusionSnapshot? = null
	): CapturedFrame = withContext(
		Dispatchers.Default,
		OcclusionProcessorProcessOcclusionsClosure(request, this, frame, latchedSnapshot)
	)

	/**
	 * The three counters are created here and handed to a closure that runs on the main thread,
	 * because view state may only be read there; AtomicReference lets that closure update them in
	 * place.
	 */
	internal suspend fun validateOcclusionSnapshot(snapshot: OcclusionSnapshot, request: FrameCaptureRequest) {
		val checkedCount = AtomicReference<Int?>(0)
		val missingCount = AtomicReference<Int?>(0)
		val mismatchCount = AtomicReference<Int?>(0)
		withContext(
			Dispatchers.Main.immediate,
			OcclusionProcessorValidateOcclusionSnapshotClosure(
				snapshot,
				mismatchCount,
				this,
				request,
				missingCount,
				checkedCount
			)
		)
	}

	/**
	 * Taking a snapshot ahead of time lets the caller latch view geometry close to the capture
	 * moment and pass it back into processOcclusions.
	 */
	suspend fun prepareSnapshot(request: FrameCaptureRequest): OcclusionSnapshot {
		return OcclusionSnapshot(collectRegistrySnapshots(request))
	}

	/**
	 * Snapshots are filled by the main-thread closure and returned only after withContext
	 * completes, so the list is never read while still being built.
	 */
	private suspend fun collectRegistrySnapshots(request: FrameCaptureRequest): List<OcclusionRootSnapshot> {
		val snapshots = ArrayList<OcclusionRootSnapshot>()
		withContext(
			Dispatchers.Main.immediate,
			OcclusionProcessorCollectRegistrySnapshotsClosure(request, this, snapshots)
		)
		return snapshots
	}

	/**
	 * Produces the window- and screen-space bounds of one registered view, or a cached earlier
	 * result when the view cannot be measured right now. A view that is hidden, not VISIBLE, or
	 * attached to a different root than rootData has its cache entry dropped and yields null, so
	 * it is no longer masked on that root.
	 */
	internal fun buildRectSnapshot(entry: RegistryEntry, rootData: ViewRootData): OcclusionRectSnapshot? {
		val view = entry.view
		if (!view.isShown || view.visibility != View.VISIBLE || view.rootView !== rootData.view.rootView) {
			lastOcclusionRects.remove(view)
			return null
		}

		val location = IntArray(2)
		val windowLocation = IntArray(2)
		val rootLocation = IntArray(2)
		val rootView = rootData.view.rootView
		val width: Int
		val height: Int
		// Location and size are read together so a failure partway through never mixes old and new
		// geometry.
		try {
			view.getLocationOnScreen(location)
			view.getLocationInWindow(windowLocation)
			rootView.getLocationOnScreen(rootLocation)
			width = view.width
			height = view.height
		} catch (e: Throwable) {
			// On any failure the last good snapshot for this view is reused, or null if there was
			// none, so a transient layout error does not expose the view for one frame.
			val lastSnapshot = lastOcclusionRects[view]
			if (lastSnapshot != null) {
				System.identityHashCode(view)
				Objects.toString(lastSnapshot.windowRect)
			}
			return lastSnapshot
		}

		// A zero-sized view, for example mid-layout, also falls back to its cached rect instead of
		// producing an empty mask.
		if (width <= 0 || height <= 0) {
			return lastOcclusionRects[view]
		}

		// Screen coordinates feed the coverage test and cross-window PixelCopy mapping; window
		// coordinates feed same-window mapping.
		val screenRect = RectF(
			location[0].toFloat(),
			location[1].toFloat(),
			(location[0] + width).toFloat(),
			(location[1] + height).toFloat()
		)

		val windowRect = RectF(
			windowLocation[0].toFloat(),
			windowLocation[1].toFloat(),
			(windowLocation[0] + width).toFloat(),
			(windowLocation[1] + height).toFloat()
		)

		val viewClassName = try {
			view.javaClass.name
		} catch (e: Throwable) {
			"unknown"
		}

		// The identity hash is the same key findViewById later searches for, so a snapshot can be
		// traced back to its live view.
		val snapshot = OcclusionRectSnapshot(
			viewId = System.identityHashCode(view),
			windowRect = windowRect,
			screenRect = screenRect,
			source = entry.source,
			viewClassName = viewClassName
		)
		// Caching here is what allows the fallbacks above to return a rect on later frames.
		lastOcclusionRects[view] = snapshot
		return snapshot
	}

	/**
	 * Blacks out the entire canvas when the activity window has FLAG_SECURE; any failure reading
	 * the window leaves the canvas untouched.
	 */
	internal fun applySecureWindowOcclusion(
		canvas: Canvas,
		request: FrameCaptureRequest
	) {
		try {
			val flags = request.activity.window.attributes.flags
			if ((flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
				canvas.drawColor(Color.BLACK)
			}
		} catch (e: Exception) {
			// Ignore
		}
	}

	/**
	 * The screen tag name takes priority over the activity's simple class name as the lookup key;
	 * lookup failures mean no full-screen rule.
	 */
	internal fun getFullScreenOcclusion(request: FrameCaptureRequest): UXCamOcclusion? {
		return try {
			val screenName = request.screenTagName ?: request.activity.javaClass.simpleName
			occlusionRulesRepository.getFullScreenOcclusion(screenName)
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Applies one whole-screen rule: a colour fill, a blur of the bitmap itself, or AI text boxes;
	 * each path records which kind was used in telemetry.
	 */
	internal suspend fun applyFullScreenOcclusion(
		canvas: Canvas,
		bitmap: Bitmap,
		occlusion: UXCamOcclusion,
		activity: Activity
	) {
		when (occlusion) {
			is UXCamOverlay -> {
				canvas.drawColor(occlusion.color)
				telemetry.recordOcclusionType("overlay", "color=${occlusion.color}")
			}
			is UXCamBlur -> {
				withContext(Dispatchers.Default) {
					// The radius is converted from dp and capped at 25 px; for example 10 dp at
					// 420 dpi gives 420/160 × 10 = 26.25, which becomes 25.
					val pixelRadius = convertDpToPixel(occlusion.blurRadius, activity).coerceAtMost(25f)
					// The && chain short-circuits, so the GPU blur is only attempted when enabled
					// and supported, and a false result from it sends the frame to the CPU path
					// below.
					val gpuApplied = config.useGPUBlur &&
						GpuBlurHelper.isSupported() &&
						GpuBlurHelper.blur(activity, bitmap, pixelRadius)
					if (!gpuApplied) {
						// The CPU blur takes a whole-pixel radius, so 12.6 px becomes 13.
						CpuBlur.blur(Math.round(pixelRadius), bitmap)
						telemetry.recordOcclusionType(
							"blur",
							"radius=${occlusion.blurRadius}, method=CPU"
						)
					} else {
						telemetry.recordOcclusionType(
							"blur",
							"radius=${occlusion.blurRadius}, method=GPU"
						)
					}
				}
			}
			is UXCamAITextOcclusion -> {
				// Needs both the config switch and an engine instance; otherwise nothing is drawn
				// for this rule.
				if (config.enableAITextOcclusion && aiTextOcclusionEngine != null) {
					withContext(Dispatchers.Default) {
						applyAITextOcclusion(canvas, bitmap, occlusion)
					}
				} else {
					telemetry.recordOcclusionType("ai_text", "disabled")
				}
			}
		}
	}

	/**
	 * Draws a mask for every registry rect that survives the coverage filter, mapping each from
	 * its root's coordinates to the canvas.
	 */
	internal suspend fun applyRegistryOcclusions(
		canvas: Canvas,
		request: FrameCaptureRequest,
		frame: CapturedFrame,
		latchedSnapshot: OcclusionSnapshot?,
		activityName: String
	) {
		val captureMethod = frame.metadata.captureMethod
		// A latched snapshot wins; only without one are registry views measured again now, which
		// can differ from what the bitmap shows.
		val snapshots = latchedSnapshot?.roots ?: collectRegistrySnapshots(request)
		// A keyboard lookup failure just means no IME coverage, so registry masks are still drawn.
		val imeOverlayRects = try {
			getKeyboardOverlayRectsInScreen(request)
		} catch (e: Throwable) {
			emptyList()
		}

		val updatedSnapshots = filterCoveredRects(snapshots, request, imeOverlayRects, captureMethod)
		if (updatedSnapshots.isEmpty()) return
		updatedSnapshots.forEach { rootSnapshot ->
			val rootData = rootSnapshot.rootData
			val offsetX = rootData.winFrame.left.toFloat()
			val offsetY = rootData.winFrame.top.toFloat()
			val decorView = request.activity.window.decorView
			// A root whose view tree differs from the activity decor view belongs to another
			// window such as a dialog or popup.
			val isCrossWindow = rootData.view.rootView !== decorView.rootView
			rootSnapshot.rects.forEach { rectSnapshot ->
				val occlusionRect = if (config.useUnifiedOcclusionMapping) {
					// With PixelCopy, rects from other windows are positioned by screen
					// coordinates relative to the activity window; all others go through
					// window-relative mapping.
					if (captureMethod == "PixelCopy" && isCrossWindow) {
						mapScreenRectToPixelCopyCanvas(rectSnapshot.screenRect, canvas, request)
					} else {
						mapRectForCanvas(rectSnapshot.windowRect, canvas, rootData, request, captureMethod)
					}
				} else {
					// Without unified mapping the window rect is only shifted by the root's window
					// frame, with no scaling to the canvas size.
					RectF(
						rectSnapshot.windowRect.left + offsetX,
						rectSnapshot.windowRect.top + offsetY,
						rectSnapshot.windowRect.right + offsetX,
						rectSnapshot.windowRect.bottom + offsetY
					)
				}
				canvas.drawRect(occlusionRect, occlusionPaint)
				rectSnapshot.source
			}
		}
	}

	/**
	 * Filters out registry rects that are fully covered by later roots.
	 * This prevents drawing masks on content that is entirely behind a later opaque window or the keyboard overlay.
	 */
	private fun filterCoveredRects(
		snapshots: List<OcclusionRootSnapshot>,
		request: FrameCaptureRequest,
		imeOverlayRectsOnScreen: List<RectF>,
		captureMethod: String
	): List<OcclusionRootSnapshot> {
		// The returned list keeps a root only if at least one of its rects stays visible, so
		// callers can skip drawing when it is empty.
		if (snapshots.isEmpty()) return emptyList()
		val roots = request.viewRoots
		val result = ArrayList<OcclusionRootSnapshot>()
		val activityName = request.activity.javaClass.simpleName

		snapshots.forEach { rootSnapshot ->
			val keptRects = ArrayList<OcclusionRectSnapshot>()
			rootSnapshot.rects.forEach { rectSnapshot ->
				// Use live screen rect for coverage checks
				val coveredRect = rectSnapshot.screenRect
				if (!isFullyCoveredByLaterRoots(
						coveredRect,
						rootSnapshot.rootData,
						roots,
						imeOverlayRectsOnScreen,
						rectSnapshot,
						activityName,
						captureMethod
					)
				) {
					keptRects.add(rectSnapshot)
				}
			}
			// Roots whose rects were all covered are left out entirely rather than kept with an
			// empty list.
			if (keptRects.isNotEmpty()) {
				result.add(OcclusionRootSnapshot(rootSnapshot.rootData, keptRects))
			}
		}
		return result
	}

	/**
	 * Returns true when at least COVERAGE_THRESHOLD of the rect's area lies under a single opaque
	 * root listed after the current one in request.viewRoots, or under one keyboard rect; roots
	 * earlier in the list are never considered.
	 */
	private fun isFullyCoveredByLaterRoots(
		rectOnScreen: RectF,
		currentRoot: ViewRootData,
		roots: List<ViewRootData>,
		imeOverlayRectsOnScreen: List<RectF>,
		rectEntry: OcclusionRectSnapshot,
		activityName: String,
		captureMethod: String
	): Boolean {
		// An empty rect counts as covered, so it is filtered out and never drawn.
		if (rectOnScreen.isEmpty) return true
		val currentIndex = roots.indexOfFirst { it.view.rootView === currentRoot.view.rootView }
		// A root missing from the request list cannot be proven covered, so its rect is kept.
		if (currentIndex == -1) return false

		val currentToken: IBinder? = try {
			currentRoot.layoutParams.token
		} catch (e: Throwable) {
			null
		}

		for (index in currentIndex + 1 until roots.size) {
			val laterRoot = roots[index]
			if (!isLaterRootOpaque(laterRoot)) continue
			val type = try {
				laterRoot.layoutParams.type
			} catch (e: Throwable) {
				0
			}
			// A type of 0 arises only when the layout params could not be read, and such a root is
			// skipped rather than trusted to cover anything.
			if (type == 0) continue
			// A base application root sharing this root's view tree is the same window and cannot
			// cover itself.
			if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
				laterRoot.view.rootView === currentRoot.view.rootView
			) {
				continue
			}

			val laterToken: IBinder? = try {
				laterRoot.layoutParams.token
			} catch (e: Throwable) {
				null
			}
			// Tokens count as the same unless both are known and differ, so a missing token never
			// excludes a root.
			val sameToken = !(currentToken != null && laterToken != null && currentToken !== laterToken)
			// PixelCopy only captures the current window, so roots of other windows cannot cover it
			if (captureMethod == "PixelCopy" && !sameToken) continue

			// The keyboard window itself is not used as a cover; only the measured overlay rects
			// are, and with none it covers nothing.
			if (isImeWindow(laterRoot)) {
				if (imeOverlayRectsOnScreen.isEmpty()) {
					continue
				}
				val rectArea = rectOnScreen.width() * rectOnScreen.height()
				if (rectArea <= 0f) continue
				for (imeRect in imeOverlayRectsOnScreen) {
					val overlap = RectF()
					if (overlap.setIntersect(rectOnScreen, imeRect)) {
						// For example a 100×100 rect with a 100×98 overlap gives 0.98, which meets
						// the threshold and hides the mask.
						val coverage = overlap.width() * overlap.height() / rectArea
						if (coverage >= COVERAGE_THRESHOLD) {
							rectEntry.viewClassName
							rectEntry.viewId
							rectOnScreen.toString()
							Objects.toString(imeOverlayRectsOnScreen)
							return true
						}
					}
				}
				// A keyboard root never falls through to the window-frame check below.
				continue
			}

			val winFrame = laterRoot.winFrame
			val frameRect = RectF(winFrame)

			val overlap = RectF()
			if (!overlap.setIntersect(rectOnScreen, frameRect)) {
				continue
			}

			val rectArea = rectOnScreen.width() * rectOnScreen.height()
			if (rectArea <= 0f) continue

			// Same ratio as the keyboard case: 200×100 overlapped by 200×99 gives 0.99, so the
			// rect is covered.
			val overlapArea = overlap.width() * overlap.height()
			val coverage = overlapArea / rectArea
			if (coverage >= COVERAGE_THRESHOLD) {
				rectEntry.viewClassName
				rectEntry.viewId
				rectOnScreen.toString()
				Objects.toString(winFrame)
				return true
			}
		}
		return false
	}

	/**
	 * Runs the tracker's update and then its rect query, in that order, on the main thread, and
	 * moves the resulting window rects into screen space by the activity root's window frame.
	 */
	private suspend fun getKeyboardOverlayRectsInScreen(request: FrameCaptureRequest): List<RectF> {
		return try {
			val tracker = ScreenshotModule.getInstance().keyboardInsetsTracker
			withContext(
				Dispatchers.Main.immediate,
				OcclusionProcessorUpdateKeyboardInsetsClosure(tracker, request)
			)
			val rectsInWindow: List<Rect> = withContext(
				Dispatchers.Main.immediate,
				OcclusionProcessorKeyboardOverlayRectsClosure(tracker)
			)
			if (rectsInWindow.isEmpty()) {
				return emptyList()
			}
			val decorView = request.activity.window.decorView
			val currentRoot = request.viewRoots.firstOrNull { it.view.rootView === decorView.rootView }
			// Without a matching root the rects are used unshifted, as if the window sat at the
			// screen origin.
			val offsetX = currentRoot?.winFrame?.left?.toFloat() ?: 0f
			val offsetY = currentRoot?.winFrame?.top?.toFloat() ?: 0f
			rectsInWindow.map { rect ->
				RectF(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY)
			}
		} catch (e: Throwable) {
			emptyList()
		}
	}

	/**
	 * Only a fully opaque ColorDrawable background counts; a null, translucent or non-colour
	 * background never hides what is below it.
	 */
	private fun isLaterRootOpaque(root: ViewRootData): Boolean {
		val background = root.view.background ?: return false
		return when (background) {
			is ColorDrawable -> background.alpha == 255
			else -> false
		}
	}

	/**
	 * Both input-method window types are treated as the keyboard; unreadable layout params mean it
	 * is not one.
	 */
	private fun isImeWindow(root: ViewRootData): Boolean {
		return try {
			val type = root.layoutParams.type
			type == WindowManager.LayoutParams.TYPE_INPUT_METHOD ||
				type == WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG
		} catch (e: Throwable) {
			false
		}
	}

	/**
	 * Scales a window-relative rect into canvas pixels and clamps it inside the canvas. The
	 * reference size depends on the capture method: the activity window for PixelCopy, the largest
	 * right and bottom edges of all roots for LegacyDraw, and the canvas itself otherwise, which
	 * gives a scale of 1.
	 */
	private fun mapRectForCanvas(
		windowRect: RectF,
		canvas: Canvas,
		root: ViewRootData?,
		request: FrameCaptureRequest,
		captureMethod: String
	): RectF {
		val canvasWidth = canvas.width.toFloat()
		val canvasHeight = canvas.height.toFloat()

		val (baseWidth, baseHeight) = when {
			captureMethod == "PixelCopy" -> {
				getBaseWindowDimensions(request, canvasWidth, canvasHeight)
			}

			// LegacyDraw draws every root into one bitmap, so the reference is the far corner of
			// all window frames together; with no roots it falls to the canvas size.
			captureMethod == "LegacyDraw" && request.viewRoots.isNotEmpty() -> {
				var maxWidth = 0
				var maxHeight = 0
				request.viewRoots.forEach { r ->
					maxWidth = max(maxWidth, r.winFrame.right)
					maxHeight = max(maxHeight, r.winFrame.bottom)
				}
				Pair(maxWidth.toFloat(), maxHeight.toFloat())
			}
			else -> {
				Pair(canvasWidth, canvasHeight)
			}
		}

		// A capture at half resolution gives, for example, 540 / 1080 = 0.5; a non-positive
		// reference keeps the scale at 1 instead of dividing by zero.
		val scaleX = if (baseWidth > 0f) canvasWidth / baseWidth else 1f
		val scaleY = if (baseHeight > 0f) canvasHeight / baseHeight else 1f

		val scaledRect = when {
			captureMethod == "PixelCopy" -> {
				RectF(
					windowRect.left * scaleX,
					windowRect.top * scaleY,
					windowRect.right * scaleX,
					windowRect.bottom * scaleY
				)
			}

			// LegacyDraw places each root at its window frame, so the frame offset is added before
			// scaling; PixelCopy and other methods use the window rect as is.
			captureMethod == "LegacyDraw" -> {
				val offsetX = root?.winFrame?.left?.toFloat() ?: 0f
				val offsetY = root?.winFrame?.top?.toFloat() ?: 0f
				RectF(
					(windowRect.left + offsetX) * scaleX,
					(windowRect.top + offsetY) * scaleY,
					(windowRect.right + offsetX) * scaleX,
					(windowRect.bottom + offsetY) * scaleY
				)
			}

			else -> {
				RectF(
					windowRect.left * scaleX,
					windowRect.top * scaleY,
					windowRect.right * scaleX,
					windowRect.bottom * scaleY
				)
			}
		}

		// Clamping keeps the mask on the canvas; an inverted result is then flattened to zero
		// size.
		var left = scaledRect.left.coerceIn(0f, canvasWidth)
		var top = scaledRect.top.coerceIn(0f, canvasHeight)
		var right = scaledRect.right.coerceIn(0f, canvasWidth)
		var bottom = scaledRect.bottom.coerceIn(0f, canvasHeight)

		if (right < left) right = left
		if (bottom < top) bottom = top

		// A rect collapsed by clamping still gets a minimal visible mask
		if (right == left || bottom == top) {
			val desiredWidth = (windowRect.right - windowRect.left).coerceAtLeast(0f) * scaleX
			val desiredHeight = (windowRect.bottom - windowRect.top).coerceAtLeast(0f) * scaleY
			val minWidth = desiredWidth.coerceAtLeast(1f).coerceAtMost(canvasWidth)
			val minHeight = desiredHeight.coerceAtLeast(1f).coerceAtMost(canvasHeight)

			if (right == left) {
				// For example a 40-px-wide rect at scale 0.5 that lies past the right edge of a
				// 1080-px canvas clamps to left = right = 1080, then becomes a 20-px mask from
				// 1060 to 1080 so some mask still shows.
				left = (left - minWidth / 2f).coerceIn(0f, canvasWidth - minWidth)
				right = left + minWidth
			}
			if (bottom == top) {
				top = (top - minHeight / 2f).coerceIn(0f, canvasHeight - minHeight)
				bottom = top + minHeight
			}
		}

		return RectF(left, top, right, bottom)
	}

	/**
	 * Returns the activity root's window frame size, falling back to the canvas size when the root
	 * is missing, empty or unreadable, which makes the scale 1.
	 */
	private fun getBaseWindowDimensions(
		request: FrameCaptureRequest,
		canvasWidth: Float,
		canvasHeight: Float
	): Pair<Float, Float> {
		return try {
			val decorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
			val root = request.viewRoots.firstOrNull { it.view.rootView === decorView.rootView }
			if (root != null) {
				val width = (root.winFrame.right - root.winFrame.left).toFloat()
				val height = (root.winFrame.bottom - root.winFrame.top).toFloat()
				if (width > 0f && height > 0f) {
					Pair(width, height)
				} else {
					Pair(canvasWidth, canvasHeight)
				}
			} else {
				Pair(canvasWidth, canvasHeight)
			}
		} catch (e: Exception) {
			Pair(canvasWidth, canvasHeight)
		}
	}

	/**
	 * Searches each root in order with a depth-first walk and returns the first view whose
	 * identity hash equals viewId, or null.
	 */
	internal fun findViewById(viewId: Int, viewRoots: List<ViewRootData>): View? {
		viewRoots.forEach { root ->
			val found = findViewByIdRecursive(viewId, root.view)
			if (found != null) {
				return found
			}
		}
		return null
	}

	/**
	 * A child that throws while being read is skipped and the search continues with its siblings.
	 */
	private fun findViewByIdRecursive(viewId: Int, view: View): View? {
		if (System.identityHashCode(view) == viewId) {
			return view
		}

		if (view is ViewGroup) {
			for (i in 0 until view.childCount) {
				try {
					val child = view.getChildAt(i)
					val found = findViewByIdRecursive(viewId, child)
					if (found != null) {
						return found
					}
				} catch (e: Exception) {
					// Skip child
				}
			}
		}
		return null
	}

	/**
	 * Draws rects taken from the state holder; null list or null entries are ignored, and any
	 * failure abandons the remaining manual rects silently.
	 */
	internal fun applyManualRectOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) {
		try {
			val manualRects = screenshotStateHolder.rectsToHide
			val captureMethod = frame.metadata.captureMethod
			if (manualRects == null) return
			manualRects.forEach { rect ->
				if (rect == null) return@forEach
				val bounds = RectF(rect)
				val occlusionRect = if (config.useUnifiedOcclusionMapping) {
					// Manual rects carry no root, so the root is picked by where the rect lies.
					val rootData = findBestRootForWindowRect(bounds, request.viewRoots)
					val decorView = request.activity.window.decorView
					val isCrossWindow = rootData != null && rootData.view.rootView !== decorView.rootView
					if (captureMethod == "PixelCopy" && isCrossWindow) {
						mapScreenRectToPixelCopyCanvas(bounds, canvas, request)
					} else {
						mapRectForCanvas(bounds, canvas, rootData, request, captureMethod)
					}
				} else {
					// Without unified mapping the rect is drawn in its given coordinates with no
					// scaling.
					bounds
				}
				canvas.drawRect(occlusionRect, occlusionPaint)
			}
		} catch (e: Exception) {
			// Ignore
		}
	}

	/**
	 * Masks Compose entries whose positions are offsets plus parent offsets; an entry whose view
	 * reference has been cleared gets no root and is treated as same-window.
	 */
	internal fun applyComposeOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) {
		try {
			val entries = composeOcclusionRepository.getComposablesToHide()
			val captureMethod = frame.metadata.captureMethod
			entries.forEach { entry ->
				val hasParentOffset = entry.parentX != 0f || entry.parentY != 0f
				val rootData = request.viewRoots.firstOrNull { entry.view.get()?.rootView === it.view.rootView }
				val decorView = request.activity.window.decorView
				val isCrossWindow = rootData != null && rootData.view.rootView !== decorView.rootView

				val rectOnScreen = RectF(
					entry.x + entry.parentX,
					entry.y + entry.parentY,
					entry.right + entry.parentX,
					entry.bottom + entry.parentY
				)

				// For example an entry at y 50 with parentY 300 in a window whose frame top is 100
				// becomes window y 250.
				val rect = if (hasParentOffset && config.useUnifiedOcclusionMapping && !isCrossWindow) {
					// Same-window case: convert to window-relative
					val offsetX = rootData?.winFrame?.left?.toFloat() ?: 0f
					val offsetY = rootData?.winFrame?.top?.toFloat() ?: 0f
					RectF(
						rectOnScreen.left - offsetX,
						rectOnScreen.top - offsetY,
						rectOnScreen.right - offsetX,
						rectOnScreen.bottom - offsetY
					)
				} else {
					// Cross-window or fallback: keep screen coords
					rectOnScreen
				}

				// Cross-window PixelCopy uses the screen rect directly, not the window-relative
				// one.
				val occlusionRect = if (config.useUnifiedOcclusionMapping) {
					if (captureMethod == "PixelCopy" && isCrossWindow) {
						mapScreenRectToPixelCopyCanvas(rectOnScreen, canvas, request)
					} else {
						mapRectForCanvas(rect, canvas, rootData, request, captureMethod)
					}
				} else {
					rect
				}

				canvas.drawRect(occlusionRect, occlusionPaint)
			}
		} catch (e: Exception) {
			// Ignore
		}
	}

	/**
	 * Masks WebView rects stored in the snapshot; without a snapshot or with no entries nothing is
	 * drawn and no telemetry is sent.
	 */
	internal fun applyWebViewOcclusions(
		canvas: Canvas,
		request: FrameCaptureRequest,
		frame: CapturedFrame,
		snapshot: OcclusionSnapshot?
	) {
		try {
			val entries = snapshot?.webViewRects ?: return
			if (entries.isEmpty()) return

			val captureMethod = frame.metadata.captureMethod
			var fallbackUsed = 0
			var rectsApplied = 0

			entries.forEach { entry ->
				if (entry.isFallback) fallbackUsed++
				entry.rects.forEach { rect ->
					val occlusionRect = if (config.useUnifiedOcclusionMapping) {
						// PixelCopy and other methods map from screen space. For LegacyDraw the
						// root offset is subtracted here and mapRectForCanvas adds that same
						// root's offset back, so the net result is the screen rect scaled against
						// the combined extent of all roots.
						when (captureMethod) {
							"PixelCopy" -> mapScreenRectToPixelCopyCanvas(rect, canvas, request)
							"LegacyDraw" -> {
								val rootData = findBestRootForWindowRect(rect, request.viewRoots)
								val offsetX = rootData?.winFrame?.left?.toFloat() ?: 0f
								val offsetY = rootData?.winFrame?.top?.toFloat() ?: 0f
								val localRect = RectF(
									rect.left - offsetX,
									rect.top - offsetY,
									rect.right - offsetX,
									rect.bottom - offsetY
								)
								mapRectForCanvas(localRect, canvas, rootData, request, captureMethod)
							}
							else -> mapScreenRectToPixelCopyCanvas(rect, canvas, request)
						}
					} else {
						rect
					}
					canvas.drawRect(occlusionRect, occlusionPaint)
					rectsApplied++
				}
			}

			// Fallback telemetry is sent only when at least one entry was a fallback, while the
			// applied count is always sent once drawing finishes.
			if (fallbackUsed > 0) {
				telemetry.recordWebViewFallbackUsed(fallbackUsed)
			}
			telemetry.recordWebViewOcclusionApplied(entries.size, rectsApplied)
		} catch (e: Exception) {
			// Ignore
		}
	}

	/**
	 * Paints a grey "Keyboard" block over every keyboard rect the tracker reports; any exception
	 * switches to the height-based legacy fallback.
	 */
	internal suspend fun applyKeyboardOverlayInsets(
		canvas: Canvas,
		request: FrameCaptureRequest,
		frame: CapturedFrame
	) {
		try {
			val window = request.activity.window
			// Secure windows are already fully blacked out, so no keyboard overlay is drawn.
			if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
				telemetry.recordKeyboardOverlaySkipped("secure_window")
				return
			}

			val tracker = ScreenshotModule.getInstance().keyboardInsetsTracker
			// The tracker is updated before its rects are read, so the query reflects the current
			// request.
			withContext(
				Dispatchers.Main.immediate,
				OcclusionProcessorUpdateKeyboardInsetsClosure(tracker, request)
			)
			val rects: List<Rect> = withContext(
				Dispatchers.Main.immediate,
				OcclusionProcessorKeyboardOverlayRectsClosure(tracker)
			)
			if (rects.isEmpty()) {
				telemetry.recordKeyboardOverlaySkipped("no_rects")
				return
			}

			val captureMethod = frame.metadata.captureMethod
			rects.forEach { rect ->
				val mappedRect = if (config.useUnifiedOcclusionMapping) {
					val rectF = RectF(rect)
					mapRectForCanvas(
						rectF,
						canvas,
						findBestRootForWindowRect(rectF, request.viewRoots),
						request,
						captureMethod
					)
				} else {
					// The !! throws if the content view is missing, which lands in the catch and
					// triggers the legacy fallback.
					val rootView = request.activity.findViewById<View>(android.R.id.content)!!.rootView
					val rootWidth = if (rootView.width > 0) rootView.width else canvas.width
					val rootHeight = if (rootView.height > 0) rootView.height else canvas.height
					mapWindowRectToCanvas(rect, canvas, rootWidth, rootHeight, request.scalingFactor)
				}
				canvas.drawRect(mappedRect, keyboardOverlayPaint)
				drawKeyboardLabel(canvas, mappedRect)
			}
			telemetry.recordKeyboardOverlayDrawn(rects.size, "insets")
		} catch (e: Exception) {
			telemetry.recordKeyboardOverlayFallbackUsed()
			applyKeyboardOverlayLegacyFallback(canvas, request, frame)
		}
	}

	/**
	 * Draws one full-width block at the bottom of the canvas whose height is the tracker's
	 * keyboard height scaled to the canvas; a non-positive height draws nothing.
	 */
	@Deprecated("Use applyKeyboardOverlayInsets instead")
	private suspend fun applyKeyboardOverlayLegacyFallback(
		canvas: Canvas,
		request: FrameCaptureRequest,
		frame: CapturedFrame
	) {
		try {
			val rootView = request.activity.findViewById<View>(android.R.id.content)!!.rootView
			val tracker = ScreenshotModule.getInstance().keyboardInsetsTracker
			val keyboardHeight: Int = withContext(
				Dispatchers.Main.immediate,
				OcclusionProcessorApplyKeyboardOverlayLegacyFallbackKeyboardHeightClosure(tracker)
			)
			if (keyboardHeight <= 0) {
				telemetry.recordKeyboardOverlaySkipped("fallback_no_keyboard")
				return
			}

			val canvasWidth = canvas.width.toFloat()
			val canvasHeight = canvas.height.toFloat()
			val rootWidth = if (rootView.width > 0) rootView.width else canvas.width
			val rootHeight = if (rootView.height > 0) rootView.height else canvas.height
			// For example a 2400-px root on a 1200-px canvas gives scale 0.5, so a 900-px keyboard
			// becomes 450 px starting at y 750.
			val scale = if (rootHeight > 0) canvasHeight / rootHeight.toFloat() else request.scalingFactor
			val keyboardHeightCanvas = (keyboardHeight * scale).toInt()
			val keyboardTop = (canvasHeight - keyboardHeightCanvas).coerceAtLeast(0f)
			val rect = RectF(0f, keyboardTop, canvasWidth, canvasHeight)
			canvas.drawRect(rect, keyboardOverlayPaint)
			drawKeyboardLabel(canvas, rect)
			telemetry.recordKeyboardOverlayDrawn(1, "decor_delta")
		} catch (e: Exception) {
			// Ignore
		}
	}

	/**
	 * Chooses the root whose window frame contains the rect's centre, truncated to whole pixels;
	 * failing that, the root with the largest overlap; failing any overlap, the first root; with
	 * no roots, null.
	 */
	private fun findBestRootForWindowRect(windowRect: RectF, roots: List<ViewRootData>): ViewRootData? {
		if (roots.isEmpty()) return null
		val centerX = windowRect.centerX()
		val centerY = windowRect.centerY()
		val containing = roots.firstOrNull { root ->
			root.winFrame.contains(centerX.toInt(), centerY.toInt())
		}
		if (containing != null) return containing
		var best: ViewRootData? = null
		var bestArea = -1f
		roots.forEach { root ->
			val left = max(windowRect.left, root.winFrame.left.toFloat())
			val top = max(windowRect.top, root.winFrame.top.toFloat())
			val right = min(windowRect.right, root.winFrame.right.toFloat())
			val bottom = min(windowRect.bottom, root.winFrame.bottom.toFloat())
			val overlapArea = (bottom - top).coerceAtLeast(0f) * (right - left).coerceAtLeast(0f)
			if (overlapArea > bestArea) {
				bestArea = overlapArea
				best = root
			}
		}
		// A non-empty list always starts the best area at 0 or more, so a best root exists; it is
		// returned only when it actually overlaps.
		return if (bestArea > 0f) best else roots.firstOrNull()
	}

	/**
	 * Centres the label in the rect; ascent is negative, so subtracting half of ascent plus
	 * descent moves the baseline down to centre the glyphs vertically.
	 */
	private fun drawKeyboardLabel(canvas: Canvas, rect: RectF) {
		val label = "Keyboard"
		val textWidth = keyboardTextPaint.measureText(label)
		val x = rect.centerX() - (textWidth / 2f)
		val y = rect.centerY() - ((keyboardTextPaint.ascent() + keyboardTextPaint.descent()) / 2f)
		canvas.drawText(label, x, y, keyboardTextPaint)
	}

	/**
	 * Scales a window rect by the ratio of canvas to root size on each axis, using the fallback
	 * scale for a non-positive root size, then clamps it inside the canvas.
	 */
	private fun mapWindowRectToCanvas(
		windowRect: Rect,
		canvas: Canvas,
		rootWidth: Int,
		rootHeight: Int,
		fallbackUniformScale: Float
	): RectF {
		val canvasWidth = canvas.width.toFloat()
		val canvasHeight = canvas.height.toFloat()
		val scaleX = if (rootWidth > 0) canvasWidth / rootWidth.toFloat() else fallbackUniformScale
		val scaleY = if (rootHeight > 0) canvasHeight / rootHeight.toFloat() else fallbackUniformScale
		val left = windowRect.left * scaleX
		val top = windowRect.top * scaleY
		val right = windowRect.right * scaleX
		val bottom = windowRect.bottom * scaleY
		val clampedLeft = left.coerceIn(0f, canvasWidth)
		val clampedTop = top.coerceIn(0f, canvasHeight)
		val clampedRight = right.coerceIn(0f, canvasWidth)
		val clampedBottom = bottom.coerceIn(0f, canvasHeight)
		val safeRight = if (clampedRight < clampedLeft) clampedLeft else clampedRight
		val safeBottom = if (clampedBottom < clampedTop) clampedTop else clampedBottom
		return RectF(clampedLeft, clampedTop, safeRight, safeBottom)
	}

	/**
	 * Converts a screen rect into the activity window's PixelCopy bitmap: subtract the window
	 * frame origin, then scale by canvas size over window size. With a frame at top 100, height
	 * 2200 and a 1100-px canvas, screen y 300 maps to (300 − 100) × 0.5 = 100.
	 */
	private fun mapScreenRectToPixelCopyCanvas(
		screenRect: RectF,
		canvas: Canvas,
		request: FrameCaptureRequest
	): RectF {
		val canvasWidth = canvas.width.toFloat()
		val canvasHeight = canvas.height.toFloat()
		val window = request.activity.window
		val decorView = window.peekDecorView() ?: window.decorView
		// Without the activity root the screen rect is returned unscaled and unclamped.
		val rootData = request.viewRoots.firstOrNull { it.view.rootView === decorView.rootView }
			?: return screenRect

		val winLeft = rootData.winFrame.left.toFloat()
		val winTop = rootData.winFrame.top.toFloat()
		val winWidth = (rootData.winFrame.right - rootData.winFrame.left).toFloat()
		val winHeight = (rootData.winFrame.bottom - rootData.winFrame.top).toFloat()

		val scaleX = if (winWidth > 0f) canvasWidth / winWidth else 1f
		val scaleY = if (winHeight > 0f) canvasHeight / winHeight else 1f

		val shifted = RectF(
			(screenRect.left - winLeft) * scaleX,
			(screenRect.top - winTop) * scaleY,
			(screenRect.right - winLeft) * scaleX,
			(screenRect.bottom - winTop) * scaleY
		)

		val clampedLeft = shifted.left.coerceIn(0f, canvasWidth)
		val clampedTop = shifted.top.coerceIn(0f, canvasHeight)
		val clampedRight = shifted.right.coerceIn(0f, canvasWidth)
		val clampedBottom = shifted.bottom.coerceIn(0f, canvasHeight)
		val safeRight = if (clampedRight < clampedLeft) clampedLeft else clampedRight
		val safeBottom = if (clampedBottom < clampedTop) clampedTop else clampedBottom

		return RectF(clampedLeft, clampedTop, safeRight, safeBottom)
	}

	/**
	 * Uses the density in dpi over the 160-dpi baseline, so 1 dp is 2.625 px at 420 dpi.
	 */
	private fun convertDpToPixel(dp: Float, context: Context): Float {
		val metrics = context.resources.displayMetrics
		val densityDpi = metrics.densityDpi.toFloat()
		val densityPixel = densityDpi / DisplayMetrics.DENSITY_DEFAULT
		return densityPixel * dp
	}

	/**
	 * Bridges the engine's callback API into a suspend call: the box and error closures receive
	 * the continuation, and the call waits until one of them resumes it. Exceptions thrown while
	 * waiting are recorded with their message instead of failing the frame.
	 */
	private suspend fun applyAITextOcclusion(
		canvas: Canvas,
		bitmap: Bitmap,
		occlusion: UXCamAITextOcclusion
	) {
		withContext(Dispatchers.Default) {
			try {
				suspendCancellableCoroutine<Unit> { continuation ->
					aiTextOcclusionEngine?.detectTextBoundingBoxes(
						bitmap,
						occlusion.language,
						OcclusionProcessorApplyAITextOcclusionBoxesClosure(this@OcclusionProcessor, continuation, canvas),
						OcclusionProcessorApplyAITextOcclusionErrorClosure(this@OcclusionProcessor, continuation)
					)
				}
			} catch (e: Exception) {
				telemetry.recordOcclusionType("ai_text", "error: ${e.message}")
			}
		}
	}

	/**
	 * Returns a new frame sharing the same bitmap and snapshot, with processing time added to the
	 * capture time and the occlusion flag set.
	 */
	internal fun createProcessedFrame(
		frame: CapturedFrame,
		processingTime: Long,
		occlusionApplied: Boolean
	): CapturedFrame {
		return CapturedFrame(
			bitmap = frame.bitmap,
			timestamp = frame.timestamp,
			metadata = frame.metadata.copy(
				captureTimeMs = frame.metadata.captureTimeMs + processingTime,
				occlusionApplied = occlusionApplied
			),
			occlusionSnapshot = frame.occlusionSnapshot
		)
	}

	/**
	 * Keys are held weakly, so cached rects disappear once their views are collected;
	 * buildRectSnapshot is the only writer.
	 */
	private val lastOcclusionRects = WeakHashMap<View, OcclusionRectSnapshot>()

	companion object {
		private const val TAG = "UXCam_Occlusion"
		// Fraction of a rect's area that one cover must hide before the mask is skipped; a small
		// visible sliver keeps the mask.
		private const val COVERAGE_THRESHOLD = 0.98f
	}
}
