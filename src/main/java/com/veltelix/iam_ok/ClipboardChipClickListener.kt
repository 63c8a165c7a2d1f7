package com.veltelix.iam_ok

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class ClipboardChipClickListener(
    val service: ClipboardOverlayService,
    val firstRef: Ref.ObjectRef<Any?>,
    val secondRef: Ref.ObjectRef<Any?>,
    val chips: LinearLayout,
    val categories: JSONArray,
    val pano: JSONArray,
    val kind: Int
) : View.OnClickListener {

    /**
     * Kind 0 goes to the primary handler and every other value to the secondary one. Both receive
     * the same fields plus the clicked view.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> ClipboardOverlayService.onPrimaryClick(service, firstRef, secondRef, chips, categories, pano, v)
            else -> ClipboardOverlayService.onSecondaryClick(service, firstRef, secondRef, chips, categories, pano, v)
        }
    }
}
