package j2

import android.widget.EditText

class EditTextHolder(@JvmField val text: EditText)
