package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.comparisons.compareValues
import ru.dalviza.sotalcloud.api.Asset

class PanelFabricCreateDataProducer7Comparator<T> : Comparator<T> {
    /**
     * Favorites sort before non-favorites because false orders before true.
     */
    override fun compare(a: T,b: T) = compareValues(!(a as Asset).favorite, !(b as Asset).favorite)
}
