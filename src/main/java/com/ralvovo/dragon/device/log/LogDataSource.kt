/*
 * Feeds the paged list with log time strings for one sensor, and each item is its own key. Every
 * load calls LogFetcher.fetch with lastTime and then stores the lastTime that comes back, so the
 * next loadAfter carries on from there. loadInitial also tells DataLoadListener whether the first
 * page is empty, and it counts a failure as empty. loadBefore loads nothing, so the list only
 * pages forward.
 */
package com.ralvovo.dragon.device.log

import androidx.paging.ItemKeyedDataSource
import java.util.Date

class LogDataSource(
    private val sensorId: String, val loadDataListener: DataLoadListener) : ItemKeyedDataSource<String, String>() {

    /**
     * Starts at the construction time in milliseconds, so the first fetch asks from that moment.
     */
    private var lastTime: Long = Date().time

    interface DataLoadListener {
        fun onDataLoaded(isEmpty: Boolean)
    }

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String>) {
        LogFetcher.fetch(sensorId, lastTime, object: LogCallback.ResultListener{
            override fun onResult(list: ArrayList<String>, lastTime: Long) {
                // Stored before the result is handed on: the list may ask for the next page at once.
                this@LogDataSource.lastTime = lastTime
                callback.onResult(list)
                loadDataListener.onDataLoaded(list.size == 0)
            }

            override fun onError(exception: Exception) {
                    exception.printStackTrace();
                    // The error still completes the initial load, with an empty page, so the list
                    // finishes setting up and the no-data text shows.
                    callback.onResult(ArrayList())
                    loadDataListener.onDataLoaded(true)
            }

        })
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String>) {
        LogFetcher.fetch(sensorId, lastTime, object: LogCallback.ResultListener{
            override fun onResult(list: ArrayList<String>, lastTime: Long) {
                this@LogDataSource.lastTime = lastTime
                callback.onResult(list)
            }

            override fun onError(exception: Exception) {
                exception.printStackTrace();
            }

        })
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String>) {
        // ignored
    }


    /**
     * loadAfter never reads params.key; where the next page starts comes only from lastTime.
     */
    override fun getKey(key: String): String {
        return key
    }

}
