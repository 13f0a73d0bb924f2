package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.jvm.functions.Function1
import ru.dalviza.sotalcloud.SotalcloudApplication

internal object PanelFabricCreateDataProducer3 : Function1<SotalcloudApplication, Nothing> {
    /**
     * Always throws IllegalArgumentException, so callers must handle it.
     */
    override fun invoke(app:SotalcloudApplication): Nothing = throw IllegalArgumentException("support for catch up not implemented")
}
