package com.telledex.dpc.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telledex.dpc.R;
import com.telledex.dpc.rest.DataTransferObjects.IncidentApp;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.ui.activities.FragmentHolderActivity;
import com.telledex.dpc.ui.fragments.ComplianceIncidentDetailFragment;
import com.telledex.dpc.ui.uiwrapper.UiIncidentInformation;

import java.util.List;

/**
 * Shows the compliance incidents under their group headers; a tap on an incident opens its
 * details.
 */
public class IncidentInformationAdapter extends RecyclerView.Adapter<IncidentInformationAdapter.ViewHolder> {
    /**
     * Replaced as a whole by setAndRefreshData.
     */
    private List<ListItem> mItems;
    private final FragmentHolderActivity.IFragmentChangeRequestListener mListener;

    public IncidentInformationAdapter(List<ListItem> items, FragmentHolderActivity.IFragmentChangeRequestListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getListItemType();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the header type gets the header layout; every other type gets the item layout. Both
        // layouts must contain textViewListItem, because ViewHolder looks it up.
        int layout = viewType == ListItemGrouping.LIST_ITEM_TYPE_GROUP_HEADER ? R.layout.incident_group_header : R.layout.incident_item;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ListItem item = mItems.get(position);
        // Any item that is not an incident is drawn as a header showing its group name. The click
        // listener is cleared because holders are recycled between row types.
        if (!(item instanceof UiIncidentInformation)) {
            holder.mTextView.setText(item.getListGroupName(holder.itemView.getContext()));
            holder.itemView.setOnClickListener(null);
            return;
        }
        IncidentInformation incident = ((UiIncidentInformation) item).getWrappedObject();
        // Only the first app of an incident is shown. An incident without apps shows its
        // description alone.
        IncidentApp app = incident.Apps.isEmpty() ? null : incident.Apps.get(0);
        // For example, app "Mail" with description "Blocked" shows as two lines: "Mail", then
        // "Blocked".
        holder.mTextView.setText(app != null ? app.Name + "\n" + incident.Description : incident.Description);
        holder.itemView.setOnClickListener(v -> {
            // Without a listener, a tap does nothing.
            if (mListener != null) {
                mListener.changeFragment(ComplianceIncidentDetailFragment.newInstance(new ComplianceIncidentDetailFragment.IncidentDetails(
                        incident.Description,
                        app != null ? app.Name : null,
                        app != null ? app.BundleIdentifier : null,
                        incident.Type,
                        incident.Timestamp,
                        app != null ? app.Version : null,
                        app != null ? app.TargetVersion : null)));
            }
        });
    }

    /**
     * The whole list is replaced and not compared with the old one, so every row is refreshed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setAndRefreshData(List<ListItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;

        ViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.textViewListItem);
        }
    }
}
