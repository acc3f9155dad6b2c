/*
 * Shows a two-field dialog and turns an old host and a new host into one redirect rule line for
 * the HTTP tools.
 */
package wizard

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

object RuleWizard {
    /** Asks for an old and a new host and hands back a rule that replaces the one with the other. */
    fun wizardHostReplaceRule(context: Context, callback: (String) -> Unit) {
        val from = EditText(context).apply { hint = "Old host"; setSingleLine(true) }
        val to = EditText(context).apply { hint = "New host"; setSingleLine(true) }
        AlertDialog.Builder(context)
            .setTitle("Replace host")
            .setView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(from)
                addView(to)
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val old = from.text.toString().trim()
                val new = to.text.toString().trim()
                // The old host is quoted so that its dots match literally: old.host and
                // new.host:81 give ://\Qold.host\E -> ://new.host:81. If either field is empty
                // after trimming, no rule is produced.
                if (old.isNotEmpty() && new.isNotEmpty()) callback("://${Regex.escape(old)} -> ://$new")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
