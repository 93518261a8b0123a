package com.ralvovo.dragon.event.event_list.viewmodel

import androidx.paging.ItemKeyedDataSource
import com.ralvovo.dragon.event.opu.OpuEventFetcher
import com.ralvovo.model.OpuDevice
import com.ralvovo.model.OpuEventInfo
import util.log.Logger

/**
 * Pages are fetched by a server page index that is kept in this object; the item key (eventId) is
 * not used to fetch.
 */
class EventDataSource(private val opuId: String, private val listener: EventDataSource.EmptyListListener) : ItemKeyedDataSource<Long, OpuDevice>() {
    interface EmptyListListener {
        fun onFirstDataLoaded(isEmpty : Boolean)
    }

    private var pageIndex : Int = 1
    private var lastPage : Int = 0
    private val repository: OpuEventFetcher = OpuEventFetcher()

    /**
     * No callback is invoked here, so the list only grows forward.
     */
    override fun loadBefore(params: LoadParams<Long>, callback: LoadCallback<OpuDevice>) {
        // nothing is loaded before the initial page
        Logger.log("loadBefore")
    }

    override fun loadInitial(
        params: LoadInitialParams<Long>,
        callback: LoadInitialCallback<OpuDevice>
    ) {
        // fetch the first page of data.
        repository.fetchEvents(opuId, pageIndex, object : OpuEventFetcher.ResultListener {
            override fun onEventsReceived(info: OpuEventInfo) {
                listener.onFirstDataLoaded(info.events.isEmpty())
                // The second field of section is the next page index, e.g. "1,2" gives 2. A
                // missing or non-numeric field keeps the current index.
                pageIndex = info.section.split(",").getOrNull(1)?.toIntOrNull()?: pageIndex
                lastPage = info.total
                // Nothing is delivered once the page index passes total+1.
                if (pageIndex <= lastPage+1)
                    callback.onResult(info.events)
            }
        })

    }

    override fun loadAfter(
        params: LoadParams<Long>,
        callback: LoadCallback<OpuDevice>
    ) {
        // Paging stops once the index reaches total, e.g. with total 3 and pageIndex 3 no further
        // fetch happens.
        if (pageIndex >= lastPage)
            return
        // fetch the second or later page of data.
        repository.fetchEvents(opuId, pageIndex, object : OpuEventFetcher.ResultListener {
            override fun onEventsReceived(info: OpuEventInfo) {
                Logger.log("loadAfter - onResult - section: "+info.section)
                pageIndex = info.section.split(",").getOrNull(1)?.toIntOrNull()?: pageIndex
                if (pageIndex <= info.total+1)
                    callback.onResult(info.events)
            }
        })
    }

    // events are keyed by their numeric event id
    override fun getKey(item: OpuDevice): Long {
        return item.eventId.toLong()
    }
}
