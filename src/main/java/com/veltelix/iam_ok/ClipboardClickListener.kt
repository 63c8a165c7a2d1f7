package com.veltelix.iam_ok

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class ClipboardClickListener(
    val service: ClipboardOverlayService,
    val firstRef: Ref.ObjectRef<Any?>,
    val secondRef: Ref.ObjectRef<Any?>,
    val kategoriler: LinearLayout,
    val kategoriler2: JSONArray,
    val pano: JSONArray,
    val kind: Int
) : View.OnClickListener {

    /**
     * Kind 0 goes to the primary handler and every other value to the secondary one. Both receive
     * the same fields plus the clicked view.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> ClipboardOverlayService.onPrimaryClick(service, firstRef, secondRef, kategoriler, kategoriler2, pano, v)
            else -> ClipboardOverlayService.onSecondaryClick(service, firstRef, secondRef, kategoriler, kategoriler2, pano, v)
        }
    }
}
