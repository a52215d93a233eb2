/*
 * Shows a scrolling list of third-party app categories, each row a strip of app tiles, with a
 * footer button that opens the app directory. Categories come first from the in-memory cache held
 * by ThirdPartyAppsManager, or else from a stored serialized list, and in both cases a remote
 * request then replaces them. A successful remote result is written back to that cache and to
 * storage. The shared categories list is the only data source for CategoryAdapter, and each load
 * path that replaces it notifies the adapter and shows the footer button once the list is
 * non-empty. Rows whose Section reports isTop() use a larger highlighted layout, other rows a
 * compact icon-and-name layout, and tapping any tile opens the app detail screen.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppDirectoryActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Section;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

public class ThirdPartyAppStoreFragment extends BaseFragment {
    private static final String LOG_TAG = ThirdPartyAppStoreFragment.class.getCanonicalName();

    private CategoryAdapter categoryAdapter;
    private Button discoverButton;
    /**
     * Starts empty so the adapter and the isEmpty checks work before any load. The load paths
     * clear and refill it in place, and the adapter reads this field on every call.
     */
    private ArrayList<Section> categories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the list written by onSaveInstanceState under the same key, so a recreated
            // fragment can show the last categories before any load finishes.
            categories = (ArrayList<Section>) savedInstanceState.getSerializable("EXTRA_THIRD_PARTY_APPS_CATEGORIES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_third_party_app_store, container, false);

        // The Up arrow enabled here is handled in onOptionsItemSelected, where it finishes the
        // hosting activity.
        android.support.v7.app.ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.third_party_apps_tab_store_word);

        ListView listView = (ListView) view.findViewById(R.id.apps_rv);

        // The footer is inflated without a parent and attached with addFooterView before
        // setAdapter, which older Android versions require for list footers.
        LayoutInflater listInflater = (LayoutInflater) Indoona.getAppContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View ft = listInflater.inflate(R.layout.view_third_party_app_store_footer_layout, null, false);
        listView.addFooterView(ft);

        discoverButton = (Button) ft.findViewById(R.id.discover_apps);
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ThirdPartyAppDirectoryActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        // Shows the button at once when restored categories are present. Nothing in this class
        // hides it again.
        if(!categories.isEmpty() && discoverButton != null) {
            discoverButton.setVisibility(View.VISIBLE);
        }

        categoryAdapter = new CategoryAdapter();
        listView.setAdapter(categoryAdapter);
        // Notifies straight away so restored categories render without waiting for a reload.
        categoryAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the whole category list, so every Section in it must be serializable when the
        // state is written.
        outState.putSerializable("EXTRA_THIRD_PARTY_APPS_CATEGORIES", categories);
    }

    @Override
    public void onReady() {
        // Loading starts from the BaseFragment onReady hook rather than from view creation.
        refreshCategories();
    }

    /**
     * On a cache hit, for example three cached sections, those three are shown at once and the
     * remote fetch then replaces them. On a miss, control goes to the stored copy, which also ends
     * in a remote fetch.
     */
    public void refreshCategories() {
        ArrayList<Section> resultList = ThirdPartyAppsManager.getInstance().getItems();
        if (!resultList.isEmpty()) {
            categories.clear();
            categories.addAll(resultList);

            // The adapter and button are created in onCreateView, so they may still be null when
            // this runs. The checks let the list update without touching views.
            if(categoryAdapter != null)
                categoryAdapter.notifyDataSetChanged();

            if(!categories.isEmpty() && discoverButton != null) {
                discoverButton.setVisibility(View.VISIBLE);
            }

            // Runs even on a cache hit, so the shown list is always refreshed from the server.
            fetchRemoteCategories();

        } else {
            loadStoredCategories();
        }
    }


    private void loadStoredCategories() {
        // Reads from the same "third_party_apps_categories" key that fetchRemoteCategories writes
        // after a successful fetch.
        final StorageManager.SerializableReadOperation storedCategoriesOperation = new StorageManager.SerializableReadOperation(521, "third_party_apps_categories");
        // Both callbacks run through getHandler and both end in fetchRemoteCategories. The remote
        // fetch therefore happens whether the read succeeds, fails or yields nothing usable.
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), storedCategoriesOperation, getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        Serializable resultObject = (Serializable) storedCategoriesOperation.getResult();
                        // A result that is not an ArrayList leaves the current list as it was, and
                        // the flow still goes on to the remote fetch.
                        if (resultObject != null && resultObject instanceof ArrayList) {
                            ArrayList<Section> resultList = (ArrayList<Section>) resultObject;
                            if (resultList != null) {
                                categories.clear();
                                categories.addAll(resultList);
                                // This path uses categoryAdapter and discoverButton without null
                                // checks, so it relies on onCreateView having run first.
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }
                        if(!categories.isEmpty()) {
                            discoverButton.setVisibility(View.VISIBLE);
                        }
                        fetchRemoteCategories();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        fetchRemoteCategories();
                    }
                }, 0L);
    }

    public void fetchRemoteCategories() {
        // The value passed to StoreAppRequest is the default locale's language code, such as "en"
        // or "it".
        final String updateTS = Locale.getDefault().getLanguage();
        final ThirdPartyOperation.StoreAppRequest operation = new ThirdPartyOperation.StoreAppRequest(updateTS);

        // On success with a non-null JSON result, the parsed list replaces categories and is
        // pushed to both the memory cache and storage. A null result or a failure leaves the
        // current list unchanged, and a failure is only logged.
        OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), operation, getHandler(), new Runnable() {
            @Override
            public void run() {
                JSONObject resuObject = (JSONObject) operation.getResult();
                Logger.d(LOG_TAG, "getRemoteThirdPartyAppsCategories resuObject: " + resuObject);
                if (resuObject != null) {
                    // An empty parse result still clears the shown list and is cached as empty. A
                    // later refreshCategories then finds nothing in memory and falls back to
                    // storage.
                    ArrayList<Section> resultList = AppDirectoryParser.parseAppCategories(resuObject);
                    categories.clear();
                    categories.addAll(resultList);

                    if(categoryAdapter != null)
                        categoryAdapter.notifyDataSetChanged();

                    // saving data for next calling...
                    ThirdPartyAppsManager.getInstance().setItems(resultList);

                    // Unlike the adapter call above, this uses discoverButton without a null
                    // check.
                    if(!categories.isEmpty()) {
                        discoverButton.setVisibility(View.VISIBLE);
                    }

                    // Persists the list under the key loadStoredCategories reads. It is enqueued
                    // with no handler or callbacks, so its outcome is never observed here.
                    StorageManager.SerializableWriteOperation storedCategoriesOperation = new StorageManager.SerializableWriteOperation(522, "third_party_apps_categories", resultList);
                    OperationQueue.enqueueOn(StorageManager.trimCompleted(), storedCategoriesOperation, null, null, null, 0);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Logger.error(LOG_TAG, "getRemoteThirdPartyAppsCategories error: " + operation.getError());
            }
        }, 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies the info item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.chat_store_third_party_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up ends the whole hosting activity rather than popping a fragment back stack.
            case android.R.id.home:
                if (getMainActivity() != null) {
                    getMainActivity().finish();
                }
                return true;

            // Shows a help dialog whose positive button opens the developer site URL and whose
            // cancel button has no listener.
            case R.id.info:
                if (getMainActivity() != null) {
                    getMainActivity().showCustomDialog(getString(R.string.third_party_directory),
                            getString(R.string.third_party_directory_help_text),
                            getString(R.string.third_party_directory_help_text_developer_site), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Checked again because the click comes later, after the
                                    // dialog was shown.
                                    if (getMainActivity() != null) {
                                        IntentUtils.openUrl(getMainActivity(), getString(R.string.third_party_developer_site));
                                    }
                                }
                            },
                            getString(R.string.word_cancel), null /* no listener */);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Reads the outer categories list directly and keeps no copy, so notifyDataSetChanged is
     * enough to show a refill.
     */
    private class CategoryAdapter extends BaseAdapter {
        private TreeSet seenItems = new TreeSet();
        private LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        public CategoryAdapter() {
            // Needs getMainActivity to be non-null when constructed, which holds because it is
            // created in onCreateView.
            inflater = (LayoutInflater) getMainActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Top rows get type 1 and all others type 0. The returned type must stay below
            // getViewTypeCount, which is 2.
            if (categories.get(position).isTop())
                return 1;
            else
                return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return categories.size();
        }


        //This is a category... where I can get the apps..
        public Section getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads of the list.
            return position;
        }

        private void openAppDetail(Profile app) {
            Intent intent = new Intent(getMainActivity(), ThirdPartyAppDetailActivity.class);
            intent.putExtra("EXTRA_THIRD_PARTY_APP", app);
            startActivity(intent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView recycles convertView only among rows of the same type, so a recycled
            // view already has the layout that this type inflates.
            final int type = getItemViewType(position);

            System.out.println("getView " + position + " " + convertView + " type = " + type);
                switch (type) {
                    case 0:   //list view

                        if (convertView == null)
                            convertView = inflater.inflate(R.layout.view_store_gallery, null);

                        final LinearLayout element = (LinearLayout) convertView.findViewById(R.id.element);
                        // A recycled row still holds the previous category's tiles, so they are
                        // removed and every tile is rebuilt on each getView.
                        element.removeAllViews();
                        TextView categorytv = (TextView) convertView.findViewById(R.id.title_gallery_item_name);
                        //set category name

                        final Section category = getCategory(position);
                        categorytv.setText(category.getName());

                        ArrayList<Profile> apps = category.getApps();
                        for (int j = 0; j < apps
                                .size(); j++) {

                            View element2 = inflater.inflate(R.layout.view_store_item, null);
                            final RoundedImageView icon = (RoundedImageView) element2.findViewById(R.id.icon_iv);
                            // Each icon's id is its index within the row, so the third tile gets
                            // id 2, and the same ids repeat in every row.
                            icon.setId(j);

                            // Cancels any pending Picasso request tied to this view before a new
                            // load starts.
                            Picasso.with(Indoona.getAppContext()).cancelRequest(icon);
                            Drawable placeholder = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_app, null);
                            // Builds a placeholder from the default third-party avatar overlay,
                            // without initials. It is turned into a bitmap and shown until the
                            // remote icon arrives.
                            Drawable bm = new AvatarBuilder(getActivity())
                                    .setShape(AvatarBuilder.AvatarShape.NONE, 0)
                                    .setFullName("", apps.get(j).getFirstName())
                                    .setShowInitials(false)
                                    .setShowOverlay(true)
                                    .setOverlay(placeholder)
                                    .setSizeResource(R.dimen.user_avatar_listing)
                                    .getDrawable();
                            if (bm != null) {
                                Bitmap bitmap = MediaUtils.drawableToBitmap(bm);
                                if (bitmap != null) {
                                    icon.setImageBitmap(bitmap);
                                }
                            }

                            // Picasso keeps only a weak reference to a Target. Storing it in the
                            // view's tag keeps it alive until onBitmapLoaded runs, and a failed
                            // load leaves the placeholder in place.
                            icon.setTag(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if (bitmap != null)
                                        icon.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {

                                }

                                @Override
                                public void onBitmapFailed(Drawable drawable) {

                                }
                            });

                            // The app's getStatus() value is the image location loaded into the
                            // icon.
                            Picasso.with(Indoona.getAppContext()).load(apps.get(j).getStatus()).into((Target) icon.getTag());

                            TextView name = (TextView) element2.findViewById(R.id.title_store_item_name);
                            name.setText(apps.get(j).getFirstName());

                            // Only the first tile gets the margin_standard_16dp left inset, and
                            // every tile gets the margin_standard_8dp right margin. With three
                            // apps, tile 0 gets both margins while tiles 1 and 2 get only the
                            // right one.
                            if (j == 0) {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.item_store_size), (int) getResources().getDimension(R.dimen.item_store_size));
                                lp.setMargins((int) getResources().getDimension(R.dimen.margin_standard_16dp), 0, (int) getResources().getDimension(R.dimen.margin_standard_8dp), 0);
                                icon.setLayoutParams(lp);
                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.item_store_size), ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp2.setMargins((int) getResources().getDimension(R.dimen.margin_standard_16dp), 0, (int) getResources().getDimension(R.dimen.margin_standard_8dp), 0);
                                name.setLayoutParams(lp2);

                            } else {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.item_store_size), (int) getResources().getDimension(R.dimen.item_store_size));
                                lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_standard_8dp), 0);
                                icon.setLayoutParams(lp);
                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.item_store_size), ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp2.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_standard_8dp), 0);
                                name.setLayoutParams(lp2);
                            }

                            // Copied into a final local so the click listener can capture this
                            // app, since the loop index j cannot be captured.
                            final Profile item = apps.get(j);

                            LinearLayout rl = (LinearLayout) element2.findViewById(R.id.item_layout);
                            rl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppDetail(item);
                                }
                            });

                            element.addView(element2);
                        }
                        break;

                    // Top rows show larger tiles with a banner image, a name, a description and an
                    // optional colour scheme.
                    case 1: //evidence

                        if (convertView == null)
                            convertView = inflater.inflate(R.layout.view_store_gallery_top, null);
                        final LinearLayout element3 = (LinearLayout) convertView.findViewById(R.id.element);
                        element3.removeAllViews();

                        ArrayList<Profile> appsTop = getCategory(position).getApps();
                        for (int j = 0; j < appsTop
                                .size(); j++) {
                            View element5 = inflater.inflate(R.layout.view_store_item_top, null);
                            ImageView icon2 = (ImageView) element5.findViewById(R.id.icon_iv);
                            icon2.setId(j);
                            // Every top tile except the last gets the right margin. With three
                            // apps, tiles 0 and 1 get it, while tile 2 keeps the layout's own
                            // params.
                            if (j < appsTop.size() - 1) {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.item_store_top_size), (int) getResources().getDimension(R.dimen.item_store_top_size));
                                lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_standard_8dp), 0);
                                icon2.setLayoutParams(lp);
                            }

                            icon2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The app's getBirthday() value is the banner image location. It is
                            // resized to the item_store_resize_top dimensions and centre-cropped.
                            Picasso.with(Indoona.getAppContext()).load(appsTop.get(j).getBirthday()).resizeDimen(R.dimen.item_store_resize_top_w, R.dimen.item_store_resize_top_h).into(icon2);
                            TextView name2 = (TextView) element5.findViewById(R.id.title_store_item_name);
                            // An empty name or description leaves the text the freshly inflated
                            // layout already has.
                            if (!TextUtils.isEmpty(appsTop.get(j).getFirstName()))
                                name2.setText(appsTop.get(j).getFirstName());
                            TextView description = (TextView) element5.findViewById(R.id.title_store_item_description);
                            if (!TextUtils.isEmpty(appsTop.get(j).getLocation()))
                                description.setText(appsTop.get(j).getLocation());
                            // A gender value of "white" selects white text on a cyan_700
                            // background and "black" selects black text on cyan_100. Any other or
                            // empty value keeps the layout's colours.
                            if (!TextUtils.isEmpty(appsTop.get(j).getGender()) && appsTop.get(j).getGender().equals("white")) {
                                name2.setTextColor(getResources().getColor(R.color.white_text_primary));
                                description.setTextColor(getResources().getColor(R.color.white_text_secondary));
                                icon2.setBackgroundResource(R.color.cyan_700);
                            } else if (!TextUtils.isEmpty(appsTop.get(j).getGender()) && appsTop.get(j).getGender().equals("black")) {
                                name2.setTextColor(getResources().getColor(R.color.black_text_primary));
                                description.setTextColor(getResources().getColor(R.color.black_text_secondary));
                                icon2.setBackgroundResource(R.color.cyan_100);
                            }
                            final Profile item = appsTop.get(j);

                            RelativeLayout rl = (RelativeLayout) element5.findViewById(R.id.item_layout);
                            rl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppDetail(item);
                                }
                            });

                            element3.addView(element5);
                        }

                        break;

                }
            // Returns the possibly recycled row. A null convertView can only reach here with type
            // 0 or 1, since getItemViewType returns nothing else.
            return convertView;
        }
    }
}
