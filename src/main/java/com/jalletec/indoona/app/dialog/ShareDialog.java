/*
 * Shows a list of apps that can receive a share and, when one is tapped, sends an explicit
 * ACTION_SEND intent to it. newInstance packs the share type, subject, text, stream URI and
 * candidate activities into an arguments Bundle. onCreateDialog unpacks them through loadArguments
 * into the fields. The inner adapter reads those fields to draw one row per ResolveInfo, and
 * onItemClick reads them to build the intent. A tapped row is logged to analytics before the
 * target activity starts and the dialog closes.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BaseAlertDialog implements AdapterView.OnItemClickListener{
    
    String shareType;
    String subject;
    String text;
    Uri streamUri;
    private List<ResolveInfo> resolveInfos;
    
    /**
     * Returns only the arguments Bundle, not a dialog; the keys written here must match those read
     * in loadArguments, or the matching fields stay null.
     */
    public static Bundle newInstance(int unique, String title, String shareType, String subject, String text, Uri streamUri, ArrayList<ResolveInfo> resolveInfos) {
        Bundle arguments = buildArguments(unique, title, null, null, null, null, null, true);
        arguments.putString("EXTRA_INTENT_TYPE", shareType);
        arguments.putString("EXTRA_INTENT_SUBJECT", subject);
        arguments.putString("EXTRA_INTENT_TEXT", text);
        arguments.putParcelable("EXTRA_INTENT_STREAM_URI", streamUri);
        arguments.putParcelableArrayList("EXTRA_RECIPIENT_ACTIVITIES", resolveInfos);
        return arguments;
    }
  
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Builder alertBuilder = createAlertBuilder();
        // Fills the fields before the list first asks the adapter for its count; the adapter keeps
        // no copy and reads resolveInfos on every call.
        loadArguments();
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ResolveInfoAdapter());
        listView.setOnItemClickListener(this);
		listView.setDivider(null);
        alertBuilder.setView(listView);

        return alertBuilder.create();
    }
    
    /**
     * Each field is set only when its key is present, so a missing key leaves that field
     * unchanged, which is null on a fresh instance.
     */
    private void loadArguments() {
        if(getArguments().containsKey("EXTRA_INTENT_TYPE")) {
            shareType = getArguments().getString("EXTRA_INTENT_TYPE");
        }
        if(getArguments().containsKey("EXTRA_INTENT_SUBJECT")) {
            subject = getArguments().getString("EXTRA_INTENT_SUBJECT");
        }
        if(getArguments().containsKey("EXTRA_INTENT_TEXT")) {
            text = getArguments().getString("EXTRA_INTENT_TEXT");
        }
        if(getArguments().containsKey("EXTRA_INTENT_STREAM_URI")) {
            streamUri = getArguments().getParcelable("EXTRA_INTENT_STREAM_URI");
        }
        if(getArguments().containsKey("EXTRA_RECIPIENT_ACTIVITIES")) {
            resolveInfos = getArguments().getParcelableArrayList("EXTRA_RECIPIENT_ACTIVITIES");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row position maps straight to the list index, the same index getItem and getItemId use.
        ResolveInfo info = resolveInfos.get(position);
        // A null entry, or one without activityInfo, is ignored and the dialog stays open.
        if(info != null && info.activityInfo != null) {
            String pack = "Invites_"+info.activityInfo.packageName;
            AnalyticsFacade.getInstance().sendEvent("Contacts", "Send", pack);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Setting package and class makes the intent explicit, so it goes to the chosen
            // activity with no system chooser.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setType(shareType);
            // Extras are added only when non-null, so the receiving app gets no null subject, text
            // or stream entries.
            if(subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if(text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if(streamUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            }
            getActivity().startActivity(intent);
            dismiss();
        }
    }
    
    private class ResolveInfoAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getResolveInfo(position);
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        public ResolveInfo getResolveInfo(int position) {
            ResolveInfo item = resolveInfos.get(position);
            return item;
        }

        @Override
        public long getItemId(int position) {
            long id = position;
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo item = getResolveInfo(position);
            if (convertView == null) {
                // A row is inflated only when no recycled view is given; reused rows keep their
                // views and only get a new label and icon.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_share_dialog_item, parent, false);
            }
            // Label and icon come from the app's applicationInfo, so two activities of one app
            // show the same name and icon.
            findTextView(convertView, R.id.tvDetail).setText(item.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivDetail);
            imageView.setImageDrawable(item.activityInfo.applicationInfo.loadIcon(getActivity().getPackageManager()));
            return convertView;
        }

        protected TextView findTextView(View rowRoot, int id) {
            return (TextView) rowRoot.findViewById(id);
        }
    }
}
