/*
 * Holds a TextView in a plain field that Java reads directly.
 */
package widget

import android.widget.TextView

class TextHolder(@JvmField val view: TextView)
