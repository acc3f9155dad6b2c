package helpers

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

/** Inflates the layout into the parent and hands its root view, as T, to the block. */
@Suppress("UNCHECKED_CAST")
fun <T : View> LayoutInflater.inflate(layoutId: Int, parent: ViewGroup, block: (T) -> Unit): T {
    val view = inflate(layoutId, parent, false) as T
    block(view)
    parent.addView(view)
    return view
}

/** Shows the menu anchored to this view; a chosen item goes to onSelected. */
fun View.showPopupMenu(menuId: Int, onSelected: (MenuItem) -> Boolean) {
    PopupMenu(context, this).apply {
        inflate(menuId)
        setOnMenuItemClickListener { onSelected(it) }
        show()
    }
}
