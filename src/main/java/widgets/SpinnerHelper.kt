/*
 * Routes a spinner's selections to a callback that takes only the position.
 */
package widgets

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

object SpinnerHelper {
    /** Hands each selected position to the callback. */
    fun onItemSelected(spinner: Spinner, callback: (Int) -> Unit) {
        // Replaces any listener already on the spinner; losing the selection calls nothing.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = callback(position)

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
