/*
 * scan walks the tree depth-first from the root and adds matching views in pre-order, a parent
 * before its children, to one list. It then records the elapsed time and the match count. A view
 * is a password field if it shows a password transformation or if its input type's class and
 * variation bits name a password variation.
 */
package com.uxcam.screenshot.viewocclusion

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/**
 * Finds password fields (when detectPasswordFields is set) and every text input field (when
 * occludeTextFields is set) under a root, and reports each scan to SensitiveViewTelemetry.
 */
internal class SensitiveViewScannerImpl : SensitiveViewScanner {

    override fun scan(
        root: View,
        screenTag: String,
        detectPasswordFields: Boolean,
        occludeTextFields: Boolean
    ): List<View> {
        val start = System.nanoTime()
        val found = ArrayList<View>()
        collect(root, detectPasswordFields, occludeTextFields, found)
        // Dividing nanoseconds by a million with integer division gives whole milliseconds, so a
        // scan shorter than 1 ms records 0.
        SensitiveViewTelemetry.recordScan((System.nanoTime() - start) / 1_000_000, found.size)
        return found
    }

    private fun collect(view: View, passwords: Boolean, textFields: Boolean, out: MutableList<View>) {
        // A view that matches both tests is still added only once. Children of a matched view are
        // visited too.
        if ((textFields && view is EditText) || (passwords && view is TextView && isPassword(view))) {
            out.add(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collect(view.getChildAt(i), passwords, textFields, out)
            }
        }
    }

    private fun isPassword(view: TextView): Boolean {
        // A TextView that masks its text counts as a password field even when its inputType is
        // plain text.
        if (view.transformationMethod is PasswordTransformationMethod) return true
        val type = view.inputType
        val variation = type and InputType.TYPE_MASK_VARIATION
        // For example, TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD masks to class TEXT and
        // variation PASSWORD, so the result is true. Any class other than text or number is false.
        return when (type and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }
}
