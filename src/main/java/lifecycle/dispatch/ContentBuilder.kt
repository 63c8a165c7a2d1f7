package lifecycle.dispatch

import android.net.Uri
import android.os.Bundle

/** Builds a [ContentResult] from a clip and the parts set on it. */
interface ContentBuilder {
    fun build(): ContentResult
    fun setUri(uri: Uri?)
    fun setFlags(flags: Int)
    fun setExtras(bundle: Bundle?)
}
