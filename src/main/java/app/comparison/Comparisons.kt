/*
 * Null-tolerant comparison helpers: compareNullable ranks null below every value and otherwise
 * uses compareTo, and compareBy checks selector keys in turn; naturalOrder returns the shared
 * singleton comparator.
 */
package app.comparison

fun <T : Comparable<T>> naturalOrder(): Comparator<T> =
    NaturalOrderComparator as Comparator<T>

fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    return if (a === b) {
        0  // Same instance or both null
    } else {
        if (a == null) {
            -1
        } else {
            if (b == null) {
                1
            } else {
                (a as Comparable<Any>).compareTo(b)
            }
        }
    }
}

fun <T> compareBySelectors(
    a: T, b: T, selectors: Array<out ((T) -> Comparable<*>?)>
): Int {
    for(selector in selectors) {
        val aValue = selector(a)
        val bValue = selector(b)
        val result = compareNullable(aValue, bValue)
        // Later selectors only break ties: keys (1, "b") against (1, "a") tie on the first
        // selector, so the second decides and gives a positive result.
        if (result != 0) {
            return result
        }
    }
    return 0
}

fun <T> compareBy(a: T, b: T, vararg selectors: (T) -> Comparable<*>?): Int
{
    require(selectors.size > 0)
    return compareBySelectors(a, b, selectors)
}
