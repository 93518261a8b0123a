package com.ralvovo.dragon.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling grid of menu items: columns items to a row, rows rows to the panel's height, the
 * layer spacing's gap between them. The last row can be filled up with empty cells. After every
 * change of its items the panel is laid out again, its StatusPanel re-checks what to show and the
 * invalidate listener is told.
 */
public class ItemPanel extends ScrollView {
    private final ArrayList<WatchMenuItem> items = new ArrayList<WatchMenuItem>();
    private final LinearLayout grid;
    private LayerSpacing spacing;
    private int columns = 1;
    private int rows = 3;
    private boolean showPlaceholder;
    private InvalidateListener invalidateListener;

    public ItemPanel(Context context) {
        super(context);
        setFillViewport(true);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ItemPanel setLayerSpacing(LayerSpacing spacing) {
        this.spacing = spacing;
        return rebuild();
    }

    public ItemPanel setColumns(int columns) {
        this.columns = Math.max(1, columns);
        return rebuild();
    }

    public ItemPanel setRows(int rows) {
        this.rows = Math.max(1, rows);
        return rebuild();
    }

    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
        rebuild();
    }

    public void setOnInvalidateListener(InvalidateListener listener) {
        this.invalidateListener = listener;
    }

    public ItemPanel addItems(WatchMenuItem... added) {
        for (WatchMenuItem item : added) {
            items.add(item);
        }
        return changed();
    }

    public ItemPanel addItem(WatchMenuItem item) {
        items.add(item);
        return changed();
    }

    public void removeItems(List<WatchMenuItem> removed) {
        items.removeAll(removed);
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }

    /**
     * Marks every item (for a sync: unmark all, mark the ones still listed, drop the rest).
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        for (WatchMenuItem item : items) {
            item.setSelected(selected);
        }
    }

    /**
     * Drops the items that are not selected.
     */
    public void removeUnselected() {
        ArrayList<WatchMenuItem> removed = new ArrayList<WatchMenuItem>();
        for (WatchMenuItem item : items) {
            if (!item.isSelected()) {
                removed.add(item);
            }
        }
        if (!removed.isEmpty()) {
            removeItems(removed);
        }
    }

    public List<WatchMenuItem> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public WatchMenuItem getItem(int index) {
        return items.get(index);
    }

    public WatchMenuItem getItemById(Object id) {
        for (WatchMenuItem item : items) {
            if (item.getItemId() != null && item.getItemId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Enables or disables one item, or every item for null.
     */
    public void setItemEnabled(WatchMenuItem item, boolean enable) {
        for (WatchMenuItem each : items) {
            if (item == null || item == each) {
                each.setEnabled(enable);
            }
        }
    }

    private ItemPanel changed() {
        rebuild();
        if (getParent() instanceof StatusPanel) {
            ((StatusPanel) getParent()).refresh();
        }
        if (invalidateListener != null) {
            invalidateListener.onInvalidate(this);
        }
        return this;
    }

    private ItemPanel rebuild() {
        int gap = spacing != null ? spacing.getSpacing() : 0;
        int rowHeight = getHeight() > 0 ? (getHeight() - gap * (rows - 1)) / rows : ViewGroup.LayoutParams.WRAP_CONTENT;
        grid.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                row = addRow(rowHeight, gap);
            }
            WatchMenuItem item = items.get(i);
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            row.addView(item, cell(i % columns, gap));
        }
        if (showPlaceholder && row != null) {
            for (int i = row.getChildCount(); i < columns; i++) {
                row.addView(new View(getContext()), cell(i, gap));
            }
        }
        return this;
    }

    private LinearLayout addRow(int height, int gap) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.topMargin = grid.getChildCount() > 0 ? gap : 0;
        grid.addView(row, params);
        return row;
    }

    private static LinearLayout.LayoutParams cell(int column, int gap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = column > 0 ? gap : 0;
        return params;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            // the row height follows the panel's; laid out again after this pass
            post(new Runnable() {
                @Override
                public void run() {
                    rebuild();
                }
            });
        }
    }
}
