/*
 * Opens a chooser for any openable file, recognises the result by its request code, and reads the
 * chosen file as text.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

object FilePicker {
    private const val REQUEST_PICK_FILE = 4201

    /** Asks for a file; the result comes back to the fragment's onActivityResult. */
    @Suppress("DEPRECATION")
    fun pickFile(activity: Activity, fragment: Fragment) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        fragment.startActivityForResult(Intent.createChooser(intent, "Import"), REQUEST_PICK_FILE)
    }

    /**
     * Both the code sent by pickFile and RESULT_OK must match, so a cancelled pick gives false.
     */
    fun isFilePicked(requestCode: Int, resultCode: Int) = requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK

    /**
     * Reads the whole file into memory; it throws if the intent carries no URI.
     */
    fun readFile(context: Context, intent: Intent): String =
        context.contentResolver.openInputStream(intent.data!!)!!.bufferedReader().use { it.readText() }
}
