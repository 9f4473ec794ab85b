/*
 * Merges several list adapters into one list grouped under titled sections, in the order their
 * titles were first added. Each non-empty title gives one header row, followed by the rows of
 * every adapter added under it. findPosition maps a flat list position to either a header or a row
 * of one child adapter; getItem, getView, getItemViewType and isEnabled all rely on that lookup.
 * View type 0 is kept for headers, and each child's types are shifted past those of the adapters
 * before it. Change notifications from the children are passed on so the list redraws.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SectionAdapter extends BaseAdapter
{
	public SectionAdapter(Context context)
	{
		headerAdapter = new ArrayAdapter<String>(context, R.layout.list_divider);
	}
	
	/**
	 * A repeated title appends to the existing section rather than starting a new one, and each
	 * call registers its own forwarding observer on the given adapter.
	 */
	public final void addAdapter(String title, ListAdapter adapter)
	{
		List<ListAdapter> adapters = sections.get(title);
		if (adapters == null)
		{
			adapters = new ArrayList<ListAdapter>();
			sections.put(title, adapters);
		}
		adapter.registerDataSetObserver(new ForwardingObserver());
		adapters.add(adapter);
		
		if (!TextUtils.isEmpty(title))
		{
			// The header is added only once per title, so headerAdapter holds titled sections in
			// the same order as the map's keys.
			if (headerAdapter.getPosition(title) == -1)
				headerAdapter.add(title);
		}
	}
	
	private Map<String, List<ListAdapter>> sections = new LinkedHashMap<String, List<ListAdapter>>();
	private ArrayAdapter<String> headerAdapter;
	
	/**
	 * Result of one findPosition lookup: either a header, with its title and section index, or a
	 * child adapter with the row's local position, plus the view type for the combined list.
	 */
	final class ItemPosition
	{
		boolean isHeader = false;
		String title;
		int sectionIndex = -1;
		ListAdapter adapter;
		int localPosition = -1;
		int viewType = -1;
	}
	
	/**
	 * totalPos is the flat index of the last row already passed, so it starts at -1. Example with
	 * section "A" holding 2 rows and "B" holding 1: position 0 is A's header; position 2 gives
	 * local 2-(0+1)=1 in A's adapter; position 3 is B's header; position 4 gives local 0 in B's
	 * adapter.
	 */
	private ItemPosition findPosition(final int position)
	{
		final ItemPosition itemPosition = new ItemPosition();
		int totalPos = -1;
		int headerIndex = -1;
		int viewTypeOffset = 1;
		for (final String title : sections.keySet())
		{
			if (!title.isEmpty())
			{
				totalPos++;
				headerIndex++;
				// Only titled sections count here, so sectionIndex is the header's index in
				// headerAdapter.
				itemPosition.sectionIndex = headerIndex;
				itemPosition.title = title;
				if (totalPos == position)
				{
					itemPosition.isHeader = true;
					itemPosition.viewType = 0;
					return itemPosition;
				}
			}
			
			final List<ListAdapter> adapters = sections.get(title);
			for (final ListAdapter adapter : adapters)
			{
				final int count = adapter.getCount();
				if (totalPos + count >= position)
				{
					itemPosition.localPosition = (position - (totalPos + 1));
					itemPosition.adapter = adapter;
					itemPosition.viewType = viewTypeOffset + adapter.getItemViewType(itemPosition.localPosition);
					return itemPosition;
				}
				
				totalPos += count;
				viewTypeOffset += adapter.getViewTypeCount();
			}
		}
		// Reached when the position lies beyond the last row.
		return null;
	}
	
	@Override public final int getCount()
	{
		// Starts from the number of headers, since each titled section adds one header row.
		int total = headerAdapter.getCount();
		for (final List<ListAdapter> adapters : sections.values())
		{
			for (final ListAdapter adapter : adapters)
				total += adapter.getCount();
		}
		return total;
	}
	
	@Override public final boolean isEnabled(final int position)
	{
		// Header rows are disabled, so they cannot be selected or clicked.
		return (!findPosition(position).isHeader);
	}
	
	@Override public final Object getItem(final int position)
	{
		final ItemPosition itemPosition = findPosition(position);
		return (itemPosition != null) ?
				(itemPosition.isHeader ? itemPosition.title :
				itemPosition.adapter.getItem(itemPosition.localPosition)) : null;
	}
	
	@Override public final long getItemId(final int position)
	{
		// The id is the flat position, so it changes whenever rows are added or removed above it.
		return position;
	}
	
	@Override public final int getItemViewType(final int position)
	{
		final ItemPosition itemPosition = findPosition(position);
		return (itemPosition != null) ?itemPosition.viewType : -1;
	}
	
	@Override public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final ItemPosition itemPosition = findPosition(position);
		// Headers are drawn by headerAdapter with the divider layout, indexed by section, not by
		// flat position.
		final View view = (itemPosition != null) ?
				(itemPosition.isHeader ? headerAdapter.getView(itemPosition.sectionIndex, convertView, parent) :
				itemPosition.adapter.getView(itemPosition.localPosition, convertView, parent)) : null;
		return view;
	}
	
	@Override public final int getViewTypeCount()
	{
		// Starts at 1 to reserve view type 0 for headers.
		int total = 1;
		for (final List<ListAdapter> adapters : sections.values())
		{
			for (final ListAdapter adapter : adapters)
				total += adapter.getViewTypeCount();
		}
		return total;
	}
	
	/**
	 * Passes changes from any child adapter on to this adapter's own observers.
	 */
	private final class ForwardingObserver extends DataSetObserver
	{
		@Override public final void onChanged()
		{
			SectionAdapter.this.notifyDataSetChanged();
		}
		
		@Override public final void onInvalidated()
		{
			SectionAdapter.this.notifyDataSetInvalidated();
		}
	}
}
