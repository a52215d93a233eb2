/*
 * Shows the account's avatar, msisdn, name and surname as a settings preference with a custom
 * header layout. updateHeader stores the data and calls notifyChanged, which makes the list rebind
 * the preference. onBindView then finds the views again, fills them and attaches the click
 * listeners set earlier. The listener setters only store the listener, so a change takes effect at
 * the next bind.
 */
package com.jalletec.indoona.core.model;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;

/**
 * Custom preference header for account data.
 */
public class IndoonaAccountHeaderPreference extends Preference {

    // msisdn, avatar, name, surname and user id
    private String name = "";
    /**
     * Fields start as empty strings, so a header bound before updateHeader shows blank values.
     */
    private String surname = "";
    private String msisdn = "";
    private String avatarUrl = "";
    private String userId = "";

    // views
    private LinearLayout nameLayout, surnameLayout;
    /**
     * View references are replaced on each bind and stay null until the first onBindView.
     */
    private ImageView avatarView;
    private TextView nameTextValue, surnameTextValue, msisdnTextValue;
    private RelativeLayout avatarLayout;

    // listeners
    private View.OnClickListener avatarClickListener, nameClickListener, surnameClickListener;

    /**
     * Both constructors set the header layout, whose view ids onBindView looks up.
     */
    public IndoonaAccountHeaderPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.fragment_settings_account_header);
    }

    public IndoonaAccountHeaderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.fragment_settings_account_header);
    }

    public void setOnAvatarClickListener(View.OnClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public void setOnNameClickListener(View.OnClickListener nameClickListener) {
        this.nameClickListener = nameClickListener;
    }

    public void setOnSurnameClickListener(View.OnClickListener surnameTextClickListener) {
        this.surnameClickListener = surnameTextClickListener;
    }

    /**
     * Binds the account data and the click listeners to the header views.
     */
    @Override
    protected void onBindView(View view) {
        // Every id below must exist in the header layout; otherwise the lookup gives null and the
        // next call on it throws NullPointerException.
        super.onBindView(view);
        avatarView = (ImageView) view.findViewById(R.id.avatar_iv);
        // The avatar is loaded as soon as its view is found, from the current URL, user id and
        // name fields.
        refreshAvatar();

        msisdnTextValue = (TextView) view.findViewById(R.id.msisdn_value_tv);
        msisdnTextValue.setText(msisdn);

        nameTextValue = (TextView) view.findViewById(R.id.name_value_tv);
        nameTextValue.setText(name);
        surnameTextValue = (TextView) view.findViewById(R.id.surname_value_tv);
        surnameTextValue.setText(surname);

        avatarLayout = (RelativeLayout) view.findViewById(R.id.avatar_view_layout);
        avatarLayout.setOnClickListener(avatarClickListener);

        nameLayout = (LinearLayout) view.findViewById(R.id.name_ll);
        nameLayout.setOnClickListener(nameClickListener);

        surnameLayout = (LinearLayout) view.findViewById(R.id.surname_ll);
        surnameLayout.setOnClickListener(surnameClickListener);

        LinearLayout msisdnLayout = (LinearLayout) view.findViewById(R.id.msisdn_ll);
        // setOnClickListener also marks the row clickable.
        msisdnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Intentionally empty: tapping the msisdn row does nothing.
            }
        });
    }

    public void updateHeader(String name, String surname, String msisdn, String avatarUrl, String userId){
        this.name = name;
        this.surname = surname;
        this.msisdn = msisdn;
        this.avatarUrl = avatarUrl;
        this.userId = userId;
        // notifyChanged asks the hosting list to rebind, which runs onBindView with the new
        // values.
        notifyChanged();
    }

    /**
     * With an avatar URL the image is loaded at the big size; otherwise AvatarBuilder gets only
     * the user id and names at that size. avatarView is set by onBindView.
     */
    public void refreshAvatar(){
        AvatarBuilder avatarBuilder = new AvatarBuilder(Indoona.getAppContext());
        if (!TextUtils.isEmpty(avatarUrl))
            avatarBuilder.setName(userId, name, surname).setImageUrl(avatarUrl).setSizeResource(R.dimen.user_avatar_big).loadInto(avatarView);
        else
            avatarBuilder.setName(userId, name, surname).setSizeResource(R.dimen.user_avatar_big).loadInto(avatarView);
    }

    public void setAvatarUrl(String avatarUrl){
        this.avatarUrl = avatarUrl;
        // Loads the image at once if a view is bound. notifyChanged then triggers a rebind, which
        // loads it again through refreshAvatar.
        if(avatarView != null)
            ViewUtils.loadImage(Indoona.getAppContext(), this.avatarUrl, avatarView);

        notifyChanged();
    }
}
