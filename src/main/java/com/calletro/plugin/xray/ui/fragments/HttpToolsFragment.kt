/*
 * Hosts an editor for HTTP redirect rules. It loads the text stored as the "redirect" debug value
 * and revalidates the whole text with RuleValidator after every edit. The apply button is enabled
 * only while the text is valid, and any errors are shown below the editor. Apply stores the text
 * back under "redirect" and shows a toast. The add-rule button opens RuleWizard, whose result is
 * appended to the editor, and a notice appears when DynamicInterceptors reports it is disabled.
 */
package com.calletro.plugin.xray.ui.fragments

import com.calletro.R

import wizard.RuleWizard

import tools.RuleValidator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors

class HttpToolsFragment : Fragment() {

    /**
     * Adapts error reporting to the (position, rule, message) function type the validator takes;
     * each error becomes one line, e.g. position 3, rule "x", message "bad" gives "L3: Error in
     * rule 'x': bad".
     */
    class RuleErrorReporter(private val builder: StringBuilder) : (Int, String, String) -> Unit {
        override operator fun invoke(position: Int, rule: String, message: String) = reportError(position, rule, message)

        fun reportError(position: Int, rule: String, message: String) {
            builder.append("L${position}: Error in rule '${rule}': ${message}\n")
        }
    }

    class RuleTextWatcher(private val text: EditText, private val button: ImageButton, private val errors: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // A new builder for each edit means errors from earlier text never linger, and the
            // full field is validated, not just the changed span.
            val builder = StringBuilder()
            val isValid = RuleValidator.validate(text.text.toString(), RuleErrorReporter(builder))
            button.isEnabled = isValid
            errors.visibility = if (isValid)
                View.GONE
            else
                View.VISIBLE
            errors.text = builder.toString()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = HttpToolsFragment()

        @JvmStatic
        fun saveRedirect(text: EditText, view: View) {
            val redirects = text.text.toString()
            DebugFeatures.setStringValue("redirect", redirects)
            Toast.makeText(text.context, "Saved", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun openRuleWizard(text: EditText, view: View) {
            val context = text.context
            // The wizard's callback gets the finished rule, which is appended to the field; the
            // append fires the text watcher, so the rule is validated like typed text.
            RuleWizard.wizardHostReplaceRule(context, { rule ->
                appendRule(text, rule)
            })
        }

        fun appendRule(text: EditText, rule: String) {
            // Empty text gets the rule with no leading newline; other text gets one unless it
            // already ends with one.
            if (text.text.length > 0 && !text.text.endsWith("\n")) {
                text.text.append("\n")
            }
            text.text.append(rule)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.xray_fragment_http_tools, container, false)
        view.setTag(R.id.fragment_title_tag, "HTTP Manipulator")
        val errors = view.findViewById<TextView>(R.id.lbl_errors)
        val button = view.findViewById<ImageButton>(R.id.btn_apply)
        
        val text = view.findViewById<EditText>(R.id.ed_redirects)
        // Enable horizontal scrolling
        text.isHorizontalScrollBarEnabled = true
        text.isVerticalScrollBarEnabled = true
        text.setHorizontallyScrolling(true)
        
        text.addTextChangedListener(RuleTextWatcher(text, button, errors))

        view.findViewById<View>(R.id.lbl_not_intercepted).visibility =
            if(DynamicInterceptors.isEnabled()) View.GONE else View.VISIBLE
        
        // This runs after the watcher is attached, so the loaded text is validated at once and
        // sets the button and error label; a missing stored value loads as empty text.
        text.setText(DebugFeatures.getStringValue("redirect") ?: "")
        button.setOnClickListener { view -> saveRedirect(text, view) }
        view.findViewById<ImageButton>(R.id.btn_add_rule).setOnClickListener { view -> openRuleWizard(text, view) }
        return view
    }
}
