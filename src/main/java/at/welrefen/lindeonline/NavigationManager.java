package at.welrefen.lindeonline;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps fragments, with the top at the end, paired with backStack. Each showFragment pushes one of
 * each, and the entry knows its fragment. Entries that links push own no fragment. Popping runs
 * the action, which must remove the top fragment if its entry owns one.
 */
public class NavigationManager {
	private static final String TAG = NavigationManager.class.getSimpleName();
	// Anzahl der Fragmente auf der obersten Ebene
	private final int rootLevel = 1;

	public final class BackStackAction {
		public String title = "";
		Runnable onPop;
		// The fragment pushed with this entry, or null for a link's entry
		Fragment fragment;

		/**
		 * Takes the title of the current top entry. backStack must not be empty, or peek throws
		 * EmptyStackException.
		 */
		public BackStackAction(Runnable onPop) {
			title = backStack.peek().title;
			this.onPop = onPop;
		}

		public BackStackAction(String title) {
			this.title = title;
			onPop = new Runnable() {
				@Override
				public void run() {
					// The root fragment is never removed. Afterwards the title of the entry now on
					// top is selected.
					if (fragments.size() > rootLevel) removeFragmentAt(fragments.size() - 1);

					activity.selectNavigationItem(backStack.peek().title);
					drawerLayout.closeDrawers();
				}
			};
		}
	}

	private MainActivity activity;
	private int containerId;
	public DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	public ArrayList<Fragment> fragments;
	public Stack<BackStackAction> backStack;

	public NavigationManager(MainActivity activity, int containerId, DrawerLayout drawerLayout, ActionBarDrawerToggle drawerToggle) {
		this.activity = activity;
		this.containerId = containerId;
		this.drawerLayout = drawerLayout;
		this.drawerToggle = drawerToggle;

		fragments = new ArrayList<Fragment>();
		backStack = new Stack<BackStackAction>();
	}

	public final Fragment getTopFragment() {
		return (fragments.size() > 0) ? getFragment(fragments.size() - 1) : null;
	}

	public final Fragment getFragment(int position) {
		return fragments.get(position);
	}

	public final void showFragment(Fragment fragment, String title) {
		showFragment(fragment, title, true, null);
	}

	@SuppressWarnings("unchecked")
	public final void showFragment(Fragment fragment, String title, boolean animate, Runnable onBack) {
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		if (animate) transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);

		// The lower fragment is hidden, not removed, so removeFragmentAt can show it again with
		// its state intact.
		if (fragments.size() > 0) transaction.hide(fragments.get(fragments.size() - 1));

		transaction.add(containerId, fragment);
		// Allows committing after state was saved. The transaction may then be lost if the
		// activity is recreated.
		transaction.commitAllowingStateLoss();

		// An empty title keeps the current one, which needs a non-empty backStack.
		if (title.equals("")) title = backStack.peek().title;

		BackStackAction backAction = (onBack == null) ? new BackStackAction(title) : new BackStackAction(onBack);
		backAction.fragment = fragment;

		activity.selectNavigationItem(title);
		fragments.add(fragment);
		drawerToggle.setDrawerIndicatorEnabled(fragments.size() <= rootLevel);
		backStack.add(backAction);
	}

	/**
	 * Removes each fragment of the exact class, not subclasses, with its own entry, without running
	 * its action. The links' entries then on top are taken off too and returned, so that the caller
	 * can put them back on top of what it shows next.
	 */
	public final <T> List<BackStackAction> popFragmentsOf(Class<T> type) {
		for (BackStackAction action : new ArrayList<BackStackAction>(backStack))
			if (action.fragment != null && action.fragment.getClass() == type) {
				backStack.remove(action);
				removeFragmentAt(fragments.indexOf(action.fragment));
			}
		ArrayList<BackStackAction> linkActions = new ArrayList<BackStackAction>();
		while (backStack.peek().fragment == null)
			linkActions.add(0, backStack.pop());
		return linkActions;
	}

	public final ProductListFragment2 getHomeFragment() {
		for (Fragment f : fragments)
			if (f instanceof ProductListFragment2) return (ProductListFragment2) f;
		return null;
	}

	public final void removeFragmentAt(int position) {
		Fragment fragment = fragments.get(position);
		Fragment lowerFragment = null;
		if (position > 0) lowerFragment = fragments.get(position - 1);

		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
		transaction.remove(fragment);
		if (lowerFragment != null) transaction.show(lowerFragment);
		transaction.commit();

		fragments.remove(position);
		if (fragments.size() > rootLevel)
			drawerToggle.setDrawerIndicatorEnabled(false);
		else
			drawerToggle.setDrawerIndicatorEnabled(true);

		activity.refreshViews();
	}

	@SuppressWarnings("unchecked")
	public final <T> void removeFragmentsOf(Class<T> type) {
		// Iterates over a copy because removal shifts indexes. Only the exact class matches.
		for (Fragment fragment : (ArrayList<Fragment>) fragments.clone())
			if (fragment.getClass() == type) removeFragmentAt(fragments.indexOf(fragment));
	}

	public final void popBackStack() {
		BackStackAction action = backStack.pop();
		action.onPop.run();
		// On reaching root level, this needs a ProductListFragment2 in fragments, or
		// getHomeFragment returns null.
		if (backStack.size() == rootLevel) {
			activity.setActionBarTitle(activity.getString(R.string.app_name));
			getHomeFragment().loadProducts();
		}
	}

	/**
	 * Ends only when fragments shrinks to rootLevel, so every onPop passed to showFragment must
	 * remove a fragment. The links' entries on the way own no fragment: they are taken off without
	 * running them, so their pages are not reopened.
	 */
	public final void popToRoot() {
		while (fragments.size() > rootLevel)
			if (backStack.peek().fragment == null) backStack.pop();
			else popBackStack();
	}
}
