/*
 * Renders a vertical list of selectable text rows for one rule edit step. For the selected row
 * whose sensor passes RuleFormatter.isType5212, it also shows an embedded three-choice list. A row
 * click stores its position in selectedPosition, rebinds every row so only that row is
 * highlighted, and reports it through OptionSelectListener.onItemSelected. The nested
 * OptionAdapter is an inner class that reads the outer selectedPosition, selectedOptions and
 * ruleItem, so a choice made in it is remembered per outer row and reported with onOptionSelected.
 * setSensorItems must run before the RecyclerView creates holders, because nested lists are
 * attached only when sensor items are present at creation time.
 */
package com.ralvovo.dragon.rule.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An (@code Adapter) for populating rule steps in rule edit page.
 */

final class RuleEditAdapter extends RecyclerView.Adapter<RuleEditAdapter.RuleEditHolder> {
  private RuleItem ruleItem;
  private List<String> options = new ArrayList<>();
  /**
   * Parallel to options by index: the row at a position reads sensorItems.get(position).
   */
  private List<SensorInfo> sensorItems = new ArrayList<>();
  /**
   * Position of the highlighted row, or -1 until a row is clicked; it is also the key under which
   * nested choices are stored.
   */
  private int selectedPosition = -1;
  private OptionSelectListener listener;
  private boolean hasSensorItems = false;
  /**
   * Maps an outer row position to the nested option index chosen there, so each row keeps its own
   * choice; missing keys read as -1.
   */
  private SparseIntArray selectedOptions = new SparseIntArray(3);

  RuleEditAdapter(RuleItem rule, List<String> items, OptionSelectListener listener) {
    ruleItem = rule;
    if (items != null) {
      options = items;
    }
    this.listener = listener;
  }

  void setSensorItems(List<SensorInfo> items) {
    // Null or empty input leaves the adapter in plain mode with no nested option lists.
    if (items == null || items.isEmpty()) {
      return;
    }
    hasSensorItems = true;
    sensorItems = items;
  }

  @Override
  public RuleEditHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.rule_edit_list_item, parent, false);
    final RuleEditHolder viewHolder = new RuleEditHolder(v);
    // The position is read from the tag set in onBindViewHolder rather than captured here, because
    // holders are reused for different rows.
    viewHolder.itemView.setOnClickListener((view) -> {
      selectedPosition = (int) view.getTag();
      notifyDataSetChanged();
      if (listener != null) {
        listener.onItemSelected(selectedPosition);
      }
    });

    // Evaluated once per holder, so holders created before setSensorItems never get a nested
    // adapter.
    if (hasSensorItems) {
      viewHolder.optionsRecycler.setLayoutManager(new LinearLayoutManager(parent.getContext()));
      viewHolder.optionsRecycler.setHasFixedSize(true);
      OptionAdapter adapter = new OptionAdapter(parent.getContext(), listener);
      viewHolder.optionsRecycler.setAdapter(adapter);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RuleEditHolder holder, int position) {
    holder.itemView.setTag(position);
    holder.title.setText(options.get(position));
    if (position == selectedPosition) {
      holder.title.setSelected(true);
    } else {
      holder.title.setSelected(false);
    }
    if (!hasSensorItems) {
      return;
    }
    // Any exception here, such as a position beyond sensorItems, ends binding and leaves the
    // nested list's visibility as it was.
    try {
      if (RuleFormatter.isType5212(sensorItems.get(position))) {
        OptionAdapter optionAdapter = (OptionAdapter) holder.optionsRecycler.getAdapter();
        if (optionAdapter != null) {
          // Only the selected row expands; refreshing the nested adapter makes it re-read
          // selectedOptions for the current selectedPosition.
          if (position == selectedPosition) {
            holder.optionsRecycler.setVisibility(View.VISIBLE);
            optionAdapter.notifyDataSetChanged();
          } else {
            holder.optionsRecycler.setVisibility(View.GONE);
          }
        }
      } else {
        holder.optionsRecycler.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      return;
    }
  }

  @Override
  public int getItemCount() {
    return options.size();
  }

  public static class RuleEditHolder extends RecyclerView.ViewHolder {
    TextView title;
    RecyclerView optionsRecycler;

    RuleEditHolder(View container) {
      super(container);
      this.title = container.findViewById(R.id.rule_edit_list_item);
      this.optionsRecycler = container
          .findViewById(R.id.rule_edit_list_item_options_recycler_view);
    }
  }

  public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionHolder> {
    /**
     * Labels by index: 0 is both, 1 is switch 1, 2 is switch 2; onOptionSelected receives these
     * indexes.
     */
    private ArrayList<String> optionLabels = new ArrayList<>();
    private OptionSelectListener listener;

    OptionAdapter(Context context, OptionSelectListener listener) {
      this.listener = listener;
      this.optionLabels.add(context.getString(R.string.both));
      this.optionLabels.add(context.getString(R.string.switch_1));
      this.optionLabels.add(context.getString(R.string.switch_2));
    }

    @Override
    public OptionHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.simple_list_item_single_choice, parent, false);
      final OptionHolder holder = new OptionHolder(view);
      view.setOnClickListener(v -> {
        int optionPosition = (int) v.getTag();
        // Stored under the outer selectedPosition, which is the expanded row, since only that row
        // shows this list.
        selectedOptions.put(selectedPosition, optionPosition);
        notifyDataSetChanged();
        if (listener != null) {
          listener.onOptionSelected(selectedPosition, optionPosition);
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
      holder.itemView.setTag(position);
      holder.label.setText(optionLabels.get(position));
      // A choice made in this session wins; otherwise the rule's saved action index decides, e.g.
      // "1" checks switch 1, "-1" and "0" both check the first option, and any other value checks
      // none.
      int optionPosition = selectedOptions.get(selectedPosition, -1);
      if (optionPosition == -1) {
        switch (ruleItem.getActionIndex()) {
          case "-1":
            optionPosition = 0;
            break;
          case "0":
            optionPosition = 0;
            break;
          case "1":
            optionPosition = 1;
            break;
          case "2":
            optionPosition = 2;
            break;
        }
      }
      if (optionPosition == position) {
        holder.label.setChecked(true);
      } else {
        holder.label.setChecked(false);
      }
    }

    @Override
    public int getItemCount() {
      return optionLabels.size();
    }

    class OptionHolder extends RecyclerView.ViewHolder {
      CheckedTextView label;

      OptionHolder(View container) {
        super(container);
        label = container.findViewById(android.R.id.text1);
        TextView description = container.findViewById(android.R.id.text2);
      }
    }
  }

  /**
   * Both positions are indexes into the lists the adapters were built with.
   */
  interface OptionSelectListener {
    void onItemSelected(int itemPosition);

    void onOptionSelected(int itemPosition, int optionPosition);
  }
}
