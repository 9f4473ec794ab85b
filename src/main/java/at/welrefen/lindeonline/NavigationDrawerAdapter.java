/*
 * Supplies the rows of the navigation drawer. Row 0 is always a login row; rows 1..n show the
 * DrawerItems shifted by one. The login row shows either the login text or a no-network message,
 * labels its button Login or Logout from loggedIn, and hides the button while offline. A click on
 * the button goes to the activity's handleLoginState. The inflater is fetched lazily on the first
 * getView.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.welrefen.lindeonline.util.NetworkChecker;

import java.util.List;

public final class NavigationDrawerAdapter extends BaseAdapter {
    MainActivity activity;
    private List<DrawerItem> items;
    private String loginText;
    private boolean loggedIn;
    private LayoutInflater inflater;

    public NavigationDrawerAdapter(MainActivity activity, List<DrawerItem> items, String loginText, boolean loggedIn) {
        this.activity = activity;
        this.items = items;
        this.loginText = loginText;
        this.loggedIn = loggedIn;
    }

    public final int getCount() {
        // The extra row is the login row, so an empty item list still yields a count of 1.
        return this.items.size() + 1;
    }

    public final Object getItem(int position) {
        // Position 0 returns the login text; for example, position 3 returns items[2].
        return position == 0 ? this.loginText : this.items.get(position - 1);
    }

    public final long getItemId(int position) {
        return position;
    }

    /** Row 0 (login) and the navigation rows have their own layouts, so recycled views keep their type. */
    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (this.inflater == null) {
            // The constructor does not set the inflater, so it is taken from the activity's system
            // service on first use.
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (position == 0) {
            if (convertView == null) {
                rowView = this.inflater.inflate(R.layout.drawer_item_login, null);
            } else {
                rowView = convertView;
            }
            TextView captionView = (TextView) rowView.findViewById(R.id.drawer_item_login_caption);
            Button button = (Button) rowView.findViewById(R.id.drawer_item_login_button);
            // Connectivity is checked again for each bind, so the caption and the button
            // visibility follow the current network state.
            captionView.setText(NetworkChecker.isOnline(this.activity) ? this.loginText : this.activity.getString(R.string.no_network_no_login));
            button.setText(this.loggedIn ? R.string.logout_button : R.string.login_button);
            button.setVisibility(NetworkChecker.isOnline(this.activity) ? View.VISIBLE : View.INVISIBLE);
            // A new listener is attached on every bind and replaces any listener on a recycled
            // view.
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    activity.handleLoginState();
                }
            });
        } else {
            if (position > 0) {
                DrawerItem drawerItem = (DrawerItem) getItem(position);
                if (convertView == null) {
                    // A recycled navigation row is reused; its icon and caption are overwritten on
                    // every bind. The item's clickListener and selected flag are not applied here.
                    convertView = this.inflater.inflate(R.layout.drawer_item_navigation, null);
                }
                TextView captionView = (TextView) convertView.findViewById(R.id.drawer_item_navigation_caption);
                ((ImageView) convertView.findViewById(R.id.drawer_item_navigation_icon)).setImageResource(drawerItem.iconRes);
                captionView.setText(drawerItem.caption);
            }
            rowView = convertView;
        }
        return rowView;
    }
}
