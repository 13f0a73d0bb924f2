package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.DVRTaskRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Resource

/**
 * Loads DVR tasks matching the "scheduled" filter, each returned with its thumbnail expansion turned
 * on.
 */
internal object RecordScheduledProducer : Function1<SotalcloudApplication, List<DVRTask>> {
    override fun invoke(app:SotalcloudApplication)  =
        app.api.getDVRTaskList(DVRTaskRequest(state = Filter.Factory.eq("scheduled"), expand = DVRTask.Expansion(
            thumbnail = Resource.Expansion(true)
        )))
}
