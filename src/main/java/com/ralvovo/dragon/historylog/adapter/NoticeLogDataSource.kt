/*
 * Pages notice log entries for one opu id through a Paging ItemKeyedDataSource, fetching each
 * batch with NoticeLoader. Each request passes cursor, the ts of the last entry received so far.
 * The running count loaded is compared with total, which comes from the first response, and
 * loadAfter stops once the count reaches it. After the first batch, listener learns whether it was
 * empty.
 */
package com.ralvovo.dragon.historylog.adapter

import androidx.paging.ItemKeyedDataSource
import com.ralvovo.dragon.historylog.loader.NoticeLoader
import com.ralvovo.model.NoticeLog
import com.ralvovo.model.NoticeLogInfo

class NoticeLogDataSource(private val opuId: String, private val listener: EmptyListener) : ItemKeyedDataSource<String, NoticeLog>() {
    private var total = 0
    private var loaded = 0
    /**
     * The value "0" is used for the first request and again whenever the last entry of a batch has
     * no ts.
     */
    private var cursor = "0"
    private val loader = NoticeLoader()

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<NoticeLog>) {
        loader.load(opuId, cursor, object : NoticeLoader.LoadCallback {
            override fun onLoaded(info: NoticeLogInfo) {
                listener.onEmpty(info.getEntries().isEmpty())
                // A TOTAL that does not parse gives 0, so loadAfter never fetches. For example,
                // TOTAL "45" with a first batch of 30 entries allows one more load, and after 15
                // more entries loaded reaches 45.
                total = info.getTotal().toIntOrNull() ?: 0
                loaded += info.getEntries().size
                info.getEntries().lastOrNull()?.let {
                    cursor = it.ts ?: "0"
                }
                callback.onResult(info.getEntries())
            }
        })
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<NoticeLog>) {
        // Once every entry is loaded, this returns without calling the callback.
        if (loaded >= total) {
            return
        }
        loader.load(opuId, cursor, object : NoticeLoader.LoadCallback {
            override fun onLoaded(info: NoticeLogInfo) {
                loaded += info.getEntries().size
                info.getEntries().lastOrNull()?.let {
                    cursor = it.ts ?: "0"
                }
                callback.onResult(info.getEntries())
            }

        })
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<NoticeLog>) {
    }

    override fun getKey(item: NoticeLog): String = cursor

    interface EmptyListener {
        fun onEmpty(isEmpty: Boolean)
    }
}
