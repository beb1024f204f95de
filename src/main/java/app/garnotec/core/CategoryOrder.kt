package app.garnotec.core

/**
 * Puts the used categories first, most used first, then the unused ones
 * in their default order.
 */
fun categoryOrder(
    defaultOrder: List<String>,
    usage: Map<String, Int>,
): List<String> {
    fun uses(category: String) = usage[category] ?: 0
    val used = defaultOrder.filter { uses(it) > 0 }.sortedByDescending(::uses)
    return used + defaultOrder.filter { uses(it) <= 0 }
}
