package ru.dalviza.sotalcloud.Menu.Fabric

import java.util.Calendar
import java.util.Date
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Program
import ru.dalviza.sotalcloud.api.ProgramRequest
import ru.dalviza.sotalcloud.api.Sorter

internal class ProgramStackLcnSortedProducer(private val expand: Asset.Expansion, private val isFavorite: Boolean?, private  val favoriteFirst:Boolean) : Function1<SotalcloudApplication, List<Asset>>{
    override fun invoke(app:SotalcloudApplication): List<Asset> {
        val assets =  app.api.getAssetList(AssetRequest(expand = expand).apply {
            type = Filter.Factory.eq("channel")
            limit  = 15
            // A null isFavorite leaves the favorite filter unset on the request.
            isFavorite?.let { favorite = Filter.Factory.eq(it) }
            order = if (favoriteFirst)  listOf<Sorter>(Sorter("favorite"), Sorter("lcn"))
            else listOf<Sorter>(Sorter("lcn"))
        })

        val ctime = Date(System.currentTimeMillis())
        val c = Calendar.getInstance()
        c.time = ctime
        // Window end: called at 14:00, atime becomes 19:00; Calendar.add rolls over into the next
        // day when needed.
        c.add(Calendar.HOUR,5)
        val atime = c.time

        // Programs of the next 5 hours are attached to their channel's schedule
        val m = mutableMapOf<Any?,MutableList<Program>>()
        // Keyed by asset id so each program can be matched to its channel by channelId.
        assets.forEach { m[it.id] = it.schedule }

        // The leading 0 keeps the channel id list non-empty when no assets came back.
        app.api.getProgramList(ProgramRequest(
                end = Filter.Factory.lt(atime),
                start = Filter.Factory.gt(ctime),
                channelId = Filter.Factory.either(listOf(0)+assets.map { it.id }),
                order = listOf<Sorter>(Sorter("start_time"))
        )).forEach {
            // Programs whose channelId matches no fetched asset are skipped.
            m[it.channelId]?.add(it)
        }
        return assets
    }
}
