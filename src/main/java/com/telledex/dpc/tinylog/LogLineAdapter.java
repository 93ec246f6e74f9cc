package com.telledex.dpc.tinylog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telledex.dpc.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Adapter over a private copy of the log lines; add, clear and getView are expected to run on the
 * UI thread.
 */
public class LogLineAdapter extends BaseAdapter {
	/**
	 * Once this many lines are held, add drops the oldest quarter (125000) before appending.
	 */
	public static final long MAX_ENTRIES_LOG_ADAPTER = 500000;
	private final String newline = System.getProperty("line.separator");
	public boolean FollowTail = false;
	private Activity parentActivity;
	private List<LogLine> innerList;
	private final Context context;
	private final ListView listView;

	public LogLineAdapter(Context context, int resource, List<LogLine> logLines, Activity parentActivity,
			ListView listView) {
		this.parentActivity = parentActivity;
		this.listView = listView;
		this.context = context;
		// copy the list content into an inner list
		this.innerList = new ArrayList<>(logLines);
	}
	
	/**
	 * If the max log lines being displayed is reached.
	 * Remove a part of the log entries to decrease memory allocation.
	 */
	private void truncateLogEntriesIfNeccessary() {
		// Checked before each append, so the list stays below 500000 lines.
		if (innerList.size() >= MAX_ENTRIES_LOG_ADAPTER) {
			int amount = 0;
			List<LogLine> removedItems;
			if (innerList != null) {
				// Clearing a subList view removes that range from innerList itself.
				removedItems = innerList.subList(0, (int) (MAX_ENTRIES_LOG_ADAPTER / 4));
				amount = removedItems.size();
				removedItems.clear();
			}
			notifyDataSetChanged();
			Logger.debug("Tried to remove " + MAX_ENTRIES_LOG_ADAPTER/4 + " log entries from view, deleted " + amount + " from list, because it was getting too big.");
		}
	}
	
	/**
	 * Writers call this from logging threads so that list changes happen on the UI thread.
	 */
	public void RunOnParentActivityUiThread(Runnable action) {
		parentActivity.runOnUiThread(action);	
	}

	public void add(LogLine item) {
		truncateLogEntriesIfNeccessary();
		
		// simply add item to the inner list
		this.innerList.add(item);
	}
	
	public void clear() {
		innerList.clear();
		notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return innerList.size();
	}

	@Override
	public LogLine getItem(int position) {
		return innerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// list items have no id of their own, so the position is used
		return position;
	}

	/*
	 * This what populates the list with information. Provides an in-depth layer of
	 * control of what information is displayed how.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {

		final LogLine item = getItem(position);

		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.logviewer_item, parent, false);
		}

		// ---- Reference the individual views in our layout ---- //
		TextView tvLogTimestampAndMessage = (TextView) v.findViewById(R.id.logmessage);

		if (tvLogTimestampAndMessage != null) {
			// ---- Set the text in the layout ---- //

			StringBuilder resultMessage = new StringBuilder();
			
			// Assumes a non-null level; an entry without a level would throw here and again at the
			// switch.
			resultMessage.append(item.getLevel().toString());
			resultMessage.append(" ");
			resultMessage.append(item.getTimestamp());
			resultMessage.append(" ");
			resultMessage.append(item.getMessage());

			// exception handling
			Throwable throwable = item.getException();
			if (throwable != null) {
				StringWriter errorsSW = new StringWriter();
				PrintWriter printWriter = new PrintWriter(errorsSW);
				throwable.printStackTrace(printWriter);
				String stackTrace = errorsSW.toString();
				resultMessage.append(newline);
				resultMessage.append(stackTrace);
			}
			
			//set holder content
			tvLogTimestampAndMessage.setText(resultMessage.toString());
			
			int colorID = 0;

			// set background color of list item

			//remove color on recycled view, if list item is assigned with a new logline item with a different logging severity level
			switch (item.getLevel()) {
			case ERROR:
				colorID = R.color.log_red;
				break;
			case WARN:
				colorID = R.color.log_yellow;
				break;
			default:
				colorID = 0;
				tvLogTimestampAndMessage.setBackgroundColor(Color.TRANSPARENT);
				return v;
			}
			
			tvLogTimestampAndMessage.setBackgroundColor(ContextCompat.getColor(getContext(), colorID));
			
		} else {
			Logger.error("LogLineAdapter.getView(): TextView \"logmessage\" not found.");
		}
		return v;
	}

	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();

		// Every change scrolls to the last row, whatever FollowTail holds.
		listView.setSelection(getCount());

	}
}
