package com.telledex.dpc.ui.adapters;

import android.content.Context;

/**
 * A row of a grouped list: its type (0 for a group header) and the name of its group.
 */
public interface ListItem {
    /**
     * Type 0 is reserved for group headers (ListItemGrouping.LIST_ITEM_TYPE_GROUP_HEADER).
     */
    int getListItemType();

    String getListGroupName(Context context);
}
