package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.comparisons.compareValues
import ru.dalviza.sotalcloud.api.Asset

class FavoritesFirstComparator<T> : Comparator<T> {
    /**
     * Negating favorite maps favorites to false, which sorts before true.
     * Favorites sort before non-favorites because false orders before true.
     */
    override fun compare(a: T,b: T) = compareValues(!(a as Asset).favorite, !(b as Asset).favorite)
}
