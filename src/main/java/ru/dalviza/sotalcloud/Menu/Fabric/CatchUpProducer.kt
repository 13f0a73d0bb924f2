package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication

internal object CatchUpProducer : Function1<SotalcloudApplication, Nothing> {
    /**
     * Always throws IllegalArgumentException, so callers must handle it.
     */
    override fun invoke(app:SotalcloudApplication): Nothing = throw IllegalArgumentException("support for catch up not implemented")
}
