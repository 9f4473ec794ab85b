package at.welrefen.lindeonline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Wraps a list adapter and interleaves divider rows. items holds a T for each divider and null for
 * each wrapped row, in display order.
 */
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
        // Dividers take the last view type. With 2 wrapped types, these are 0 and 1, and dividers
        // are 2.
        this.dividerViewType = getViewTypeCount() - 1;
        rebuildItems(false);
    }

    // Null entries in items stand for rows of the wrapped adapter; returns the wrapped adapter's position.
    private int mapToSubPosition(int i)  {
        // Example: items [d, null, null, d, null] maps position 4 to wrapped position 2. Each call
        // walks items from the start.
        int num = -1;
        for (int i2 = 0; i2 <= i; i2++)     {
            num = this.items.get(i2) == null ? num + 1 : num;
        }
        return num;
    }

    public abstract void bindItem(View view, T t);

    public abstract void populateItems(ListAdapter listAdapter, ArrayList<T> arrayList);

    public final void rebuildItems(boolean z)  {
        int count;
        // A nested divider adapter is rebuilt first so its count is current before the nulls are
        // checked.
        if (z && (this.subListAdapter instanceof DividerListAdapter)) {
            ((DividerListAdapter) this.subListAdapter).rebuildItems(z);
        }

        if (this.items == null)  {
            // The extra 100 slots are headroom for divider entries.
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

        // populateItems must add exactly one null per wrapped row; too many or too few throws.
        if (count != this.subListAdapter.getCount())  {
            throw new IllegalArgumentException("Es wurden nicht alle oder zu viele Elemente aus dem " + "subListAdapter verarbeitet, gezählte Elemente=" + count + ", Elemente im subListAdapter=" + this.subListAdapter.getCount());
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i)  {
        Object obj = this.items.get(i);
        return obj == null ? this.subListAdapter.getItem(mapToSubPosition(i)) : obj;
    }

    public long getItemId(int i)  {
        // Dividers use their own position as id.
        return this.items.get(i) != null ? i : this.subListAdapter.getItemId(mapToSubPosition(i));
    }

    public int getItemViewType(int i)  {
        return this.items.get(i) != null ? this.dividerViewType : this.subListAdapter.getItemViewType(mapToSubPosition(i));
    }

    public View getView(int i, View view, ViewGroup viewGroup)  {
        View inflate;
        T t = this.items.get(i);
        if (t != null) {
            if (view == null || getItemViewType(i) != this.dividerViewType)    {
                inflate = this.inflater.inflate(this.dividerLayout, null);
            }
            else  {
                inflate = view;
            }
            bindItem(inflate, t);
        }
        else {
            inflate = this.subListAdapter.getView(mapToSubPosition(i), view, viewGroup);
        }
        return inflate;
    }

    public int getViewTypeCount()  {
        return this.subListAdapter.getViewTypeCount() + 1;
    }

    public boolean isEnabled(int i)  {
        // Divider rows are never clickable.
        return this.items.get(i) != null ? false : this.subListAdapter.isEnabled(mapToSubPosition(i));
    }

    public void notifyDataSetChanged()  {
        // Rebuilds before notifying so the list sees the new counts.
        rebuildItems(true);
        super.notifyDataSetChanged();
    }
}
