package im.arena.commons

import android.view.View
import android.view.ViewGroup

/**
 * Hides the given views of parent.
 */
@Suppress("UNUSED_PARAMETER")
fun goneViews(parent: ViewGroup, vararg views: View) {
    views.forEach { it.visibility = View.GONE }
}

fun View.visible() {
    visibility = View.VISIBLE
}
