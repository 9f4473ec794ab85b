/*
 * Wraps another ListAdapter and inserts divider rows between its rows. populateItems, supplied by
 * a subclass, fills items: each non-null entry is a divider of type T, and each null entry stands
 * for the next row of the wrapped adapter, in order. Every positional method checks whether items
 * holds null; if it does, it delegates to the wrapped adapter through mapToSubPosition, and
 * otherwise it treats the row as a divider drawn by bindItem. rebuildItems must run again whenever
 * the wrapped data changes, which notifyDataSetChanged does.
 */
package at.welrefen.lindeonline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public abstract class DividerListAdapter<T> extends BaseAdapter {
    private ArrayList<T> items;
    private ListAdapter subListAdapter;
    private LayoutInflater inflater;
    private int dividerLayout;
    private int dividerViewType;

    public DividerListAdapter(Activity activity, ListAdapter listAdapter)  {
        this.subListAdapter = listAdapter;
        this.dividerLayout  = R.layout.list_divider;
        this.inflater       = activity.getLayoutInflater();
        // getViewTypeCount is the wrapped count plus one, so the divider type is one index past
        // the wrapped types; for example, 2 wrapped types give divider type 2. This needs
        // subListAdapter to be assigned first.
        this.dividerViewType = getViewTypeCount() - 1;
        // Runs populateItems from the base constructor, before any field of the subclass's own
        // constructor has been set.
        rebuildItems(false);
    }

    // Null entries in items stand for rows of the wrapped adapter; returns the wrapped adapter's position.
    private int mapToSubPosition(int position)  {
        // Counts the nulls up to and including position. For items [D, null, null, D, null],
        // position 4 passes nulls at indices 1, 2 and 4, so num goes -1, 0, 1, 2 and the method
        // returns 2.
        int num = -1;
        for (int index = 0; index <= position; index++)     {
            num = this.items.get(index) == null ? num + 1 : num;
        }
        return num;
    }

    public abstract void bindItem(View view, T item);

    public abstract void populateItems(ListAdapter adapter, ArrayList<T> items);

    public final void rebuildItems(boolean rebuildNested)  {
        int count;
        // Rebuilds nested DividerListAdapters first, so a chain of wrappers all see fresh data.
        if (rebuildNested && (this.subListAdapter instanceof DividerListAdapter)) {
            ((DividerListAdapter) this.subListAdapter).rebuildItems(rebuildNested);
        }

        if (this.items == null)  {
            // Leaves room for up to 100 divider entries beyond the wrapped rows.
            this.items = new ArrayList<T>(this.subListAdapter.getCount() + 100);
        }
        else  {
            this.items.clear();
        }

        populateItems(this.subListAdapter, this.items);
        count = 0;

        for (int i = 0; i < this.items.size(); i++)  {
            if (this.items.get(i) == null)  {
                count++;
            }
        }

        // Fails if the null count differs from the wrapped count, which guarantees that every null
        // maps to a valid wrapped position.
        if (count != this.subListAdapter.getCount())  {
            throw new IllegalArgumentException("Es wurden nicht alle oder zu viele Elemente aus dem " + "subListAdapter verarbeitet, gezählte Elemente=" + count + ", Elemente im subListAdapter=" + this.subListAdapter.getCount());
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position)  {
        Object item = this.items.get(position);
        return item == null ? this.subListAdapter.getItem(mapToSubPosition(position)) : item;
    }

    public long getItemId(int position)  {
        // A divider's id is its own position.
        return this.items.get(position) != null ? position : this.subListAdapter.getItemId(mapToSubPosition(position));
    }

    public int getItemViewType(int position)  {
        return this.items.get(position) != null ? this.dividerViewType : this.subListAdapter.getItemViewType(mapToSubPosition(position));
    }

    public View getView(int position, View convertView, ViewGroup parent)  {
        View rowView;
        T item = this.items.get(position);
        if (item != null) {
            if (convertView == null || getItemViewType(position) != this.dividerViewType)    {
                rowView = this.inflater.inflate(this.dividerLayout, null);
            }
            else  {
                rowView = convertView;
            }
            bindItem(rowView, item);
        }
        else {
            // Wrapped rows are built by the wrapped adapter with the translated position;
            // convertView is passed through unchanged.
            rowView = this.subListAdapter.getView(mapToSubPosition(position), convertView, parent);
        }
        return rowView;
    }

    public int getViewTypeCount()  {
        return this.subListAdapter.getViewTypeCount() + 1;
    }

    public boolean isEnabled(int position)  {
        // Divider rows can never be clicked or selected.
        return this.items.get(position) != null ? false : this.subListAdapter.isEnabled(mapToSubPosition(position));
    }

    public void notifyDataSetChanged()  {
        // Rebuilding before notifying keeps the position mapping in step with the wrapped
        // adapter's new count.
        rebuildItems(true);
        super.notifyDataSetChanged();
    }
}
