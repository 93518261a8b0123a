/*
 * Adapter that turns a pill schedule into one row per calendar day for the seven most recent day
 * sections, newest first, each row showing the date and up to six dose icons. The constructor runs
 * buildSections once. It walks slot times and notes in parallel and groups slots that share a "MMM
 * dd" date into one section. It also adds single placeholder entries for days without a slot, both
 * between slots and after the last slot up to today. getView then maps each entry's status to a
 * taken, untaken or ignore icon; sections are never rebuilt, so a changed schedule needs a new
 * adapter.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.model.Device;
import com.ralvovo.model.PillSchedule;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PillTakenAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private PillSchedule pillLog;
    private Device settings;
    /**
     * One list per day, oldest first; every section holds at least one entry.
     */
    private ArrayList<ArrayList<PillEntry>> sections = new ArrayList<>();

    /**
     * One slot: its "MMM dd" display date and its note; placeholder entries use an empty status.
     */
    class PillEntry {
        String date;
        String status;
    }

    PillTakenAdapter(Context context, PillSchedule pillLog, Device settings) {
        this.context = context;
        this.pillLog = pillLog;
        this.settings = settings;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildSections();
    }

    private void buildSections() {
        // Slots and notes are read in step up to getSlotCount, so both arrays need at least that
        // many elements.
        String [] slots = pillLog.getSlots();
        String [] notes = pillLog.getNotes();
        int slotLen = pillLog.getSlotCount();
        // The pattern has no year, so two slots count as the same day when month and day match;
        // for example Mar 03 08:00 and Mar 03 20:00 share a section.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
        ArrayList<PillEntry> sectionEntries = null;
        for (int i = 0; i < slotLen; i++) {
            PillEntry pillEntry = new PillEntry();
            if (sectionEntries == null) {
                sectionEntries = new ArrayList<>();
            }
            Date date = DateUtils.parseDateTimeToDate(slots[i]);
            // For the last slot the next date is the slot itself, so only the index check below
            // can close its section.
            Date nextDate = i < (slotLen - 1) ? DateUtils.parseDateTimeToDate(slots[i + 1]) : date;
            String displayDate = sdf.format(date);
            String dateTime = slots[i];

            pillEntry.status = notes[i];
            pillEntry.date = displayDate;
            sectionEntries.add(pillEntry);
            // A section closes when the next slot falls on another day or this is the last slot;
            // slots on Mar 03, Mar 03 and Mar 05 give a section of two, a Mar 04 placeholder, then
            // a section of one.
            if (!displayDate.equals(sdf.format(nextDate)) || i == (slotLen - 1)) {
                sections.add(sectionEntries);
                sectionEntries = null;
            }
            // The gap loop stops only when the advanced date formats like the next slot's day, so
            // slots must be in ascending order.
            if (i != slotLen - 1 && !displayDate.equals(sdf.format(nextDate))) {
                // fill the days between this entry and the next one with empty sections
                while (true) {
                    // Advance one calendar day. Slots on Mar 03 and Mar
                    // 06 give placeholder sections for Mar 04 and Mar 05.
                    addOneDay(date);
                    String placeholderDate = sdf.format(date);
                    // The day that matches the next slot gets no placeholder, because the next
                    // iteration adds its real section.
                    if (!placeholderDate.equals(sdf.format(nextDate))) {
                        ArrayList<PillEntry> placeholderSection = new ArrayList<>();
                        PillEntry placeholderEntry = new PillEntry();
                        placeholderEntry.status = "";
                        placeholderEntry.date = placeholderDate;
                        placeholderSection.add(placeholderEntry);
                        sections.add(placeholderSection);
                        sectionEntries = null;
                    }
                    if (placeholderDate.equals(sdf.format(nextDate))) {
                        break;
                    }
                }
            } else if (i == slotLen - 1) {
                Date todayDate = new Date();
                // When the last slot already falls on today, nothing is appended.
                if (displayDate.equals(sdf.format(todayDate))) {
                    continue;
                }
                // fill the days up to today with empty sections
                while(true) {
                    // Unlike the gap loop, this adds a placeholder for today itself and stops
                    // after it; a last slot on Mar 05 with today Mar 07 appends Mar 06 and Mar 07.
                    addOneDay(date);
                    String placeholderDate = sdf.format(date);

                    ArrayList<PillEntry> placeholderSection = new ArrayList<>();
                    PillEntry placeholderEntry = new PillEntry();
                    placeholderEntry.status = "";
                    placeholderEntry.date = placeholderDate;
                    placeholderSection.add(placeholderEntry);
                    sections.add(placeholderSection);
                    if (placeholderDate.equals(sdf.format(todayDate))){
                        sectionEntries = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves the given Date forward one calendar day in place, in the default time zone; the loops
     * above rely on this change to the slot's parsed date.
     */
    private static void addOneDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        date.setTime(cal.getTimeInMillis());
    }

    @Override
    public int getCount() {
        if (this.sections != null ) {
            // At most seven rows are shown, even when more day sections exist.
            return this.sections.size() < 7 ? this.sections.size() : 7;
        }
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are display-only and cannot be selected or clicked.
        return false;
    }

    @Override
    public Object getItem(int position) {
        if (this.sections != null ) {
            // Returns sections in build order, oldest first, while getView counts from the end.
            return sections.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PillViewHolder holder;
        if (convertView == null)
        {
            holder = new PillViewHolder();
            convertView = inflater.inflate(R.layout.pill_taken_list_layout, parent, false);
            holder.dateText = (TextView) convertView.findViewById(R.id.pill_taken_date_layout);
            holder.firstCheck = (ImageView) convertView.findViewById(R.id.pill_taken_one_check1);
            holder.secondCheck = (ImageView) convertView.findViewById(R.id.pill_taken_two_check1);
            holder.thirdCheck = (ImageView) convertView.findViewById(R.id.pill_taken_three_check1);
            holder.fourthCheck = (ImageView) convertView.findViewById(R.id.pill_taken_four_check1);
            holder.fifthCheck = (ImageView) convertView.findViewById(R.id.pill_taken_five_check1);
            holder.sixthCheck = (ImageView) convertView.findViewById(R.id.pill_taken_six_check1);
            convertView.setTag(holder);

        } else {
            holder = (PillViewHolder) convertView.getTag();
        }

        int num = sections.size();
        // Positions count back from the newest section: with 10 sections, position 0 shows index 9
        // and position 6 shows index 3.
        ArrayList<PillEntry> dayEntries = sections.get((num - 1) - position);

        if (dayEntries != null){
            // The date is black when the device has a schedule and light gray otherwise.
            boolean hasNotificationSettings = (settings != null && settings.hasSchedule());
            if (hasNotificationSettings) {
                holder.dateText.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                holder.dateText.setTextColor(context.getResources().getColor(R.color.light_gray));
            }
            // The first entry's date labels the row, since all entries in a section share it.
            holder.dateText.setText(dayEntries.get(0).date);
            // Each of the six icons follows the same rule. Status "1" shows the taken check, an
            // empty status (as on placeholder days) shows the ignore icon, and any other value
            // shows the untaken check. A slot beyond the section's size also shows the ignore
            // icon, and entries past the sixth are not displayed.
            if (dayEntries.size() >= 1) {
                switch (dayEntries.get(0).status) {
                    case "1":
                        holder.firstCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.firstCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.firstCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.firstCheck.setImageResource(R.drawable.pill_taken_ignore);
            }
            if (dayEntries.size() >= 2) {
                switch (dayEntries.get(1).status) {
                    case "1":
                        holder.secondCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.secondCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.secondCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.secondCheck.setImageResource(R.drawable.pill_taken_ignore);
            }

            if (dayEntries.size() >= 3) {
                switch (dayEntries.get(2).status) {
                    case "1":
                        holder.thirdCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.thirdCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.thirdCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.thirdCheck.setImageResource(R.drawable.pill_taken_ignore);
            }

            if (dayEntries.size() >= 4) {
                switch (dayEntries.get(3).status) {
                    case "1":
                        holder.fourthCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.fourthCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.fourthCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.fourthCheck.setImageResource(R.drawable.pill_taken_ignore);
            }

            if (dayEntries.size() >= 5) {
                switch (dayEntries.get(4).status) {
                    case "1":
                        holder.fifthCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.fifthCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.fifthCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.fifthCheck.setImageResource(R.drawable.pill_taken_ignore);
            }
            if (dayEntries.size() >= 6) {
                switch (dayEntries.get(5).status) {
                    case "1":
                        holder.sixthCheck.setImageResource(R.drawable.pill_taken_check);
                        break;
                    case "":
                        holder.sixthCheck.setImageResource(R.drawable.pill_taken_ignore);
                        break;
                    default:
                        holder.sixthCheck.setImageResource(R.drawable.pill_untaken_check);
                }
            } else {
                holder.sixthCheck.setImageResource(R.drawable.pill_taken_ignore);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's date text and six dose icons so that recycled rows skip findViewById.
     */
    class PillViewHolder {
        TextView dateText;
        ImageView firstCheck;
        ImageView secondCheck;
        ImageView thirdCheck;
        ImageView fourthCheck;
        ImageView fifthCheck;
        ImageView sixthCheck;
    }
}
