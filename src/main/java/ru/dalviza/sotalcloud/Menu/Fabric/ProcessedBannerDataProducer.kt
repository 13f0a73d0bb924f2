package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication

/** Repeats the produced list cyclically, appending three extra items taken from its start */
internal class ProcessedBannerDataProducer<T>(private val dataProducer: Function1<SotalcloudApplication, List<T>>) : Function1<SotalcloudApplication, List<T>> {
	override fun invoke(app: SotalcloudApplication): List<T> {
		val dataList = dataProducer.invoke(app)
		val output = ArrayList<T>()
		if (dataList.isNotEmpty()) {
			// The range is inclusive, so a list [a, b] gives [a, b, a, b, a]. An empty list gives
			// an empty output.
			for (x in 0..dataList.size + 2) {
				output.add(dataList[x % dataList.size])
			}
		}
		return output
	}
}
