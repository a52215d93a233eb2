/*
 * Lists the user's own third-party apps as read from
 * ThirdPartyAppsManager.getThirdPartyAppsSettings(). The ArrayAdapter's items are the apps'
 * account keys, and each row is drawn from the parallel apps list at the same position. Both lists
 * must therefore be rebuilt together. Tapping a row opens the detail screen with request code 100.
 * An OK result re-reads the settings and either rebuilds the adapter or, when none remain,
 * finishes the activity with RESULT_OK.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyAppListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View rootView;
    private ListView listView;
    private MyAppsAdapter adapter;
    private TextView emptyText;
    private View emptyView;

    /**
     * The same list object is passed to MyAppsAdapter, so refilling it here also changes what the
     * adapter binds; index i must match index i of the account-key list.
     */
    ArrayList<Profile> apps = new ArrayList<Profile>();
    boolean pending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //init root view.
        rootView = inflater.inflate(R.layout.fragment_third_party_app_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.applicationsList);
        listView.setOnItemClickListener(this);

        // Account keys give the adapter its item count, keeping it equal to apps.size().
        List<String> list = new ArrayList<String>();

        for (int i=0; i<apps.size(); i++)
            list.add(apps.get(i).getAccountKey());

        adapter = new MyAppsAdapter(getMainActivity(), list, apps);
        // attachAdapter skips a null listView, which matters when it is called before a view
        // exists.
        attachAdapter();

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getMainActivity().getResources().getString(R.string.third_party_my_apps));

        emptyView = rootView.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        // Shown through the empty view whenever the adapter has no items.
        emptyText.setText(getString(R.string.third_party_apps_help_text));

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        openAppDetail(apps.get(i));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                finishWithResult();
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }

    @Override
    public void onReady() {
        reloadApps();
    }

    /**
     * Refills apps in place, then replaces the adapter's keys one by one; ArrayAdapter.add
     * notifies the list after each add by default. If onReady runs before onCreateView, adapter is
     * still null and onCreateView builds it from the refilled apps.
     */
    private void reloadApps() {

        apps.clear();
        apps.addAll(ThirdPartyAppsManager.getInstance().getThirdPartyAppsSettings());

        List<String> list = new ArrayList<String>();

        for (int i=0; i<apps.size(); i++)
            list.add(apps.get(i).getAccountKey());

        if (adapter != null) {
            adapter.clear();
            for (String name : list)
                adapter.add(name);
        }
    }

    private void attachAdapter() {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Returns RESULT_OK with an empty intent to the caller before closing.
     */
    private void finishWithResult() {

        if (getMainActivity() != null) {

            Intent intent = new Intent();
            getMainActivity().setResult(Activity.RESULT_OK, intent);
            getMainActivity().finish();
        }
    }

    private void openAppDetail(Profile third) {

        Intent i;

        i = new Intent(getMainActivity(), ThirdPartyAppDetailActivity.class);
        i.putExtra("EXTRA_THIRD_PARTY_APP", third);
        startActivityForResult(i, 100);

    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {

                    // The result may arrive after the activity is gone; nothing can be shown then.
                    if (getMainActivity() == null)
                        return;

                    apps.clear();
                    apps.addAll(ThirdPartyAppsManager.getInstance().getThirdPartyAppsSettings());

                    // With no apps left there is nothing to list, so the screen closes instead of
                    // showing an empty list.
                    if (apps == null || apps.isEmpty()) {

                        finishWithResult();

                    } else {

                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < apps.size(); i++)
                            list.add(apps.get(i).getAccountKey());

                        // A fresh adapter over new key and app lists keeps the two aligned after
                        // the settings change.
                        adapter = new MyAppsAdapter(getMainActivity(), list, apps);
                        attachAdapter();
                    }

                }
                break;

            default:
                break;
        }

    }

    /**
     * Item count and items come from names through ArrayAdapter, while getView binds the Profile
     * at the same position in apps, so both lists must stay the same length and order.
     */
    public class MyAppsAdapter extends ArrayAdapter<String> {

        private final Activity activity;
        private final List<String> names;
        private final List<Profile> apps;

        public MyAppsAdapter(Activity activity, List<String> names, List<Profile> apps) {
            super(activity, R.layout.view_third_party_app_item, names);
            this.activity = activity;
            this.names = names;
            this.apps = apps;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // starts without an earlier image request.
            View item = inflater.inflate(R.layout.view_third_party_app_item, null, true);

            Profile data = apps.get(position);
            bindView(data, item);

            return item;
        }

        public long getItemId(int position) {
            return position;
        }

        protected void bindView(Profile third, View item) {

            final RoundedImageView avatarView = (RoundedImageView) item.findViewById(R.id.avatar_iv);
            Picasso.with(activity).cancelRequest(avatarView);

            Drawable ph = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_app, null);
            AvatarBuilder iconBuilder = new AvatarBuilder(getActivity());
            Drawable iconDrawable = iconBuilder
                    .setShape(AvatarBuilder.AvatarShape.NONE, 0)
                    .setFullName("", third.getFirstName())
                    .setShowInitials(false)
                    .setShowOverlay(true).setOverlay(ph)
                    .setSizeResource(R.dimen.user_avatar_listing).getDrawable();
            if (iconDrawable != null) {
                Bitmap b = MediaUtils.drawableToBitmap(iconDrawable);
                if (b != null) {
                    avatarView.setImageBitmap(b);
                }
            }

            final Target targetAvatarView = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            };

            // Stored in the tag so the Target stays strongly reachable while Picasso, which holds
            // it weakly, loads the icon.
            avatarView.setTag(targetAvatarView);
            // The icon URL is taken from getStatus(), and the row label from getFirstName().
            Picasso.with(activity).load(third.getStatus()).into(targetAvatarView);

            TextView textView = (TextView) item.findViewById(R.id.name_tv);
            textView.setText(third.getFirstName());
        }

    }
}
