/*
 * Shows one catalog item's card: its name, an optional year, a grid of prices per quality grade
 * and a list of photo previews. onAttach keeps the host activity, and onCreate needs it to open
 * the database and read the item and its category from the ids that newInstance stored in the
 * arguments. onCreateView fills the prices by screen orientation and starts a cursor loader for
 * the photos. A receiver registered in onAttach and removed in onDetach restarts that loader when
 * the fetch service reports success. Tapping a photo opens the image viewer with every photo URL
 * and the tapped index.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.activity.ViewImageActivity;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.service.FetcherService;

public class ItemFragment extends Fragment 
							implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Argument keys under which newInstance stores the ids that onCreate reads back.
	 */
	private static final String ARG_COINID = "ID_COIN";
	private static final String ARG_SECID = "ID_SECTION";
	/**
	 * Identifies the photo loader within this fragment's LoaderManager, so refresh restarts the
	 * same loader that onCreateView started.
	 */
	private static final int LOADER_ID = 4;
	
	/**
	 * Set in onAttach and cleared in onDetach; onCreate and onCreateView read the database through
	 * it, which works because onAttach runs before them.
	 */
	private MyActivity mActivity;

	private long mCoinId;
	private long mSectionId;
	/**
	 * Stays null when there are no arguments; the card is then inflated empty and no photo adapter
	 * is created.
	 */
	private Item mItem;
	private Category mCat;

	// broadcast
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;

	// list FOTOs
	private SimpleCursorAdapter m_scAdapter = null;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param coin_id Parameter 1.
	 * @param section_id Parameter 2
	 * @return A new instance of fragment ItemFragment.
	 */
	public static ItemFragment newInstance(long coin_id, long section_id) {
		ItemFragment fragment = new ItemFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_COINID, coin_id);
		args.putLong(ARG_SECID, section_id);
		// The ids are kept in the arguments Bundle rather than in fields, so they are still there
		// when the framework recreates the fragment.
		fragment.setArguments(args);
		return fragment;
	}

	public ItemFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both mItem and mCat stay null, and onCreateView skips all filling.
		if (getArguments() != null) {
			mCoinId = getArguments().getLong(ARG_COINID);
			mSectionId = getArguments().getLong(ARG_SECID);
			// получим таблицу с ценами
			ItemDS iDS = new ItemDS(mActivity.getDB());
			mItem = iDS.getItemByCoin(mCoinId, mSectionId);

			// получим категорию
			CategoryDS cDS = new CategoryDS(mActivity.getDB());
			mCat = cDS.getCategory(mSectionId);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(Config.LOG_TAG, "ItemFragment onCreateView"); 
		View rootView = inflater.inflate(R.layout.fragment_item, container, false);
		// When no item was found, m_scAdapter stays null, which is also the condition refresh uses
		// to skip reloading.
		if (mItem != null) {
			// имя
			TextView tv = (TextView)rootView.findViewById(R.id.tvItemName);
			tv.setText(mItem.getName());
			
			// год, если есть
			if (mItem.getYear().isEmpty())
				rootView.findViewById(R.id.tvItemYear).setVisibility(View.GONE);
			else
				((TextView)rootView.findViewById(R.id.tvItemYear)).setText(mItem.getYear());
			
			// Цены
			// блоки цен
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				showPricesLandscape(rootView);
			else 
				showPricesPortrait(rootView);
			
			// Список фоток
        	getLoaderManager().initLoader(LOADER_ID, null, this);

            // Only the "url" column is mapped; MyViewBinder takes over binding it to the
            // ImageView.
            String[] from = {"url"};
            int[] to = {R.id.ivItem};

            // The adapter starts with no cursor and receives one in onLoadFinished.
            m_scAdapter = new SimpleCursorAdapter(mActivity, R.layout.image_item,
                    null, from, to, 0);

            m_scAdapter.setViewBinder(new MyViewBinder());

            // Find the ListView resource.
            ListView imagesList = (ListView) rootView.findViewById(R.id.lvImages);
            // связываем список с адаптером
            imagesList.setAdapter(m_scAdapter);
            // Clicks are handled by onItemClick below.
            imagesList.setOnItemClickListener(this);

		}
		return rootView;
	}
	
	/**
	 * show prices on item card in landscape orientation
	 * @param view
	 */
	public void showPricesLandscape(View view) {
		// показать (скрыть) строки с ценами
		for (int quality=1; quality<=3; quality++) {
			// LinearLayout с ценами
			int id = mActivity.getResources().getIdentifier("layoutPrice_"+quality, "id", mActivity.getPackageName());
			// Row views are looked up by names built at runtime, e.g. quality 2 gives
			// "layoutPrice_2".
			LinearLayout layoutPrice = (LinearLayout)view.findViewById(id);
			// получим lparam
			LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)layoutPrice.getLayoutParams();
			// The row starts with weight 6, one per price slot, and loses 1 for each hidden slot,
			// e.g. two empty captions leave weight 4.
			lparam.weight = 6;
			// скрыть ненадобные строки с ценами
			if (! mCat.isShowQuality(quality)) {
				layoutPrice.setVisibility(View.GONE);
			} else {
				layoutPrice.setVisibility(View.VISIBLE);
				// цены и соответствующие им подписи
				for (int num=1; num<=6; num++) {
					// подпись
					id = mActivity.getResources().getIdentifier("captionPrice"+num+"_"+quality, "id", mActivity.getPackageName());
					TextView cp = (TextView)layoutPrice.findViewById(id);
					// значение
					id = mActivity.getResources().getIdentifier("tvItemPrice"+num+"_"+quality, "id", mActivity.getPackageName());
					TextView tv = (TextView)layoutPrice.findViewById(id);
					// A slot is shown only when the category has a caption for it, whether or not
					// the item has a price there.
					if (mCat.getPrice(quality, num).isEmpty()) {
						cp.setVisibility(View.GONE);
						tv.setVisibility(View.GONE);
						lparam.weight -= 1; // уменьшим вес, если скрыли
					} else {
						cp.setText(mCat.getPrice(quality, num));
						tv.setText(mItem.getPrice(quality, num));
					}
				}
			}
		}
	}
	/**
	 * show prices on item card in portrait orientation
	 * @param view
	 */
	public void showPricesPortrait(View view) {
		// скрыть лишнее
		for (int quality=1; quality<=3; quality++) {
			// In portrait every quality is a column inside one shared grid, so only qualities the
			// category turns off are hidden here.
			if (! mCat.isShowQuality(quality)) {
				// LinearLayout с ценами
				int id = getResources().getIdentifier("layoutPrice_"+quality, "id", mActivity.getPackageName());
				view.findViewById(id).setVisibility(View.GONE);
			}
		}
		// Each of the six slots has one caption shared by the three quality columns.
		for (int num=1; num<=6; num++) {
			// подпись
			int id = getResources().getIdentifier("captionPrice"+num, "id", mActivity.getPackageName());
			TextView cp = (TextView)view.findViewById(id);
			// значения
			id = getResources().getIdentifier("tvItemPrice"+num+"_1", "id", mActivity.getPackageName());
			TextView tv1 = (TextView)view.findViewById(id);
			id = getResources().getIdentifier("tvItemPrice"+num+"_2", "id", mActivity.getPackageName());
			TextView tv2 = (TextView)view.findViewById(id);
			id = getResources().getIdentifier("tvItemPrice"+num+"_3", "id", mActivity.getPackageName());
			TextView tv3 = (TextView)view.findViewById(id);
			// A slot is hidden when the item has no price in it for any quality.
			if (mItem.getPrice(1, num).isEmpty() && mItem.getPrice(2, num).isEmpty() && mItem.getPrice(3, num).isEmpty()) {
				cp.setVisibility(View.GONE);
				tv1.setVisibility(View.GONE);
				tv2.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
			} else {
				tv1.setText(mItem.getPrice(1, num));
				tv2.setText(mItem.getPrice(2, num));
				tv3.setText(mItem.getPrice(3, num));
				// подпись
				if (mCat.getPrice(1, num).isEmpty()) {
					if (mCat.getPrice(2, num).isEmpty()) {
						if (mCat.getPrice(3, num).isEmpty()) {
							cp.setVisibility(View.GONE);
							tv1.setVisibility(View.GONE);
							tv2.setVisibility(View.GONE);
							tv3.setVisibility(View.GONE);
						} else {
							cp.setText(mCat.getPrice(3, num));
						}
					} else {
						cp.setText(mCat.getPrice(2, num));
					}
				} else {
					cp.setText(mCat.getPrice(1, num));
				}
			}
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(Config.LOG_TAG, "ItemFragment attach");
        // The host must be a MyActivity; any other activity makes this cast fail.
        mActivity = (MyActivity) activity;
        mActivity.onSectionAttached(Config.FRAGMENT_ITEM);
        
        // для обновления карточки по широковещательному сообщению
        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the activity, so it outlives the view and must be removed
        // in onDetach.
        mActivity.registerReceiver(mUpdateBroadcastReceiver, intentFilter);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Pairs with the registration in onAttach; skipping it would leave a receiver bound to a
		// detached fragment.
		mActivity.unregisterReceiver(mUpdateBroadcastReceiver);
		
		mActivity = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        Log.d(Config.LOG_TAG, "ItemFragment onCreateLoader item_id=" + mCoinId);
        // The loader reads the photos for mCoinId off the main thread.
        return new MyCursorLoader(mActivity, mActivity.getDB(), mCoinId);
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader,
            Cursor cursor) {
        // The adapter shows the new rows; the loader keeps ownership of the cursor.
        m_scAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
        // Drops the cursor so the list stops reading it once the loader releases it.
        m_scAdapter.swapCursor(null);
	}

    @Override
    public void onResume() {
        super.onResume();
        mActivity.OnCreateViewFragment(Config.FRAGMENT_CATEGORY);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void refresh() {
		// Reruns getFotos, so photos added since the first load show up. Without an item there is
		// no photo list, so nothing is loaded.
		if (m_scAdapter != null) getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
    /**
     * Binds photo URLs to ImageViews asynchronously; for any other view it returns false so the
     * adapter binds the value itself.
     */
    class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean result = false;

            switch (view.getId()) {
                case R.id.ivItem:
                    // Получаем url фотки нужного размера
					Log.d(Config.LOG_TAG, "ItemFragment Binder columnIndex="+columnIndex+", cursor="+cursor.getString(2));
                    String imageUrl = cursor.getString(columnIndex); // строка с адресом в интернет

                    Uri uri = Uri.parse(imageUrl);
                    imageUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort()!=-1 ? ":"+uri.getPort() : "") 
                    		+"/preview"+uri.getPath();

					Log.d(Config.LOG_TAG, "ItemFragment Binder url="+imageUrl);

                    // ImageView для фотки
                    ImageView iv = (ImageView) view;

                    // While loading, the image is hidden and the progress view in the same parent
                    // LinearLayout is shown; doFinished reverses this on success, cancel or
                    // failure alike.
                    ImageLoader.getInstance().displayImage(imageUrl, iv, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {
							if (view != null) {
								view.setVisibility(View.GONE);
								// показываем крутилку
								LinearLayout ll = (LinearLayout) view.getParent();
								if (ll != null) {
									View ip = ll.findViewById(R.id.progressItem);
									if (ip != null)
										ip.setVisibility(View.VISIBLE);
								}
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								doFinished(view);
						}

						@Override
						public void onLoadingCancelled(String s, View view) {
							doFinished(view);
						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {
							// восстановим настройки вида, как были до загрузки
							doFinished(view);
						}

						// Null checks cover a view or parent that is gone by the time the load
						// ends.
						private void doFinished(View view) {
							if (view != null) {
								// скрываем крутилку
								LinearLayout ll = (LinearLayout) view.getParent();
								if (ll != null) {
									View ip = ll.findViewById(R.id.progressItem);
									if (ip != null)
										ip.setVisibility(View.GONE);
								}
								view.setVisibility(View.VISIBLE);
							}
						}
					});

                    // Returning true tells the adapter the view is already bound.
                    result = true;
                    break;
            }

            return result;
        }
    }


	/**
	 * Loader
	 */
	static class MyCursorLoader extends CursorLoader {
		/**
		 * The database handle and coin id are captured at creation, so a restart through refresh
		 * re-queries the same coin.
		 */
		DB db;
		long coin_id;

		public MyCursorLoader(Context context, DB db, long itemId) {
			super(context);
			this.db = db;
			this.coin_id = itemId;
		}

		@Override
		public Cursor loadInBackground() {
			Log.d(Config.LOG_TAG, "ItemFragment loadInBackground getFotos start item_id="+coin_id);
			// Runs on the loader's background thread; the cursor goes to onLoadFinished.
			Cursor cursor = db.getFotos(coin_id, DB.FOTO_ITEM_TYPE);
			Log.d(Config.LOG_TAG, "ItemFragment loadInBackground getFotos stop");
			return cursor;
		}

	}

	/**
	 * Получить широковещательные сообщения
	 */
	public class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Config.LOG_TAG, "ItemFragment receive BROADCAST");
            // A missing status reads as 0, and only the OK status triggers a reload of the photos.
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);
            if (status == FetcherService.BROADCAST_STATUS_OK) {
                refresh();
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(Config.LOG_TAG, "ImageList onItemClick id="+id+", position="+position+", view="+view.getClass().getSimpleName()+", parent="+parent.getClass().getSimpleName());
		// The adapter returns its shared cursor moved to the clicked row.
		Cursor cursor = (Cursor) m_scAdapter.getItem(position);

		// сохраним в массив все url, затем вернём курсор на текущую позицию
		ArrayList<String> urls = new ArrayList<>();
		int c_pos = cursor.getPosition();
		Log.d(Config.LOG_TAG, "ImageList c_pos="+c_pos);
		// The do-while assumes at least one row, which holds because a row was clicked.
		cursor.moveToFirst();
		do {
			Log.d(Config.LOG_TAG, "ImageList pos="+cursor.getPosition());
			urls.add(cursor.getString(cursor.getColumnIndex("url")));
		} while (cursor.moveToNext());
		// Restores the row the adapter expects, since the list reads from this same cursor.
		cursor.moveToPosition(c_pos);

		Intent intent = new Intent(mActivity, ViewImageActivity.class);
		intent.putStringArrayListExtra("urls_images", urls);
		// The position indexes into urls because both follow the cursor's row order.
		intent.putExtra("url_index", position);
		startActivity(intent);
	}

}
