package com.telledex.dpc.ui.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts list items by group name and puts a header row in front of each group.
 */
public class ListItemGrouping {
    public static final int LIST_ITEM_TYPE_GROUP_HEADER = 0;

    public static List<ListItem> getSortedListWithGroupHeaderItems(List<ListItem> items, Context context) {
        // Sorting a copy leaves the caller's list unsorted. The sort is stable, so items keep
        // their input order within a group.
        List<ListItem> sorted = new ArrayList<>(items);
        // Group names must not be null, or the comparison and the equals check below throw.
        sorted.sort(Comparator.comparing(item -> item.getListGroupName(context)));

        List<ListItem> result = new ArrayList<>();
        String currentGroup = null;
        for (ListItem item : sorted) {
            String group = item.getListGroupName(context);
            // Sorting puts each group in one run, so it gets exactly one header. For example,
            // groups B, A, B become: header A, A, header B, B, B.
            if (!group.equals(currentGroup)) {
                result.add(new GroupHeader(group));
                currentGroup = group;
            }
            result.add(item);
        }
        return result;
    }

    private static class GroupHeader implements ListItem {
        private final String groupName;

        GroupHeader(String groupName) {
            this.groupName = groupName;
        }

        @Override
        public int getListItemType() {
            return LIST_ITEM_TYPE_GROUP_HEADER;
        }

        @Override
        public String getListGroupName(Context context) {
            return groupName;
        }
    }
}
