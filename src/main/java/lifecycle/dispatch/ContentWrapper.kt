package lifecycle.dispatch

import android.content.ClipData
import android.view.ContentInfo

/** A piece of content (a ContentInfo) seen through its parts. */
interface ContentWrapper {
    fun getClip(): ClipData?
    fun getFlags(): Int
    fun getContentInfo(): ContentInfo
    fun getSource(): Int
}
