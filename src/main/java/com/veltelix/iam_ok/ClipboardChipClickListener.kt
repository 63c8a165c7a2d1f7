package com.veltelix.iam_ok

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class ClipboardChipClickListener(
    val service: ClipboardOverlayService,
    val selectedRef: Ref.ObjectRef<Any?>,
    val listRef: Ref.ObjectRef<Any?>,
    val chips: LinearLayout,
    val categories: JSONArray,
    val pano: JSONArray,
    val kind: Int
) : View.OnClickListener {

    /**
     * Kind 0 goes to the category chip handler and every other value to the secure chip one. Both receive
     * the same fields plus the clicked view.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> ClipboardOverlayService.onCategoryChipClick(service, selectedRef, listRef, chips, categories, pano, v)
            else -> ClipboardOverlayService.onSecureChipClick(service, selectedRef, listRef, chips, categories, pano, v)
        }
    }
}
