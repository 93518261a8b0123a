/*
 * Turns paged NoticeLog records into history rows of a RecyclerView, with a message line and a
 * date line. PagedListAdapter takes each page and uses the companion diffCallback to decide which
 * rows changed. onCreateViewHolder inflates a row and attaches a click handler that reports the
 * position and item to the OnHistoryClickListener, and onBindViewHolder fills the row. Binding
 * picks a message template from the event code in valueName, either from literal codes or from
 * DeviceResourceMaps lookups, and fills it with the sensor name, the by actor, the opuName given
 * at construction, or the eventId. Views are recycled, so each bind first resets the colour and
 * text.
 */
package com.ralvovo.dragon.historylog.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import androidx.paging.PagedListAdapter
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.model.NoticeLog
import com.ralvovo.utils.DeviceNameUtils
import com.ralvovo.utils.DeviceResourceMaps
import com.ralvovo.utils.SourceTypeResolver
import com.ralvovo.wwalarmdragon.R

/**
 * context resolves every string resource used in binding. opuName is the argument for reminder
 * templates and for some device templates, and it is also passed to the fallback message builder.
 * listener receives row clicks.
 */
class HistoryLogAdapter(
    private val context: Context,
    private val opuName: String,
    private val listener: OnHistoryClickListener
) : PagedListAdapter<NoticeLog, HistoryLogAdapter.HistoryViewHolder>(diffCallback) {

    /**
     * Being a fun interface, it lets callers pass a lambda instead of an object expression.
     */
    fun interface OnHistoryClickListener {
        fun onItemClick(position: Int, item: NoticeLog)
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it itself. The
     * click handler is set once per created view, not on each bind, so the position is looked up
     * when the click happens rather than captured at creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.history_list, parent, false)
        view.setOnClickListener {
            try {
                // The position is read from the RecyclerView at click time; NO_POSITION makes
                // getItem throw, which the catch below absorbs.
                val position = (parent as RecyclerView).getChildAdapterPosition(it)
                // PagedListAdapter.getItem returns null for a placeholder that is not loaded yet.
                // The !! then throws, the catch below absorbs it, and a click on a placeholder row
                // calls no listener.
                val item = getItem(position)!!
                listener.onItemClick(position, item)
            } catch (e: Exception) {
                // Any exception here, including a failed cast of parent, is printed and the click
                // is ignored.
                e.printStackTrace()
            }
        }
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val noticeLog = getItem(position)!!

        val event = noticeLog.valueName
        val datetime = noticeLog.dateTime
        val by = noticeLog.by
        val eventId = noticeLog.eventId
        val sensorName = noticeLog.sensorName // possibly null
        // The dimmer, curtain and door texts show a null sensorName as an empty string.
        val sensorNameOrEmpty = sensorName ?: ""

        // Reset text color
        holder.firstLine.setTextColor(Color.BLACK)
        // Only the eventMessages branch turns the text blue, and an empty event writes no message.
        // Without these resets, a recycled row would keep the previous row's colour or text.
        holder.firstLine.text = ""
        // The date is set before the event check, so a row with an empty event still shows its
        // date.
        holder.thirdLine.text = datetime

        // An empty or null event leaves the message line empty and shows only the date.
        // Branches are tested in order and the first match wins, so an event
        // code that appears in several maps takes the earliest branch.
        if (!TextUtils.isEmpty(event)) {
            // Each branch assigns line before it is shown. The arming and reminder branches give
            // it a value up front or inside a let block.
            var line: String?

            if ("SWITCH_ON" == event) {
                // SWITCH_ON
                val swName = sensorName ?: "[Switch Device]"
                // A scheduled or rule-driven switch uses the template without an actor, and an
                // empty or null by uses the local template. Any other by fills the second
                // placeholder. For example, by "HOME8_RULE" with a null sensorName gives
                // switch_on_log filled with "[Switch Device]".
                if ("HOME8_SCHEDULE" == by || "HOME8_RULE" == by) {
                    line = String.format(context.getString(R.string.switch_on_log), swName)
                } else if (TextUtils.isEmpty(by)) {
                    line = String.format(context.getString(R.string.switch_on_local_log), swName)
                } else {
                    line = String.format(context.getString(R.string.switch_on_by_log), swName, by)
                }
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if ("SWITCH_OFF" == event) {
                // SWITCH_OFF
                val swName = sensorName ?: "[Switch Device]"
                // Same three-way choice as SWITCH_ON, using the switch-off templates.
                if ("HOME8_SCHEDULE" == by || "HOME8_RULE" == by) {
                    line = String.format(context.getString(R.string.switch_off_log), swName)
                } else if (TextUtils.isEmpty(by)) {
                    line = String.format(context.getString(R.string.switch_off_local_log), swName)
                } else {
                    line = String.format(context.getString(R.string.switch_off_by_log), swName, by)
                }
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE
            } else if (DeviceResourceMaps.eventMessages.containsKey(event)) {
                // Only the presence of the key in eventMessages matters here. The text is the
                // generic event_and_id template filled with eventId.
                line = String.format(context.getString(R.string.event_and_id), eventId)
                holder.firstLine.visibility = View.VISIBLE
                holder.firstLine.setTextColor(Color.BLUE)
                holder.firstLine.text = line

            } else if (DeviceResourceMaps.armingLogMessages.containsKey(event)) {
                // The empty default stays if the USER lookup below finds a null value.
                line = ""
                // The source type of by decides whether the arming message names a user or uses a
                // notification wording.
                val sourceType = SourceTypeResolver.resolve(by)

                if (sourceType == SourceTypeResolver.SourceType.USER) {
                    // A USER actor fills the arming log template with by.
                    DeviceResourceMaps.armingLogMessages[event]?.let { resId ->
                        line = String.format(context.getString(resId), by)
                    }
                } else {
                    // For a non-user source, a template in armingNotifyMessages is used without
                    // arguments. Only when there is none does the arming log template get "___" in
                    // place of an actor.
                    val resId = DeviceResourceMaps.armingNotifyMessages[event]
                    if (resId != null) {
                        line = context.getString(resId)
                    } else {
                        line = String.format(context.getString(DeviceResourceMaps.armingLogMessages[event]!!), "___")
                    }
                }
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if (DeviceResourceMaps.opuReminderMessages.containsKey(event)) {
                // If the map holds null for this key, the let block is skipped, so the text stays
                // "" from the reset and visibility is left unchanged.
                DeviceResourceMaps.opuReminderMessages[event]?.let { resId ->
                    line = String.format(context.getString(resId), opuName)
                    holder.firstLine.visibility = View.VISIBLE
                    holder.firstLine.text = line
                }

            } else if (DeviceResourceMaps.deviceLogMessages.containsKey(event)) {
                holder.firstLine.visibility = View.VISIBLE

                val resId = DeviceResourceMaps.deviceLogMessages[event]
                if (resId != null) {
                    // by fills the template only when it is non-empty and the event is not one of
                    // the six pill, dispenser or not-closed codes. Otherwise opuName is used. For
                    // example, "PILL_TAKEN" with by "x" still shows opuName, and any event with an
                    // empty by also shows opuName.
                    val string2Add = if (!TextUtils.isEmpty(by) &&
                        event != "PILL_TAKEN" &&
                        event != "TO_TAKE_PILL" &&
                        event != "PILLBOX_SCHEDULE_UPDATE" &&
                        event != "PILL_DISPENSER_NOTICE" &&
                        event != "DISPENSERERROR" &&
                        event != "NOTCLOSEDSTATE"
                    ) {
                        by ?: ""
                    } else {
                        opuName
                    }
                    line = String.format(context.getString(resId), string2Add)
                    holder.firstLine.text = line
                }

            } else if ("BACKUP_RELINK" == event) {
                // This template takes no arguments, so neither sensorName nor by appears.
                line = context.getString(R.string.dropbox_timeout_log)
                holder.firstLine.text = line

            } else if ("LOCK" == event) {
                // LOCK
                val lockName = sensorName ?: "[LockState]"
                // A LOCAL_OR_OTHER source is shown as the local_action text. Any other source type
                // shows by itself.
                val actorName = if (SourceTypeResolver.resolve(by) == SourceTypeResolver.SourceType.LOCAL_OR_OTHER) {
                    context.getString(R.string.local_action)
                } else {
                    by
                }
                line = String.format(context.getString(R.string.lockstate_log_is_locked_by_), lockName, actorName)
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if ("UNLOCK" == event) {
                val lockName = sensorName ?: "[LockState]"
                // Same actor rule as LOCK, with the unlocked template.
                val actorName = if (SourceTypeResolver.resolve(by) == SourceTypeResolver.SourceType.LOCAL_OR_OTHER) {
                    context.getString(R.string.local_action)
                } else {
                    by
                }
                line = String.format(context.getString(R.string.lockstate_log_is_unlocked_by_), lockName, actorName)
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if ("GARAGE_OPEN" == event) {
                // The device label comes from DeviceNameUtils, given the sensor name and the
                // garage_opener resource.
                val end = DeviceNameUtils.getDisplayName(sensorName, context, R.string.garage_opener)
                // Unlike LOCK, this branch tests only whether by is empty, not its resolved source
                // type.
                val userName = if (TextUtils.isEmpty(by)) {
                    context.getString(R.string.local_action)
                } else {
                    by
                }
                line = String.format(context.getString(R.string.was_pressed_by_), end, userName)
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if ("DIMMED" == event) {
                // These branches leave visibility unchanged.
                line = String.format(context.getString(R.string.dimmer_dimmed_log), sensorNameOrEmpty, by)
                holder.firstLine.text = line

            } else if ("BRIGHT" == event) {
                line = String.format(context.getString(R.string.dimmer_brightening_log), sensorNameOrEmpty, by)
                holder.firstLine.text = line

            } else if ("CURTAIN_OPEN" == event) {
                line = String.format(context.getString(R.string.curtain_open_log), sensorNameOrEmpty, by)
                holder.firstLine.text = line

            } else if ("CURTAIN_CLOSE" == event) {
                line = String.format(context.getString(R.string.curtain_close_log), sensorNameOrEmpty, by)
                holder.firstLine.text = line

            } else if ("CURTAIN_STOP" == event) {
                line = String.format(context.getString(R.string.curtain_stop_log), sensorNameOrEmpty, by)
                holder.firstLine.text = line

            } else if ("OPEN_DOOR_BY" == event) {
                // Any source other than USER, including an automation, uses the template without
                // an actor.
                line = if (SourceTypeResolver.resolve(by) != SourceTypeResolver.SourceType.USER) {
                    String.format(context.getString(R.string.door_opened_log), sensorNameOrEmpty)
                } else {
                    String.format(context.getString(R.string.door_opened_by_log), sensorNameOrEmpty, by)
                }
                holder.firstLine.text = line

            } else if ("OPEN_DOOR_LOCAL" == event) {
                // The local variant reuses the "opened by" template, with the local_action text as
                // the actor.
                line = String.format(
                    context.getString(R.string.door_opened_by_log),
                    sensorNameOrEmpty,
                    context.getString(R.string.local_action)
                )
                holder.firstLine.text = line

            } else if ("CLOSE_DOOR_BY" == event) {
                // Same rule as OPEN_DOOR_BY: only a USER source is named.
                line = if (SourceTypeResolver.resolve(by) != SourceTypeResolver.SourceType.USER) {
                    String.format(context.getString(R.string.door_closed_log), sensorNameOrEmpty)
                } else {
                    String.format(context.getString(R.string.door_closed_by_log), sensorNameOrEmpty, by)
                }
                holder.firstLine.text = line

            } else if ("CLOSE_DOOR" == event) {
                line = String.format(context.getString(R.string.door_closed_log), sensorNameOrEmpty)
                holder.firstLine.text = line

            } else if ("CLOSE_DOOR_LOCAL" == event) {
                // Mirrors OPEN_DOOR_LOCAL with the closed templates.
                line = String.format(
                    context.getString(R.string.door_closed_by_log),
                    sensorNameOrEmpty,
                    context.getString(R.string.local_action)
                )
                holder.firstLine.text = line

            } else if ("STOP_DOOR_BY" == event) {
                // Written with the condition inverted compared with the open and close branches,
                // but the result matches: only a USER source is named.
                line = if (SourceTypeResolver.resolve(by) == SourceTypeResolver.SourceType.USER) {
                    String.format(context.getString(R.string.door_stopped_by_log), sensorNameOrEmpty, by)
                } else {
                    String.format(context.getString(R.string.door_stopped_log), sensorNameOrEmpty)
                }
                holder.firstLine.text = line

            } else if ("REMOVE_LOCKSTATE" == event) {
                line = context.getString(R.string.lockstate_is_unlinked)
                holder.firstLine.text = line

            } else if ("REMOVE_HONEYWELL" == event) {
                line = context.getString(R.string.honeywell_is_unlinked)
                holder.firstLine.text = line

            } else if ("OPEN_ROLLER" == event) {
                // OPEN_ROLLER
                val rollerName = sensorName ?: "[Roller Device]"
                // This when is an expression with no else branch, so it must cover each SourceType
                // value. USER names by, MIVA_IFTTT omits the actor, and LOCAL_OR_OTHER names the
                // local_action text.
                line = when (SourceTypeResolver.resolve(by)) {
                    SourceTypeResolver.SourceType.USER -> {
                        String.format(context.getString(R.string.roller_opened_by_log), rollerName, by)
                    }
                    SourceTypeResolver.SourceType.MIVA_IFTTT -> {
                        String.format(context.getString(R.string.roller_opened_log), rollerName)
                    }
                    SourceTypeResolver.SourceType.LOCAL_OR_OTHER -> {
                        String.format(
                            context.getString(R.string.roller_opened_by_log),
                            rollerName,
                            context.getString(R.string.local_action)
                        )
                    }
                }
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else if ("CLOSE_ROLLER" == event) {
                // CLOSE_ROLLER
                val rollerName = sensorName ?: "[Roller Device]"
                // Same mapping as OPEN_ROLLER, using the roller closed templates.
                line = when (SourceTypeResolver.resolve(by)) {
                    SourceTypeResolver.SourceType.USER -> {
                        String.format(context.getString(R.string.roller_closed_by_log), rollerName, by)
                    }
                    SourceTypeResolver.SourceType.MIVA_IFTTT -> {
                        String.format(context.getString(R.string.roller_closed_log), rollerName)
                    }
                    SourceTypeResolver.SourceType.LOCAL_OR_OTHER -> {
                        String.format(
                            context.getString(R.string.roller_closed_by_log),
                            rollerName,
                            context.getString(R.string.local_action)
                        )
                    }
                }
                holder.firstLine.text = line
                holder.firstLine.visibility = View.VISIBLE

            } else {
                // Fallback for unknown/other event codes
                line = DragonUiHelper.getNoticeMessage(context, event, opuName, datetime)
                holder.firstLine.text = line
            }

            // This writes the same date that was already set before the event check.
            holder.thirdLine.text = datetime
        }
    }

    companion object {
        /**
         * The callback is held in the companion object and passed to the superclass constructor,
         * so every adapter instance shares one stateless comparer.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<NoticeLog>() {
            override fun areItemsTheSame(oldItem: NoticeLog, newItem: NoticeLog): Boolean {
                // areItemsTheSame matches two logs only by eventId, so two null eventIds count as equal.
                return oldItem.eventId == newItem.eventId
            }

            // Returning false here makes the adapter rebind that row with the new item.
            override fun areContentsTheSame(oldItem: NoticeLog, newItem: NoticeLog): Boolean {
                // areContentsTheSame compares every field shown in the row.
                return oldItem.eventId == newItem.eventId &&
                    oldItem.valueName == newItem.valueName &&
                    oldItem.by == newItem.by &&
                    oldItem.sensorName == newItem.sensorName &&
                    oldItem.dateTime == newItem.dateTime
            }
        }
    }


    /**
     * The holder finds both TextViews once, so binding avoids repeated findViewById calls. Because
     * the properties are non-null, the history_list layout must contain both ids.
     */
    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val firstLine: TextView = itemView.findViewById(R.id.firstLine)
        val thirdLine: TextView = itemView.findViewById(R.id.thirdLine)
    }


}
