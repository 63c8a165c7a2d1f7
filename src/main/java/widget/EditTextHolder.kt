/*
 * Holds an EditText in a plain field that Java reads directly.
 */
package widget

import android.widget.EditText

class EditTextHolder(@JvmField val text: EditText)
