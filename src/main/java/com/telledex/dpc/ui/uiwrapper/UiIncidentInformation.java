/*
 * Adapts incident records for a grouped list. wrapAsListItems turns a list of IncidentInformation
 * into ListItem wrappers, and each wrapper reports a fixed item type and a localized group heading
 * chosen from the incident's Type.
 */
package com.telledex.dpc.ui.uiwrapper;

import android.content.Context;

import com.telledex.dpc.R;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.ui.adapters.ListItem;

import java.util.ArrayList;
import java.util.List;

public class UiIncidentInformation implements ListItem, UiWrapper<IncidentInformation> {

    private IncidentInformation wrappedObject;

    private UiIncidentInformation(IncidentInformation wrappedObject) {
        this.wrappedObject = wrappedObject;
    }

    /**
     * Returns an empty list rather than null when given null, so the result can go straight to an
     * adapter; wrappers keep the input order.
     */
    public static List<ListItem> wrapAsListItems(List<IncidentInformation> incidentInformationList) {
        List<ListItem> listItems = new ArrayList<>();
        if (incidentInformationList != null) {
            for (IncidentInformation incidentInformation : incidentInformationList) {
                listItems.add(new UiIncidentInformation(incidentInformation));
            }
        }

        return listItems;
    }

    @Override
    public IncidentInformation getWrappedObject() {
        return this.wrappedObject;
    }

    @Override
    public int getListItemType() {
        return 1;
    }

    @Override
    public String getListGroupName(Context context) {
        // Each app-related incident type gets its own heading, and the remaining listed types
        // share the general heading. The default branch returns an unlocalized marker string,
        // which is shown for any Type constant not listed here.
        switch (wrappedObject.Type) {
            case MissingApp:
                return context.getResources().getString(R.string.textview_groupname_missingapps);
            case InvalidVersionApp:
                return context.getResources().getString(R.string.textview_groupname_unwantedversion);
            case BlacklistedApp:
                return context.getResources().getString(R.string.textview_groupname_unwanted);
            case WhitelistedApp:
            case Jailbreak:
            case GeoFence:
            case Unknown:
            case OutdatedInfo:
            case OS:
                return context.getResources().getString(R.string.textview_groupname_general);
            default:
                return "-Missing group mapping-";
        }
    }
}
