package lifecycle.dispatch

import android.content.ClipData
import android.view.ContentInfo

/** A piece of content (a ContentInfo) seen through its parts. */
interface ContentWrapper {
    fun getClip2(): ClipData?
    fun getFlags2(): Int
    fun getContentInfo(): ContentInfo
    fun getSource2(): Int
}
