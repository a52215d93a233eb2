/*
 * Shows a titled list of payment services with no buttons and no result receiver. Tapping a row
 * passes the stored operation, service code, chosen ContactGroup, host activity and ChatTarget to
 * PaymentManager.requestSendMoney, then dismisses the dialog. All of these values come from the
 * arguments and are reloaded into fields each time the dialog is created.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;

import java.util.ArrayList;
import java.util.List;

public class PaymentServiceDialog extends BaseAlertDialog implements AdapterView.OnItemClickListener {

    /**
     * Set only when the attached activity is a BaseActivity; otherwise it stays null and null is
     * passed to requestSendMoney.
     */
    BaseActivity host;
    String operation;
    String serviceCode;
    ChatTarget info;
    List<ContactGroup> services;

    public static Bundle createArguments(String title, String operation, String service,
                                         ArrayList<ContactGroup> services,
                                         ChatTarget info) {
        // No message, no buttons and no receiver are passed, so createAlertBuilder adds only the
        // title, and the dialog is always cancelable.
        Bundle args = buildArguments(0, title, null, null, null, null,
                null, true);
        args.putString("EXTRA_PAYMENT_OPERATION", operation);
        args.putString("EXTRA_PAYMENT_SERVICE", service);
        args.putSerializable("EXTRA_PAYMENT_TARGET", info);
        args.putSerializable("EXTRA_PAYMENT_SERVICES", services);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity) {
            host = ((BaseActivity) activity);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // These fields must be filled before the adapter is attached, because the adapter and
        // onItemClick read services directly.
        operation = args.getString("EXTRA_PAYMENT_OPERATION");
        serviceCode = args.getString("EXTRA_PAYMENT_SERVICE");
        info = (ChatTarget) args.getSerializable("EXTRA_PAYMENT_TARGET");
        services = (List<ContactGroup>) args.getSerializable("EXTRA_PAYMENT_SERVICES");
        Builder builder = createAlertBuilder();
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new PaymentServiceAdapter());
        listView.setOnItemClickListener(this);
        builder.setView(listView);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes services directly, since the adapter shows services in list
        // order.
        ContactGroup contactGroup = services.get(position);
        PaymentManager.getInstance().requestSendMoney(operation, serviceCode, contactGroup, host, info);
        dismiss();
    }


    /**
     * Reads the enclosing dialog's services field, so it is valid only after onCreateDialog has
     * loaded that field.
     */
    private class PaymentServiceAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getService(position);
        }

        @Override
        public int getCount() {
            return services.size();
        }

        public ContactGroup getService(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactGroup service = getService(position);
            // A recycled row is reused, and only its name text is replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_payment_service_dialog, parent, false);

            }
            ((TextView) convertView.findViewById(R.id.tvPaymentServiceName)).setText(service.getDescription());
            return convertView;
        }


    }
}
