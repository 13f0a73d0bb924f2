package ru.dalviza.sotalcloud.Menu.Fabric

import kotlin.jvm.functions.Function1
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.DVRTaskRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Resource

/**
 * Loads DVR tasks matching the "scheduled" filter, each returned with its asset expansion turned
 * on.
 */
internal object PanelFabricCreateDataProducer14 : Function1<SotalcloudApplication, List<DVRTask>> {
    override fun invoke(app:SotalcloudApplication)  =
        app.api.getDVRTaskList(DVRTaskRequest(filter = Filter.Factory.eq("scheduled"), expand = DVRTask.Expansion(
            asset = Resource.Expansion(true)
        )))
}
