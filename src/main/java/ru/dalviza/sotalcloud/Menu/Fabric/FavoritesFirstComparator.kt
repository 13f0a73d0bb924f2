package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.comparisons.compareValues
import ru.dalviza.sotalcloud.api.Asset

class FavoritesFirstComparator<T> : Comparator<T> {
    /**
     * Negating favorite maps favorites to false, which sorts before true, so favorites come first.
     */
    override fun compare(a: T,b: T) = compareValues(!(a as Asset).favorite, !(b as Asset).favorite)
}
