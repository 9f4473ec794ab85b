/*
 * Builds the settings screen: the app version, a "save login data" checkbox and a font-size choice
 * stored in the shared preferences, dialogs that clear the history or reset the app, and a list of
 * deleted products that can be restored. The font size is picked through a context menu: clicking
 * its row registers the row and fakes a long click, onCreateContextMenu inflates the menu, and
 * onContextItemSelected stores the size and updates the label held in currentSizeView. Tapping a
 * deleted product takes it out of the deleted set and the list, then has MainActivity either check
 * for updates or restart the sync.
 */
package at.welrefen.lindeonline;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

import java.util.ArrayList;
import java.util.List;

import lombok.val;

public class SettingsFragment extends Fragment
{
	private final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Needs onCreateView to have set currentSizeView first.
	 */
	private void showSizeLabel(final String label)
	{

		currentSizeView.setText(label);
	}

	/**
	 * Maps the chosen menu item to its configured font size; any other item id leaves the size at
	 * 0, and 0 is stored.
	 */
	@Override public boolean onContextItemSelected(final MenuItem item)
	{
		int fontSize = 0;
		if (item.getItemId() == R.id.small_sized)
		{
			fontSize = XaverApplication.getConfig().settings.fontSizes.small.value;
		} else if (item.getItemId() == R.id.normal_sized)
		{
			fontSize = XaverApplication.getConfig().settings.fontSizes.normal.value;
		} else if (item.getItemId() == R.id.large_sized)
		{
			fontSize = XaverApplication.getConfig().settings.fontSizes.large.value;
		}

		// commit writes the preference synchronously before the label is updated.
		XaverApplication.preferences.edit().putInt("pref_font_size", fontSize).commit();
		// The label uses the menu item's title, while onCreateView picks the label from the
		// fontsize_* strings.
		showSizeLabel(item.getTitle().toString());

		return true;
	}

	@Override public void onCreateContextMenu(final ContextMenu menu, final View v,
	                                          final android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the text-size row gets this menu.
		if (v.getId() == R.id.textsize_selector_layout)
		{
			this.getActivity().getMenuInflater().inflate(R.menu.change_textsize_settings_menu, menu);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
	{
		// Handling the new View
		View settings = inflater.inflate(R.layout.settings, container, false);

		((TextView) settings.findViewById(R.id.settingDivider)).setText(R.string.navigation_settings);

		// Shown as the version when the package lookup throws.
		String value = "1.0";
		try
		{
			value = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException nnfe)
		{
		}


		((TextView) settings.findViewById(R.id.section_title)).setText(R.string.settings_group_restore_products);

		((TextView) settings.findViewById(R.id.main_text)).setText(R.string.version);
		((TextView) settings.findViewById(R.id.sub_text)).setText(value);


		CheckBox cbSaveLoginData = (CheckBox) settings.findViewById(R.id.save_login_data);
		cbSaveLoginData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each change of the checkbox is written at once. The listener is attached before
				// setChecked, so loading a stored true also writes true back.
				XaverApplication.preferences.edit().putBoolean("pref_save_logindata", isChecked).commit();
			}
		});
		cbSaveLoginData.setChecked(XaverApplication.preferences.getBoolean("pref_save_logindata", false));


