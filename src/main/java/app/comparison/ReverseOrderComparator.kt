/*
 * Singleton that swaps operands to sort descending; reversed returns the ascending singleton.
 */
package app.comparison

object ReverseOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator

}
