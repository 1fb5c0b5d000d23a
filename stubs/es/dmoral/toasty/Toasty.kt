// Small replacement for Toasty (es.dmoral.toasty): a plain Toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    const val LENGTH_LONG = Toast.LENGTH_LONG

    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
