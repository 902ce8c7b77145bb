/*
 * Walks an autofill AssistStructure and keeps the views that look like username or password
 * fields, with their autofill ids and current text. parse visits each window's view tree
 * depth-first, remembers the first web domain it meets, and takes the package name from the
 * activity. kindOf decides a view's kind from its autofill hints, and without a matching hint from
 * its input type. When no view matches, fields is empty and isValid is false.
 */
package parser

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * The username and password fields of a screen, with the web domain and the package they belong to.
 */
class ParsedStructure private constructor(
    val fields: List<Field>,
    val webDomain: String?,
    val packageName: String
) {
    enum class Kind { USERNAME, PASSWORD }

    class Field(val autofillId: AutofillId, val kind: Kind, val text: String?)

    /**
     * True when at least one field was found. A web domain alone does not make the structure
     * valid.
     */
    val isValid: Boolean
        get() = this.fields.isNotEmpty()

    /**
     * A web domain, or a package name with a second part to match against.
     */
    fun hasWebDomain(): Boolean =
        this.webDomain != null || this.packageName.split(".").size > 1

    companion object {
        fun parse(structure: AssistStructure): ParsedStructure {
            val fields = arrayListOf<Field>()
            var webDomain: String? = null

            fun visit(node: AssistStructure.ViewNode) {
                // Keeps the first non-null web domain in visit order. Later nodes never overwrite
                // it.
                if (webDomain == null) {
                    webDomain = node.webDomain
                }
                val id = node.autofillId
                val kind = kindOf(node)
                if (id != null && kind != null) {
                    val value = node.autofillValue
                    // Prefers the autofill value when it is text, then the view's displayed text.
                    // A view with neither gets null text.
                    val text = if (value != null && value.isText) value.textValue.toString() else node.text?.toString()
                    fields.add(Field(id, kind, text))
                }
                // Recursion adds fields in depth-first order, and windows in window order, so
                // "first field of a kind" means the earliest in this walk.
                for (i in 0 until node.childCount) {
                    visit(node.getChildAt(i))
                }
            }

            for (i in 0 until structure.windowNodeCount) {
                visit(structure.getWindowNodeAt(i).rootViewNode)
            }
            return ParsedStructure(fields, webDomain, structure.activityComponent.packageName)
        }

        private fun kindOf(node: AssistStructure.ViewNode): Kind? {
            // Hints are checked in order, and the first recognized hint decides. A view hinted
            // email address before password counts as a username.
            node.autofillHints?.forEach { hint ->
                when (hint) {
                    View.AUTOFILL_HINT_PASSWORD -> return Kind.PASSWORD
                    View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_EMAIL_ADDRESS -> return Kind.USERNAME
                }
            }
            // Without a matching hint, only a password input type marks a field. A username field
            // always needs a hint.
            return if (isPasswordInputType(node.inputType)) Kind.PASSWORD else null
        }

        private fun isPasswordInputType(inputType: Int): Boolean {
            // Keeps only the class and variation bits and drops flags. A text password field that
            // also sets TYPE_TEXT_FLAG_NO_SUGGESTIONS still matches the first case.
            val variation = inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
            return variation == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                variation == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                variation == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||
                variation == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        }
    }
}