		Button clearHistory = (Button) settings.findViewById(R.id.clear_history);
		clearHistory.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View v)
			{
				DialogButton cancelButton;
				cancelButton = new DialogButton(R.string.cancel, new DismissClickListener());


				AlertDialogFragment dialog;

				val deleteButton = new DialogButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int which)
					{
						// Runs only when the user confirms the deletion in the dialog.
						HistoryTable.clearHistory(getActivity());
					}

				});

				dialog =
						new AlertDialogFragment(R.string.clear_history_complete, null, deleteButton, cancelButton, null, null,
								true);

				((MainActivity) getActivity()).showDialog(dialog);
			}
		});

		((TextView) settings.findViewById(R.id.select_text_size)).setText(R.string.choose_fontsize);


		RelativeLayout textSizeContainer = (RelativeLayout) settings.findViewById(R.id.textsize_selector_layout);
		textSizeContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View v)
			{
				// A plain click opens the context menu: the view is registered just before the
				// faked long click.
				registerForContextMenu(v);
				v.performLongClick();
			}
		});
		currentSizeView = (TextView) settings.findViewById(R.id.current_text_size);

		// Falls back to the configured normal size when no size has been stored yet.
		int currentFontSizePreference = XaverApplication.preferences.getInt("pref_font_size",
				XaverApplication.getConfig().settings.fontSizes.normal.value);
		String currentSize;
		if (XaverApplication.getConfig().settings.fontSizes.small.value == currentFontSizePreference)
		{
			currentSize = getString(R.string.fontsize_small);
		} else if (XaverApplication.getConfig().settings.fontSizes.normal.value == currentFontSizePreference)
		{
			currentSize = getString(R.string.fontsize_normal);
		} else if (XaverApplication.getConfig().settings.fontSizes.large.value == currentFontSizePreference)
		{
			currentSize = getString(R.string.fontsize_large);
		} else
		{
			// A stored size that matches none of the configured sizes shows an empty label.
			currentSize = "";
		}
		showSizeLabel(currentSize);

		Button resetButton = (Button) settings.findViewById(R.id.reset_application);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View v)
			{
				val cancelButton = new DialogButton(R.string.cancel, new DismissClickListener());
				val confirmButton = new DialogButton(R.string.reset, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						// The current activity is finished and the splash activity is started with
						// COMMAND set to RESET.
						getActivity().finish();
						Intent restartIntent = new Intent(getActivity(), LoginSplashActivity.class);
						restartIntent.putExtra("COMMAND", "RESET");
						startActivity(restartIntent);

					}
				});

				AlertDialogFragment dialog =
						new AlertDialogFragment(R.string.app_reset_title, getString(R.string.app_reset_message),
								confirmButton, cancelButton, null, null, false);
				((MainActivity) getActivity()).showDialog(dialog);
			}
		});


		final View deletedContainer = settings.findViewById(R.id.deleted_product_list_container);

		// Only deleted ids that still resolve to a product are listed.
		List<Products.Product> deletedProducts = new ArrayList<Products.Product>();
		for (final String id : XaverApplication.getDeletedProductIds())
		{
			// a deleted product the database no longer knows cannot be restored here
			Products.Product deletedProduct = Products.getProductById(id);
			if (deletedProduct != null)
				deletedProducts.add(deletedProduct);
		}
		final ProductListAdapter deletedProductsAdapter = new ProductListAdapter(getActivity(), deletedProducts);

		ListView deletedProductList = (ListView) settings.findViewById(R.id.deletedProductList);
		deletedProductList.setAdapter(deletedProductsAdapter);

		// The whole section is hidden when there is nothing to restore.
		if (deletedProducts.isEmpty())
			deletedContainer.setVisibility(View.GONE);

		return settings;
	}


	private TextView currentSizeView;


	/**
	 * Lists the deleted products held in a mutable list; the click handler removes the tapped
	 * product from that same list.
	 */
	private final class ProductListAdapter extends BaseAdapter
	{

		private Context context;
		private List<Products.Product> products;

		public ProductListAdapter(Context context, List<Products.Product> products)
		{
			this.context = context;
			this.products = products;
		}

		@Override public final int getCount()
		{
			return products.size();
		}

		@Override public final Object getItem(int position)
		{
			return products.get(position);
		}

		@Override public final long getItemId(int position)
		{
			return position;
		}

		@Override public final View getView(final int position, final View convertView, final ViewGroup container)
		{
			View view;
			// Reuses the recycled row when the list offers one and inflates a new one otherwise.
			view = convertView != null ? convertView :
					LayoutInflater.from(context).inflate(R.layout.settings_product_item, null);

			val product = this.products.get(position);

			((TextView) view.findViewById(R.id.title)).setText(product.display);

			val icon = (ImageView) view.findViewById(R.id.productIcon);
			// With an icon URL the icon is decoded from its local file on each bind; without one
			// the icon view is hidden.
			if (!TextUtils.isEmpty(product.iconUrl))
			{
				Bitmap iconBitmap = BitmapFactory.decodeFile(product.getIconFile().getAbsolutePath());
				icon.setImageBitmap(iconBitmap);
				icon.setVisibility(View.VISIBLE);
			} else
			{
				icon.setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(View v)
				{
					// The product leaves both the stored deleted set and the list shown here
					// before any sync starts.
					XaverApplication.removeDeletedProductId(product.id);
					products.remove(product);


					// A product without a feed URL gets an update check; one with a feed URL gets
					// createSchema and a restarted sync instead.
					if (TextUtils.isEmpty(product.feedUrl))
					{
						((MainActivity) getActivity()).startUpdateCheck(product.id);
					} else if (product.hasFeedUrl())
					{
						DatabaseManager.getInstance().createSchema();
						((MainActivity) getActivity()).cancelSync();
						((MainActivity) getActivity()).startSync(true);
					}

					((MainActivity) getActivity()).refreshKioskState();
					// The list's adapter is this same instance; notifying it redraws the list
					// without the removed row.
					ListView deletedProductList = (ListView) SettingsFragment.this.getView().findViewById(R.id.deletedProductList);
					((BaseAdapter) deletedProductList.getAdapter()).notifyDataSetChanged();

					// Hides the section once the last deleted product has been restored.
					if (deletedProductList.getAdapter().getCount() == 0)
					{
						SettingsFragment.this.getView().findViewById(R.id.deleted_product_list_container).setVisibility(View.GONE);
					}
				}
			});


			return view;
		}
	}
}
