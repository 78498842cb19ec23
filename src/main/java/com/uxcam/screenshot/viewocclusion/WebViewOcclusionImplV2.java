package com.uxcam.screenshot.viewocclusion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.uxcam.internals.screenshot.ActivityBitmapGrabber;
import com.uxcam.internals.screenshot.CpuBlur;
import com.uxcam.screenaction.models.UXCamOccludeView;
import com.uxcam.screenshot.di.ScreenshotModule;
import com.uxcam.screenshot.helper.BitmapSource;
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields;
import com.uxcam.screenshot.utils.ScreenShotBitmapUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewOcclusionImplV2 implements WebViewOcclusion {

    private static final String TAG = "WebViewOcclusionV2";

    private static final int FALLBACK_BLUR_RADIUS_DP = 12;
    private static final int DEFAULT_FALLBACK_BLUR_PX = 32;
    private static final int EDGE_INFLATE_INPUT_DP = 9;
    private static final int EDGE_INFLATE_TEXT_DP = 18;
    private static final int EDGE_INFLATE_OCCLUDE_DP = 18;

    /**
     * This paint is shared across all instances and calls, and is configured once in the static
     * block. Drawing with anti-aliasing off gives solid edges.
     */
    private static final Paint PAINT = new Paint();

    private int edgeInflateInputPx;
    private int edgeInflateTextPx;
    private int edgeInflateOccludePx;

    private static final float MAX_ZOOM_CHANGE_RATIO = 0.25f;

    private static final float MAX_RECT_SHIFT_PX = 50f;

    private static final float MIN_RECT_OVERLAP_RATIO = 0.5f;

    private static final int JS_TIMEOUT_MS = 300;

    private static final int PIXELCOPY_TIMEOUT_MS = 1000;

    private static final int MAX_CHOREOGRAPHER_FRAMES = 300;

    private static final long MAX_FRAME_DELAY_MS = 100;
    public enum FallbackReason {
        JS_INJECTION_FAILED("JavaScript injection failed"),
        JS_RESULT_INVALID("JavaScript result invalid or empty"),
        JS_TIMEOUT("JavaScript execution timeout"),
        PIXELCOPY_TIMEOUT("PixelCopy operation timeout"),
        TRANSFORM_CAPTURE_FAILED("Transform capture failed"),
        GENERAL_EXCEPTION("General exception occurred"),
        WEBVIEW_NOT_IN_ROOT("WebView not found in view hierarchy"),
        INVALID_INPUT("Invalid input parameters"),
        POST_PIXELCOPY_RECT_SHIFT("Post-PixelCopy rect shift detected"),
        POST_PIXELCOPY_ZOOM_CHANGE("Post-PixelCopy zoom change detected"),
        POST_PIXELCOPY_VALIDATION_FAILED("Post-PixelCopy validation failed"),
        UI_FREEZE_DETECTED("UI freeze detected via Choreographer frame monitoring");

        private final String description;

        FallbackReason(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    static {
        PAINT.setColor(Color.RED);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setAntiAlias(false);
    }

    /**
     * Initialize dimensions from context
     */
    private void initializeDimensions(Context context) {
        // These pixel values depend on the density of the WebView's context. They are recomputed
        // on every capture before parsing uses them.
        edgeInflateInputPx = dpToPx(context, EDGE_INFLATE_INPUT_DP);
        edgeInflateTextPx = dpToPx(context, EDGE_INFLATE_TEXT_DP);
        edgeInflateOccludePx = dpToPx(context, EDGE_INFLATE_OCCLUDE_DP);
    }

    /**
     * Validate input parameters
     */
    private boolean isValidInput(Activity activity, WeakReference<WebView> webViewRef,
                                 OnOccludedBitmapReady onOccludedBitmapReady) {
        // With a null callback nothing can be reported, so the method only returns false.
        // Otherwise the fallback gets a null bitmap, which yields either the cached frame or a
        // null result.
        if (activity == null || webViewRef == null || webViewRef.get() == null ||
                onOccludedBitmapReady == null) {
            if (onOccludedBitmapReady != null) {
                try {
                    unifiedFallback(null, 0, onOccludedBitmapReady, FallbackReason.INVALID_INPUT);
                } catch (Throwable ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Check if WebView instance, or any of its ancestors up to the Activity's
     * decorView root, is marked for occlusion.
     */
    private boolean isWebViewMarkedForOcclusion(WebView webView) {
        try {
            for (UXCamOccludeView v : ScreenshotModule.getInstance()
                    .getScreenshotStateHolder().getViewsToHide()) {
                // Entries whose view has been garbage-collected are skipped.
                View target = v.getView().get();
                if (target == null) continue;
                View current = webView;
                // This walks from the WebView upwards, so marking any ancestor hides the WebView
                // too. It stops at the first parent that is not a View, which is the top of the
                // view tree.
                while (current != null) {
                    if (current == target) return true;
                    if (current.getParent() instanceof View) {
                        current = (View) current.getParent();
                    } else {
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Occlude the entire WebView rect by drawing a red rectangle covering its bounds.
     * Used for WebViews marked for occlusion, where the DOM is not introspected.
     */
    private void occludeEntireWebView(Activity activity, WebView webView, Bitmap bmpScreen, float scaling,
                                      OnOccludedBitmapReady onOccludedBitmapReady) {
        try {
            int[] wvLoc = new int[2];
            webView.getLocationOnScreen(wvLoc);
            int[] rootLoc = new int[2];
            activity.findViewById(android.R.id.content).getRootView().getLocationOnScreen(rootLoc);
            int left = wvLoc[0] - rootLoc[0];
            int top = wvLoc[1] - rootLoc[1];
            int right = left + webView.getWidth();
            int bottom = top + webView.getHeight();

            Canvas canvas = new Canvas(bmpScreen);
            canvas.scale(scaling, scaling);

            Paint redPaint = new Paint();
            redPaint.setColor(Color.RED);
            redPaint.setStyle(Paint.Style.FILL);
            redPaint.setAntiAlias(false);

            canvas.drawRect(left, top, right, bottom, redPaint);
            onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
        } catch (Throwable t) {
            // On any error, fallback to blurring the whole bitmap
            int blur = dpToPx(webView.getContext(), FALLBACK_BLUR_RADIUS_DP);
            CpuBlur.blur(blur, bmpScreen);
            onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
        }
    }

    /**
     * Initialize frame sampling resources
     */
    private FrameSamplingContext initializeFrameSampling(Map<String, ElementRectF> originalElementsWithIds,
                                                         Bitmap bmpScreen, int blurRadius, OnOccludedBitmapReady onOccludedBitmapReady) {
        Map<String, List<RectF>> collectedFrames = new HashMap<>();
        final boolean[] pixelCopyDone = {false};
        final boolean[] pixelCopyStarted = {false};

        // Initialize collected frames for each element
        for (String id : originalElementsWithIds.keySet()) {
            collectedFrames.put(id, new ArrayList<>());
        }

        // Timeout watchdog for PixelCopy; ensures we never get stuck
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (pixelCopyStarted[0] && !pixelCopyDone[0]) {
                pixelCopyDone[0] = true;
                unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.PIXELCOPY_TIMEOUT);
            }
        }, PIXELCOPY_TIMEOUT_MS);

        return new FrameSamplingContext(collectedFrames, pixelCopyDone, pixelCopyStarted);
    }

    /**
     * Handle frame-based processing
     */
    private void handleFrameByType(int currentFrameCount, Map<String, List<RectF>> collectedFrames,
                                   Map<String, ElementRectF> originalElementsWithIds, Transform preTransform,
                                   Transform currentTransform, Activity activity, WebView webView, Bitmap bmpScreen,
                                   float scaling, OnOccludedBitmapReady onOccludedBitmapReady,
                                   Choreographer choreographer, Choreographer.FrameCallback frameCallback,
                                   FrameSamplingContext context, int blurRadius) {

        // Frames 1 to 3 each record a sample under that frame's transform. This builds a history
        // of where each element sat just before the capture.
        if (currentFrameCount == 1) {
            // T1 frame: Previous frame state
            addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, currentTransform);

        } else if (currentFrameCount == 2) {
            // T2 frame: Baseline transform already captured in preTransform
            addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, currentTransform);

        } else if (currentFrameCount == 3) {
            // T3 frame: Baseline transform + START PixelCopy
            addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, currentTransform);
            // The started flag is set before the request, so the watchdog can act even if the
            // request never calls back.
            context.pixelCopyStarted[0] = true; // Trigger PixelCopy start signal
            startPixelCopyOperation(activity, webView, bmpScreen, collectedFrames, originalElementsWithIds,
                    preTransform, scaling, onOccludedBitmapReady, choreographer, frameCallback, context.pixelCopyDone, blurRadius);

        } else if (currentFrameCount > 3 && !context.pixelCopyDone[0]) {
            // T4+ frames: After PixelCopy starts, continue sampling until PixelCopy completes
            addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, currentTransform);
        }
    }

    /**
     * Handle frame sampling errors with fallback
     */
    private void handleFrameSamplingError(int currentFrameCount, FrameSamplingContext context,
                                          Bitmap bmpScreen, int blurRadius, OnOccludedBitmapReady onOccludedBitmapReady,
                                          Choreographer choreographer, Choreographer.FrameCallback frameCallback) {
        // A failure before or during the frame that starts PixelCopy cannot be recovered from,
        // because the capture may never have been requested. It is reported as a fallback.
        if (currentFrameCount <= 3) {
            context.pixelCopyDone[0] = true;
            unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.GENERAL_EXCEPTION);
            return;
        }

        // After completion, the loop stops quietly, since the success or failure path has already
        // taken over. Otherwise sampling continues on the next frame.
        if (context.pixelCopyDone[0] && currentFrameCount >= 4) {
            return;
        }

        choreographer.postFrameCallback(frameCallback);
    }

    /**
     * Inject JavaScript function definition into WebView
     */
    private void injectJavaScriptFunctionDefinition(WebView webView, UXCamOccludeAllTextFields autoOccludeTextView,
                                                    JSFunctionInjectionCallback callback) {
        String functionDef = buildJSFunctionDefinition(autoOccludeTextView != null);

        // The timeout reports false only if JS has not answered within 300ms; a later answer is then
        // ignored, so the callback runs once. A response counts as success when it is non-null and
        // does not contain the text "error".
        boolean[] definitionDone = {false};
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!definitionDone[0]) {
                definitionDone[0] = true;
                callback.onFunctionReady(false);
            }
        }, JS_TIMEOUT_MS);

        webView.evaluateJavascript(functionDef, result -> {
            if (definitionDone[0])
                return;
            definitionDone[0] = true;
            boolean success = result != null && !result.contains("error");
            callback.onFunctionReady(success);
        });
    }

    /**
     * Collect DOM rectangles and start frame sampling
     */
    private void collectDOMRectsAndStartFrameSampling(Activity activity, WebView webView, Bitmap bmpScreen,
                                                      float scaling, OnOccludedBitmapReady onOccludedBitmapReady, int blurRadius) {
        // Capture initial baseline transform before JS execution
        int[] webViewLocation = new int[2];
        int[] rootLocation = new int[2];
        try {
            webView.getLocationOnScreen(webViewLocation);
            activity.findViewById(android.R.id.content)
                    .getRootView()
                    .getLocationOnScreen(rootLocation);
        } catch (Throwable t) {
            unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.TRANSFORM_CAPTURE_FAILED);
            return;
        }
        Transform preTransform = new Transform(webView, webViewLocation, rootLocation);

        String jsCall = buildJSFunctionCall(webViewLocation);

        // Whichever of the JS result and the 300ms timer comes first sets the flag, and the other
        // then does nothing, so exactly one of the two paths drives the rest of the flow.
        boolean[] rectsDone = {false};
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!rectsDone[0]) {
                rectsDone[0] = true;
                unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.JS_TIMEOUT);
            }
        }, JS_TIMEOUT_MS);

        webView.evaluateJavascript(jsCall, result -> {
            if (rectsDone[0])
                return;
            rectsDone[0] = true;

            Map<String, ElementRectF> originalElementsWithIds =
                    parseJSWithIds(result, rootLocation, preTransform);
            if (originalElementsWithIds == null) {
                unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.JS_RESULT_INVALID);
                return;
            }

            startPixelCopyWithFrameSampling(activity, webView, bmpScreen, scaling, preTransform,
                    originalElementsWithIds, onOccludedBitmapReady, blurRadius);
        });
    }

    /**
     * Check if WebView is in root view hierarchy (with parameters)
     */
    private boolean isWebViewInRoot(View view, WeakReference<WebView> webViewRef) {
        if (view == null || webViewRef == null || webViewRef.get() == null) {
            return false;
        }

        // If this view is the WebView we're looking for, it's in root
        if (view == webViewRef.get()) {
            return true;
        }

        // If this is a ViewGroup, check all children recursively
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (isWebViewInRoot(child, webViewRef)) {
                    return true;
                }
            }
        }

        // WebView is not in the root view hierarchy
        return false;
    }

    /**
     * Start PixelCopy operation with frame sampling support
     */
    private void startPixelCopyOperation(Activity activity, WebView webView, Bitmap bmpScreen,
                                         Map<String, List<RectF>> collectedFrames,
                                         Map<String, ElementRectF> originalElementsWithIds,
                                         Transform preTransform, float scaling,
                                         OnOccludedBitmapReady onOccludedBitmapReady,
                                         Choreographer choreographer, Choreographer.FrameCallback frameCallback,
                                         boolean[] pixelCopyDone, int blurRadius) {

        // Start freeze detection
        final UIFreezeDetector freezeDetector = new UIFreezeDetector(choreographer, isUserInteracting -> {
            if (isUserInteracting) {
                if (!pixelCopyDone[0]) {
                    pixelCopyDone[0] = true;
                    unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.UI_FREEZE_DETECTED);
                }
            }
        });

        // Use appropriate capture method based on API level
        Runnable onSuccess = () -> {
            // PixelCopy completed successfully; after a fallback has answered it is too late
            freezeDetector.stop();
            if (pixelCopyDone[0])
                return;
            pixelCopyDone[0] = true;

            try {
                // Take T4 transform immediately after screen capture
                int[] webViewLocation = new int[2];
                int[] rootLocation = new int[2];

                // This transform is read right after the copy, so it reflects where the content
                // sat when the pixels were taken.
                webView.getLocationOnScreen(webViewLocation);
                View rootView = webView.getRootView();
                if (rootView != null) {
                    rootView.getLocationOnScreen(rootLocation);
                }

                Transform t4Transform = new Transform(webView, webViewLocation, rootLocation);

                // Add current transform for T4 (post-PixelCopy state)
                addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, t4Transform);

                // Render on the next frame only if the rects did not move after PixelCopy
                validatePostPixelCopyRectsAsync(webView, originalElementsWithIds,
                        preTransform, t4Transform, validationPassed -> {
                    if (!validationPassed) {
                        unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady,
                                FallbackReason.POST_PIXELCOPY_VALIDATION_FAILED);
                        return;
                    }
                    scheduleT4Frame(choreographer, webView, collectedFrames, originalElementsWithIds,
                            preTransform, bmpScreen, scaling, onOccludedBitmapReady);
                });
            } catch (Throwable t) {
                // If T4 capture fails, still schedule final render with previous frames
                scheduleT4Frame(choreographer, webView, collectedFrames, originalElementsWithIds,
                        preTransform, bmpScreen, scaling, onOccludedBitmapReady);
            }
        };

        Runnable onFailure = () -> {
            freezeDetector.stop();
            if (pixelCopyDone[0])
                return;
            pixelCopyDone[0] = true;
            unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.GENERAL_EXCEPTION);
        };

        captureScreen(activity, bmpScreen, onSuccess, onFailure);
    }

    /**
     * Capture screen using appropriate method based on API level
     */
    private void captureScreen(Activity activity, Bitmap bmpScreen,
                               Runnable onSuccess, Runnable onFailure) {
        // Use PixelCopy for API 26+, report failure on older versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Window window = activity.getWindow();
                if (window != null && bmpScreen != null && !bmpScreen.isRecycled()) {
                    PixelCopy.request(window, bmpScreen, result -> {
                        try {
                            if (result == PixelCopy.SUCCESS) {
                                onSuccess.run();
                            } else {
                                onFailure.run();
                            }
                        } catch (Throwable ignored) {
                            onFailure.run();
                        }
                    }, new Handler(Looper.getMainLooper()));
                    return;
                }
            } catch (Throwable ignored) {
                // Fall through to failure
            }
        }

        try {
            onFailure.run();
        } catch (Throwable ignored) {
            // Ignore
        }
    }

    /**
     * Start PixelCopy with frame sampling support
     */
    private void startPixelCopyWithFrameSampling(Activity activity, WebView webView, Bitmap bmpScreen,
                                                 float scaling, Transform preTransform,
                                                 Map<String, ElementRectF> originalElementsWithIds,
                                                 OnOccludedBitmapReady onOccludedBitmapReady, int blurRadius) {
        startChoreographerFrameSampling(activity, webView, bmpScreen, scaling, preTransform, originalElementsWithIds,
                onOccludedBitmapReady, blurRadius,
                initializeFrameSampling(originalElementsWithIds, bmpScreen, blurRadius, onOccludedBitmapReady));
    }

    /**
     * Sample element rects on consecutive Choreographer frames; PixelCopy starts at T3
     */
    private void startChoreographerFrameSampling(Activity activity, WebView webView, Bitmap bmpScreen,
                                                 float scaling, Transform preTransform,
                                                 Map<String, ElementRectF> originalElementsWithIds,
                                                 OnOccludedBitmapReady onOccludedBitmapReady, int blurRadius,
                                                 FrameSamplingContext context) {
        // Define the frame callback for Choreographer
        Choreographer choreographer = Choreographer.getInstance();
        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            private int currentFrameCount = 0;

            @Override
            public void doFrame(long frameTimeNanos) {
                // The frame count numbers the samples: 1 to 3 before capture, and 4 and up while
                // the capture is in flight.
                currentFrameCount++;

                // Prevent infinite loop - stop after MAX_CHOREOGRAPHER_FRAMES
                if (currentFrameCount > MAX_CHOREOGRAPHER_FRAMES) {
                    context.pixelCopyDone[0] = true; // Force completion
                    return;
                }

                // If PixelCopy already done, stop (but allow frames up to T4)
                if (context.pixelCopyDone[0] && currentFrameCount > 4) {
                    return;
                }

                try {
                    // Take current transform snapshot for this frame
                    Transform currentTransform = captureCurrentTransform(webView);

                    // Handle frame based on current count
                    handleFrameByType(currentFrameCount, context.sampledFrames,
                            originalElementsWithIds, preTransform, currentTransform, activity, webView,
                            bmpScreen, scaling, onOccludedBitmapReady, choreographer, this, context, blurRadius);

                    // Keep sampling until PixelCopy is done, and at least up to T4
                    if (!context.pixelCopyDone[0] || currentFrameCount < 4) {
                        choreographer.postFrameCallback(this);
                    }

                } catch (Throwable t) {
                    // On error, fall back or keep sampling depending on the frame
                    handleFrameSamplingError(currentFrameCount, context, bmpScreen, blurRadius,
                            onOccludedBitmapReady, choreographer, this);
                }
            }
        };

        // Start frame sampling
        choreographer.postFrameCallback(frameCallback);
    }

    /**
     * Build motion envelopes from collected frames
     */
    private List<Rect> buildMotionEnvelopes(Map<String, List<RectF>> collectedFrames) {
        List<Rect> envelopes = new ArrayList<>();

        for (Map.Entry<String, List<RectF>> entry : collectedFrames.entrySet()) {
            List<RectF> frames = entry.getValue();

            // Skip empty frame lists
            if (frames.isEmpty()) {
                continue;
            }

            // Build single envelope covering all motion per element
            float minLeft = Float.POSITIVE_INFINITY;
            float minTop = Float.POSITIVE_INFINITY;
            float maxRight = Float.NEGATIVE_INFINITY;
            float maxBottom = Float.NEGATIVE_INFINITY;

            for (RectF frame : frames) {
                minLeft = Math.min(minLeft, frame.left);
                minTop = Math.min(minTop, frame.top);
                maxRight = Math.max(maxRight, frame.right);
                maxBottom = Math.max(maxBottom, frame.bottom);
            }

            // Skip invalid envelopes
            if (Float.isInfinite(minLeft))
                continue;

            // Create single Rect covering all motion for this element
            Rect envelope = new Rect((int) Math.floor(minLeft), (int) Math.floor(minTop),
                    (int) Math.ceil(maxRight), (int) Math.ceil(maxBottom));
            envelopes.add(envelope);
        }

        return envelopes;
    }

    /**
     * Finalize motion envelopes and render the final occluded bitmap
     * This method handles the final rendering step after all processing is complete
     */
    private void finalizeMotionEnvelopes(Map<String, List<RectF>> collectedFrames,
                                         Bitmap bmpScreen, float scaling,
                                         OnOccludedBitmapReady onOccludedBitmapReady) {
        try {
            if (collectedFrames == null || bmpScreen == null || onOccludedBitmapReady == null) {
                if (onOccludedBitmapReady != null) {
                    unifiedFallback(bmpScreen,
                            DEFAULT_FALLBACK_BLUR_PX, onOccludedBitmapReady,
                            FallbackReason.GENERAL_EXCEPTION);
                }
                return;
            }

            // Check if we have any collected frames
            boolean hasAnyFrames = false;
            for (List<RectF> frames : collectedFrames.values()) {
                if (!frames.isEmpty()) {
                    hasAnyFrames = true;
                    break;
                }
            }

            // If we have frames, build motion envelopes and render
            if (hasAnyFrames) {
                List<Rect> motionEnvelopes = buildMotionEnvelopes(collectedFrames);
                if (motionEnvelopes != null && !motionEnvelopes.isEmpty()) {
                    // Draw the final occluded elements directly
                    draw(motionEnvelopes, bmpScreen, scaling);
                    onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
                } else {
                    unifiedFallback(bmpScreen,
                            DEFAULT_FALLBACK_BLUR_PX, onOccludedBitmapReady, FallbackReason.GENERAL_EXCEPTION);
                }
            } else {
                // Elements exist but no frames were collected for them - fall back
                if (!collectedFrames.isEmpty()) {
                    unifiedFallback(bmpScreen,
                            DEFAULT_FALLBACK_BLUR_PX, onOccludedBitmapReady, FallbackReason.GENERAL_EXCEPTION);
                } else {
                    // Empty frames map means no elements to occlude - this is not an error
                    onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
                }
            }
        } catch (Throwable finalRenderError) {
            // If final render fails, ensure we still callback
            try {
                unifiedFallback(bmpScreen,
                        DEFAULT_FALLBACK_BLUR_PX, onOccludedBitmapReady, FallbackReason.GENERAL_EXCEPTION);
            } catch (Throwable fallbackError) {
                // Last resort: try to call callback with original bitmap
                try {
                    onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
                } catch (Throwable criticalError) {
                    // Nothing more can be done
                }
            }
        }
    }

    /**
     * Unified fallback method - clean and simple approach
     * Reuses last cached frame if available, otherwise blurs the original bitmap
     */
    private void unifiedFallback(Bitmap bmpScreen, int blurRadius,
                                 OnOccludedBitmapReady onOccludedBitmapReady, FallbackReason reason) {
        try {
            // Try to reuse last cached frame first
            BitmapSource bitmapSource = ScreenshotModule.getInstance().getBitmapSource();
            Bitmap cachedFrame = bitmapSource.getLastFrameCache();

            if (cachedFrame != null && !cachedFrame.isRecycled()) {
                // Reuse cached frame directly (no blurring needed - it's already processed)
                bitmapSource.add(cachedFrame);
                onOccludedBitmapReady.onOccludedBitmapReady(cachedFrame);
            } else if (bmpScreen != null && !bmpScreen.isRecycled()) {
                // Apply CPU blur to original bitmap
                CpuBlur.blur(blurRadius, bmpScreen);
                onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
            } else {
                // Only if both are null/recycled, call callback with null
                onOccludedBitmapReady.onOccludedBitmapReady(null);
            }
        } catch (Throwable t) {
            // Ultimate fallback - always try to return something (even original bitmap)
            try {
                onOccludedBitmapReady.onOccludedBitmapReady(bmpScreen);
            } catch (Throwable ultimateError) {
                // This should never happen, but if it does, we can't do anything more
            }
        }
    }

    /**
     * Wrapper for APIs: bmpScreen is FULL resolution (pixels). Do NOT divide here.
     * We apply 'scaling' only inside Canvas.scale() while drawing.
     */
    @Override
    public void captureOccludedScreenshotAndReturnBitmap(Activity activity, WeakReference<WebView> webViewReferenceToOcclude,
                                                         UXCamOccludeAllTextFields autoOccludeTextView,
                                                         OnOccludedBitmapReady onOccludedBitmapReady) {
        // Guard conditions for input parameters
        if (!isValidInput(activity, webViewReferenceToOcclude, onOccludedBitmapReady)) {
            return;
        }

        WebView webView = webViewReferenceToOcclude.get();

        // Initialize dimensions from context
        initializeDimensions(webView.getContext());

        // Capture full-res bitmap and scaling factor
        Bitmap bmpScreen = new ActivityBitmapGrabber(ScreenShotBitmapUtil.getInstance()).capture(activity);
        float scaling = ScreenShotBitmapUtil.getInstance().getScalingFactor();

        int blurRadius = dpToPx(webView.getContext(), FALLBACK_BLUR_RADIUS_DP);

        // Everything below runs on the UI thread after pending layout work. The WebView calls and
        // the Choreographer need that thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Validate WebView is in root view hierarchy
            if (!isWebViewInRoot(activity.findViewById(android.R.id.content).getRootView(), webViewReferenceToOcclude)) {
                // Graceful fallback: cached frame or blurred bitmap
                unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.WEBVIEW_NOT_IN_ROOT);
                return;
            }

            // If WebView is marked for occlusion, occlude the entire WebView rect
            if (isWebViewMarkedForOcclusion(webView)) {
                occludeEntireWebView(activity, webView, bmpScreen, scaling, onOccludedBitmapReady);
                return;
            }

            // Step 1: Inject JavaScript function definition
            injectJavaScriptFunctionDefinition(webView, autoOccludeTextView, success -> {
                if (!success) {
                    // Fallback: Recover using previously cached processed frame
                    unifiedFallback(bmpScreen, blurRadius, onOccludedBitmapReady, FallbackReason.JS_INJECTION_FAILED);
                    return;
                }

                // Step 2: Collect DOM rectangles and start frame sampling
                collectDOMRectsAndStartFrameSampling(activity, webView, bmpScreen, scaling,
                        onOccludedBitmapReady, blurRadius);
            });
        });
    }

    // ========== Helper Classes ==========

    /**
     * Callback for JavaScript function injection result
     */
    public interface JSFunctionInjectionCallback {
        void onFunctionReady(boolean success);
    }

    /**
     * Context for frame sampling operations
     */
    public static class FrameSamplingContext {
        final Map<String, List<RectF>> sampledFrames;
        final boolean[] pixelCopyDone;
        final boolean[] pixelCopyStarted;

        public FrameSamplingContext(Map<String, List<RectF>> sampledFrames,
                                    boolean[] pixelCopyDone, boolean[] pixelCopyStarted) {
            this.sampledFrames = sampledFrames;
            this.pixelCopyDone = pixelCopyDone;
            this.pixelCopyStarted = pixelCopyStarted;
        }
    }

    // ========== Helper Methods ==========

    /**
     * Capture current transform state
     */
    private Transform captureCurrentTransform(WebView webView) {
        int[] webViewLocation = new int[2];
        int[] rootLocation = new int[2];
        webView.getLocationOnScreen(webViewLocation);
        View rootView = webView.getRootView();
        if (rootView != null) {
            rootView.getLocationOnScreen(rootLocation);
        }
        return new Transform(webView, webViewLocation, rootLocation);
    }

    /**
     * Add frame for all elements to collected frames
     */
    private void addFrameForAllElements(Map<String, List<RectF>> collectedFrames,
                                        Map<String, ElementRectF> originalElementsWithIds,
                                        Transform fromTransform, Transform toTransform) {
        for (Map.Entry<String, ElementRectF> entry : originalElementsWithIds.entrySet()) {
            String id = entry.getKey();
            RectF originalRect = entry.getValue().rect;
            RectF collectRect = transformRectF(originalRect, fromTransform, toTransform);
            if (collectRect != null) {
                collectedFrames.get(id).add(collectRect);
            }
        }
    }

    /**
     * Schedule T4 frame processing
     */
    private void scheduleT4Frame(Choreographer choreographer, WebView wv,
                                 Map<String, List<RectF>> collectedFrames,
                                 Map<String, ElementRectF> originalElementsWithIds,
                                 Transform preTransform, Bitmap bmpScreen, float scaling,
                                 OnOccludedBitmapReady onOccludedBitmapReady) {
        // A final sample is taken on the next frame. Then the envelopes are drawn, even if that
        // last sample failed.
        choreographer.postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                try {
                    int[] wvLoc = new int[2];
                    int[] rtLoc = new int[2];
                    wv.getLocationOnScreen(wvLoc);
                    View rt = wv.getRootView();
                    if (rt != null)
                        rt.getLocationOnScreen(rtLoc);
                    Transform t4Stable = new Transform(wv, wvLoc, rtLoc);
                    addFrameForAllElements(collectedFrames, originalElementsWithIds, preTransform, t4Stable);
                } catch (Throwable ignored) {
                }
                // Proceed to finalize with whatever frames we have
                finalizeMotionEnvelopes(collectedFrames, bmpScreen, scaling, onOccludedBitmapReady);
            }
        });
    }

    /**
     * Callback for validation completion
     */
    public interface ValidationCallback {
        void onValidationComplete(boolean passed);
    }

    /**
     * Calculate overlap ratio between two rectangles (IoU - Intersection over Union)
     * 
     * @param rect1 First rectangle
     * @param rect2 Second rectangle
     * @return Overlap ratio between 0.0 (no overlap) and 1.0 (perfect overlap)
     */
    private float calculateRectOverlapRatio(RectF rect1, RectF rect2) {
        // Calculate intersection rectangle
        RectF intersection = new RectF();
        // setIntersect returns false when the rects do not overlap, and it leaves the intersection
        // unset in that case. That is why the area math only runs after a true result.
        if (!intersection.setIntersect(rect1, rect2)) {
            return 0.0f; // No overlap
        }

        // Calculate areas
        float intersectionArea = intersection.width() * intersection.height();
        float area1 = rect1.width() * rect1.height();
        float area2 = rect2.width() * rect2.height();
        // IoU example: two 10x10 rects offset by 5 in x share 50, and the union is 100 + 100 - 50
        // = 150, giving about 0.33. The unionArea guard covers degenerate zero-area rects.
        float unionArea = area1 + area2 - intersectionArea;

        // Return IoU (Intersection over Union)
        if (unionArea <= 0) {
            return 0.0f;
        }
        return intersectionArea / unionArea;
    }

    /**
     * Calculate shift distance between two rectangle centers
     */
    private float calculateRectShiftDistance(RectF rect1, RectF rect2) {
        float centerX1 = rect1.centerX();
        float centerY1 = rect1.centerY();
        float centerX2 = rect2.centerX();
        float centerY2 = rect2.centerY();

        float dx = centerX2 - centerX1;
        float dy = centerY2 - centerY1;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Compare two rect sets with overlap ratio and movement consistency checks.
     * Both sets are mapped into the base transform's coordinate system.
     * 
     * @param before           First rect set
     * @param after            Second rect set
     * @param baseTransform    Transform the first set was collected with
     * @param currentTransform Transform the second set was collected with
     */
    private boolean compareRectSets(Map<String, ElementRectF> before,
                                    Map<String, ElementRectF> after, Transform baseTransform, Transform currentTransform) {
        // Equal sizes alone do not prove the ids match. The per-id lookup below also rejects a
        // before-id that is missing from the after set.
        if (before.size() != after.size()) {
            // Rect set size mismatch - fallback this screen
            return false;
        }

        // Calculate scale change ratio
        float baseScale = baseTransform.scale;
        float currentScale = currentTransform.scale;
        // This is a relative change, so the units of scale cancel. For example, a base of 2.0 and
        // a current of 2.6 give |1.3 - 1| = 0.3, which is above 0.25 and fails. baseScale comes
        // from WebView.getScale() or defaults to 1, and a zero would make this infinite.
        float zoomChangeRatio = Math.abs(currentScale / baseScale - 1.0f);

        // Check 1: If zoom change exceeds 25%, fallback
        if (zoomChangeRatio > MAX_ZOOM_CHANGE_RATIO) {
            // Zoom change > 25% - fallback this screen
            return false;
        }

        // No zoom issue - calculate movement by comparing rects in same coordinate
        // system
        int comparedCount = 0;
        int movedCount = 0;

        for (Map.Entry<String, ElementRectF> entry : before.entrySet()) {
            String id = entry.getKey();
            ElementRectF rectBefore = entry.getValue();
            ElementRectF rectAfter = after.get(id);
            if (rectAfter == null) {
                // Missing element in after set - fallback this screen
                return false;
            }

            // Both rects are now in base transform coordinates (same coordinate system)
            // rectBefore: already in base transform coords
            // rectAfter: convert from current scale to base transform coords
            RectF comparableBefore = transformRectF(rectBefore.rect, baseTransform, baseTransform);
            RectF comparableAfter = transformRectF(rectAfter.rect, currentTransform, baseTransform);

            if (comparableBefore == null || comparableAfter == null)
                continue;

            // Calculate shift distance and overlap ratio
            float shiftDistance = calculateRectShiftDistance(comparableBefore, comparableAfter);
            float overlapRatio = calculateRectOverlapRatio(comparableBefore, comparableAfter);
            comparedCount++;

            // Check if rect shift > 50px
            if (shiftDistance > MAX_RECT_SHIFT_PX) {
                movedCount++;
            }

            // Check if overlap < 50% - fallback
            if (overlapRatio < MIN_RECT_OVERLAP_RATIO) {
                // Low rect overlap detected - fallback this screen
                return false;
            }
        }

        // Check if more than 30% of compared elements are moving
        float movementRatio = comparedCount > 0 ? (float) movedCount / comparedCount : 0f;
        if (movementRatio > 0.3f) {
            // More than 30% elements moving - fallback this screen
            return false;
        }

        // Everything looks good - continue with PixelCopy result
        return true;
    }

    /**
     * Validate post-PixelCopy rects asynchronously using compareRectSets
     */
    private void validatePostPixelCopyRectsAsync(WebView wv, Map<String, ElementRectF> originalElementsWithIds,
                                                 Transform preTransform, Transform postTransform, ValidationCallback callback) {
        try {
            // Capture current DOM state using existing JavaScript call
            int[] wvLoc = new int[2];
            // The root location is read here and reused to parse the new result, so both rect sets
            // are root-relative in the same way.
            int[] rtLoc = new int[2];
            wv.getLocationOnScreen(wvLoc);
            wv.getRootView().getLocationOnScreen(rtLoc);

            String jsCall = buildJSFunctionCall(wvLoc);

            // Timeout for validation JS call
            boolean[] validationDone = {false};
            // Validation allows only 100ms. The shared flag makes sure exactly one of the timeout
            // and the JS result calls the callback.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!validationDone[0]) {
                    validationDone[0] = true;
                    callback.onValidationComplete(false);
                }
            }, 100); // 100ms timeout

            wv.evaluateJavascript(jsCall, result -> {
                if (validationDone[0])
                    return;
                validationDone[0] = true;

                try {
                    // Parse result into ElementRectF map
                    Map<String, ElementRectF> afterElementsWithIds = parseJSWithIds(result, rtLoc, postTransform);

                    // Use compareRectSets for consistent validation logic
                    boolean validationPassed = compareRectSets(originalElementsWithIds, afterElementsWithIds,
                            preTransform, postTransform);
                    callback.onValidationComplete(validationPassed);
                } catch (Throwable t) {
                    // On any error, fallback
                    callback.onValidationComplete(false);
                }
            });
        } catch (Throwable t) {
            // Fallback on any error
            callback.onValidationComplete(false);
        }
    }

    /**
     * Parse JS result with types and ids & apply per-type inflation
     */
    private Map<String, ElementRectF> parseJSWithIds(String result, int[] rootLocation,
                                                     Transform queryTransform) {
        Map<String, ElementRectF> elementsWithIds = new HashMap<>();

        // A null result or a malformed outer array, as when navigation removed the injected
        // function, gives null: the rects are unknown. A result of two characters or fewer, such
        // as "", "[]" or a quoted empty string, is treated as "no elements", an empty map.
        if (result == null)
            return null;
        if (result.length() <= 2)
            return elementsWithIds;

        try {
            String json = result;

            // Unescape if it comes as a quoted string
            if (json.startsWith("\"") && json.endsWith("\"")) {
                json = json.substring(1, json.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\");
            }

            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                // A malformed element is dropped on its own, so the other elements from the same
                // result are still parsed.
                try {
                    JSONObject elementObj = arr.getJSONObject(i);
                    String id = elementObj.getString("id");
                    // A missing type falls back to "input". An unknown type also ends up with the
                    // input padding through the default branch of getInflationForElementType.
                    String type = elementObj.optString("type", "input");
                    JSONArray rectArr = elementObj.getJSONArray("rect");

                    if (rectArr.length() < 4)
                        continue;

                    // rect comes as [vp_left, vp_top, vp_right, vp_bottom]
                    double viewportLeft = rectArr.getDouble(0);
                    double viewportTop = rectArr.getDouble(1);
                    double viewportRight = rectArr.getDouble(2);
                    double viewportBottom = rectArr.getDouble(3);

                    // Convert to root-relative coordinates
                    float rootRelLeft = (float) (viewportLeft - rootLocation[0]);
                    float rootRelTop = (float) (viewportTop - rootLocation[1]);
                    float rootRelRight = (float) (viewportRight - rootLocation[0]);
                    float rootRelBottom = (float) (viewportBottom - rootLocation[1]);

                    RectF rect = new RectF(rootRelLeft, rootRelTop, rootRelRight, rootRelBottom);

                    RectF inflatedRect = new RectF(rect);
                    // Inflation is applied once at parse time and in root pixels. Every later
                    // sample and envelope inherits the padding. At density 2.625, the input
                    // padding of 9dp is ceil(23.625) = 24px on each side.
                    int inflation = getInflationForElementType(type);
                    inflatedRect.left -= inflation;
                    inflatedRect.top -= inflation;
                    inflatedRect.right += inflation;
                    inflatedRect.bottom += inflation;
                    ElementRectF elementRect = new ElementRectF(id, type, inflatedRect);
                    // Ids come from the data-uxcam-id attribute that the injected script stamps on
                    // each element. An element keeps its id across calls, which lets the
                    // validation pass pair before and after rects by id. If two entries share an
                    // id, the later one replaces the earlier.
                    elementsWithIds.put(id, elementRect);
                } catch (JSONException ignored) {
                }
            }
        } catch (JSONException ignored) {
            return null;
        }
        return elementsWithIds;
    }

    /**
     * Map a rect collected under the original transform into the future transform
     */
    private RectF transformRectF(RectF elementRectF, Transform originalTransform, Transform futureTransform) {

        // A null here is skipped by every caller. No sample is recorded for that element, and
        // compareRectSets does not count it.
        if (elementRectF == null || originalTransform == null || futureTransform == null) {
            return null;
        }

        // Calculate transform deltas
        float scrollDeltaX = futureTransform.scrollX - originalTransform.scrollX;
        float scrollDeltaY = futureTransform.scrollY - originalTransform.scrollY;
        float viewportOffsetDx = futureTransform.offsetX - originalTransform.offsetX;
        float viewportOffsetDy = futureTransform.offsetY - originalTransform.offsetY;
        // The zoom ratio is future scale over original scale. For example, going from 2.0 to 2.5
        // gives 1.25, so each rect grows by 25% about its own centre after the translation. It is
        // not scaled about the WebView origin.
        float zoomChangeRatio = futureTransform.scale / originalTransform.scale;

        // Create new RectF for transformation
        RectF transformedRectF = new RectF(elementRectF);

        // Apply scroll and viewport offset translations
        transformedRectF.offset(-scrollDeltaX, -scrollDeltaY);
        transformedRectF.offset(viewportOffsetDx, viewportOffsetDy);

        // Apply scale transformation if needed
        if (zoomChangeRatio != 1.0f) {
            float centerX = transformedRectF.centerX();
            float centerY = transformedRectF.centerY();
            float scaledWidth = transformedRectF.width() * zoomChangeRatio;
            float scaledHeight = transformedRectF.height() * zoomChangeRatio;

            transformedRectF.left = centerX - scaledWidth / 2f;
            transformedRectF.top = centerY - scaledHeight / 2f;
            transformedRectF.right = transformedRectF.left + scaledWidth;
            transformedRectF.bottom = transformedRectF.top + scaledHeight;
        }
        return transformedRectF;
    }

    /**
     * Get inflation amount based on element type
     */
    private int getInflationForElementType(String type) {
        switch (type) {
            case "input":
                return edgeInflateInputPx;
            case "text":
                return edgeInflateTextPx;
            case "occlude":
                return edgeInflateOccludePx;
            default:
                return edgeInflateInputPx; // fallback to input inflation
        }
    }

    /**
     * Dp to Px conversion helper
     */
    private int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        // ceil rounds up, so any positive dp yields at least 1px. With a null context, the dp
        // value is returned unchanged as pixels.
        return (int) Math.ceil(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Build the JavaScript function call for collecting rects from current DOM
     * state. The JS function itself is defined by buildJSFunctionDefinition.
     */
    static String buildJSFunctionCall(int[] webViewLocation) {
        // The call passes the WebView's current screen location. The JS adds it to each rect, so
        // each call must use a location read at the time of that call.
        return "window.uxcamCollectSensitiveRects(" + webViewLocation[0] + ", " + webViewLocation[1] + ");";
    }

    /**
     * Build the JavaScript function definition to inject into WebView. This
     * function will be called later when needed.
     */
    static String buildJSFunctionDefinition(boolean occludeAllTextFields) {
        // Build a defensive, self-contained JS snippet that collects rects from:
        // - input elements (text-like, or all when auto-occlusion of text fields is set)
        // - textarea
        // - contenteditable and .input-field elements
        // - .uxcam-occlude elements
        return "window.uxcamCollectSensitiveRects = function(wx, wy) {"
                + "  var all = " + occludeAllTextFields + ";"
                + "  var r = [];"
                + "  window.uxcamIdCounter = window.uxcamIdCounter || 0;"
                + "  function add(b, el) {"
                + "    try {"
                + "      var vt = {x:0, y:0};"
                + "      if (window.visualViewport) {"
                + "        vt.x = window.visualViewport.offsetLeft || 0;"
                + "        vt.y = window.visualViewport.offsetTop || 0;"
                + "      }"
                + "      var s = window.visualViewport ? window.visualViewport.scale || 1 : 1;"
                + "      var d = window.devicePixelRatio || 1;"
                + "      var id = 'uxcam_' + (++window.uxcamIdCounter);"
                + "      if (!el.getAttribute('data-uxcam-id')) {"
                + "        el.setAttribute('data-uxcam-id', id);"
                + "      } else {"
                + "        id = el.getAttribute('data-uxcam-id');"
                + "      }"
                + "      r.push({"
                + "        id: id,"
                + "        type: arguments[2] || 'input',"
                + "        rect: ["
                + "          (b.left - vt.x) * s * d + wx,"
                + "          (b.top - vt.y) * s * d + wy,"
                + "          (b.right - vt.x) * s * d + wx,"
                + "          (b.bottom - vt.y) * s * d + wy"
                + "        ]"
                + "      });"
                + "    } catch(e) {}"
                + "  }"
                + "  var i = document.getElementsByTagName('input');"
                + "  for (var x = 0; x < i.length; x++) {"
                + "    var t = (i[x].type || '').toLowerCase();"
                + "    if (t === 'password' || all || "
                + "        ['text','email','number','search','tel','url','datetime','datetime-local','month','week','time','color'].indexOf(t) >= 0 || "
                + "        t === '') {"
                + "      add(i[x].getBoundingClientRect(), i[x], 'input');"
                + "    }"
                + "  }"
                + "  var ta = document.getElementsByTagName('textarea');"
                + "  for (var x = 0; x < ta.length; x++) {"
                + "    add(ta[x].getBoundingClientRect(), ta[x], 'input');"
                + "  }"
                + "  var e = document.querySelectorAll('[contenteditable],.input-field');"
                + "  for (var x = 0; x < e.length; x++) {"
                + "    add(e[x].getBoundingClientRect(), e[x], 'input');"
                + "  }"
                + "  var o = document.querySelectorAll('.uxcam-occlude');"
                + "  for (var x = 0; x < o.length; x++) {"
                + "    var isText = o[x].tagName && ['P','SPAN','DIV','H1','H2','H3','H4','H5','H6','LABEL','A','LI','TD','TH'].indexOf(o[x].tagName.toUpperCase()) >= 0;"
                + "    add(o[x].getBoundingClientRect(), o[x], isText ? 'text' : 'occlude');"
                + "  }"
                + "  return JSON.stringify(r);"
                + "};";
    }

    private void draw(List<Rect> list, Bitmap bmp, float scaling) {
        if (list == null || bmp == null)
            return;
        try {
            Canvas canvas = new Canvas(bmp);
            // The rects are in root pixels at full resolution, and the scale maps them onto the
            // bitmap, which may be smaller.
            canvas.scale(scaling, scaling); // Use scaling to map CSS px -> bitmap pixels
            for (Rect rect : list) {
                if (rect == null)
                    continue;
                canvas.drawRect(rect, PAINT);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rect holder for a collected element
     */
    public static class ElementRectF {
        final String id;
        final String type;
        final RectF rect;

        public ElementRectF(String id, String type, RectF rect) {
            this.id = id;
            this.type = type;
            this.rect = rect;
        }
    }

    /**
     * Simple data holder for scroll/viewport transform (window space)
     */
    public static class Transform {
        final int scrollX;
        final int scrollY;
        final float scale;
        /**
         * The offsets are root-relative, so a move of the whole window cancels out. Only movement
         * of the WebView within its root changes them.
         */
        final int offsetX; // Root-view offset to WebView (WebView.x - Root.x)
        final int offsetY; // Root-view offset to WebView (WebView.y - Root.y)

        public Transform(WebView wv, int[] windowLocation, int[] rootLocation) {
            int sx = 0, sy = 0;
            float sc = 1f;
            try {
                // If reading scroll or scale fails, the values stay at 0, 0 and 1, so that frame
                // contributes no scroll or zoom delta.
                sx = wv.getScrollX();
                sy = wv.getScrollY();
                // getScale here is the WebView's own scale. The transform math relies only on
                // ratios between two readings of it.
                sc = wv.getScale();
            } catch (Throwable ignored) {
            }

            this.scrollX = sx;
            this.scrollY = sy;
            this.scale = sc;
            // Root-view offset to WebView
            this.offsetX = windowLocation[0] - rootLocation[0];
            this.offsetY = windowLocation[1] - rootLocation[1];
        }
    }

    /**
     * UI Freeze Detector using Choreographer frame monitoring
     */
    public static class UIFreezeDetector implements Choreographer.FrameCallback {
        private boolean isRunning = false;
        private boolean freezeDetected = false;
        private final Choreographer choreographer;
        private final UIFreezeCallback callback;
        private final Handler timeoutHandler;
        private final Runnable timeoutRunnable;

        public interface UIFreezeCallback {
            void onUIFreezeDetected(boolean isUserInteracting);
        }

        public UIFreezeDetector(Choreographer choreographer, UIFreezeCallback callback) {
            this.choreographer = choreographer;
            this.callback = callback;
            this.timeoutHandler = new Handler(Looper.getMainLooper());
            // The runnable fires only if no frame has re-armed it within 100ms. It reports once
            // and then stops the detector.
            this.timeoutRunnable = () -> {
                if (isRunning && !freezeDetected) {
                    freezeDetected = true;
                    callback.onUIFreezeDetected(true);
                    stop();
                }
            };

            // Monitoring starts as soon as the detector is constructed, so it runs before the
            // capture request is made.
            start();
        }

        private void scheduleTimeout() {
            // Remove previous timeout and schedule new one
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, MAX_FRAME_DELAY_MS);
        }

        private void start() {
            if (!isRunning) {
                isRunning = true;
                choreographer.postFrameCallback(this);
                scheduleTimeout();
            }
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            if (!isRunning || freezeDetected)
                return;

            // Reset timeout - if doFrame is called, UI is responsive
            scheduleTimeout();

            // Continue monitoring only if not stopped
            if (isRunning) {
                choreographer.postFrameCallback(this);
            }
        }

        public void stop() {
            if (isRunning) {
                isRunning = false;
                // Stop removes both the pending frame callback and the timeout. After stop,
                // neither fires. A second call does nothing.
                choreographer.removeFrameCallback(this);
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }


}
