package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.comparisons.compareValues
import ru.dalviza.sotalcloud.api.Asset

class PanelFabricCreateDataProducer6Comparator<T> : Comparator<T> {
    override fun compare(a: T,b: T) = compareValues(!(a as Asset).favorite, !(b as Asset).favorite)
}
