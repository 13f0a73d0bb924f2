package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.comparisons.compareValues
import ru.dalviza.sotalcloud.api.Asset

class PanelFabricCreateDataProducer2Comparator<T> : Comparator<T> {
    /**
     * Negating favorite maps favorites to false, which sorts before true.
     */
    override fun compare(a: T,b: T) = compareValues(!(a as Asset).favorite, !(b as Asset).favorite)
}
