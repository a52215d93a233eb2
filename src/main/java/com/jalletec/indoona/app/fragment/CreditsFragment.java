/*
 * Builds the credits screen: an info block with the app version and a list of third-party library
 * attributions, each shown in a TextView whose links can be tapped. Both texts are built on first
 * use and cached in fields, so a recreated view reuses them. buildLicenseText composes each
 * attribution through buildLicenseEntry and joins them under a header. Both texts reach
 * LinkUtils.linkify as plain strings.
 */
package com.jalletec.indoona.app.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.util.LinkUtils;

public class CreditsFragment extends BaseFragment {

    /**
     * Cached results of buildLicenseText and buildInfoText; null until first built, then kept for
     * the life of the fragment instance.
     */
    private SpannableString licenseText;
    private SpannableString infoText;

    @Override
    public void onReady() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_credits, container, false);

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView textInfo = (TextView) root.findViewById(R.id.textInfo);
        // LinkMovementMethod makes taps on link spans open them; without it the linkified text
        // would show links that do nothing when tapped.
        textInfo.setMovementMethod(LinkMovementMethod.getInstance());
        textInfo.setText(buildInfoText());

        TextView textLicense = (TextView) root.findViewById(R.id.textLicense);
        textLicense.setMovementMethod(LinkMovementMethod.getInstance());
        textLicense.setText(buildLicenseText());

        return root;
    }

    private SpannableString buildInfoText() {
        // Built only once; later calls return the cached SpannableString.
        if (infoText == null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // String.format with no arguments still processes format specifiers, so a "%%" in the
            // resource becomes "%"; Html.fromHtml then turns the resource's markup into styled
            // text.
            builder.append(Html.fromHtml(String.format(getString(R.string.credits_info))));
            builder.append("\n");
            builder.append("\n");
            // The version name fills the placeholder in credits_info_version, placed two line
            // breaks below the info text.
            builder.append(getString(R.string.credits_info_version, Indoona.getAppVersionName()));
            // builder.toString() drops the spans Html.fromHtml produced, so only plain text
            // reaches linkify, which builds the final spans.
            infoText = LinkUtils.linkify(getActivity(), builder.toString());
        }
        return infoText;
    }

    /**
     * Same caching as buildInfoText: the full attribution text is assembled on the first call
     * only.
     */
    private SpannableString buildLicenseText() {
        if (licenseText == null) {
            String header = getString(R.string.credits_header);

            // Each entry passes the project name, its page, its author, a license year that may be
            // empty and the license kind; the year and author later fill the license body.
            String apache = buildLicenseEntry(
                    "Apache Commons", // project name
                    "http://commons.apache.org/proper/commons-io/", // project url
                    "The Apache Software Foundation", // author
                    "", // license year
                    License.APACHE_v2, "");

            String httpclient = buildLicenseEntry(
                    "HttpClient, HttpMime", // project name
                    "http://hc.apache.org/httpcomponents-client-ga/", // project url
                    "The Apache Software Foundation", // author
                    "", // license year
                    License.APACHE_v2, "");

            String ezvcard = buildLicenseEntry(
                    "Ez Vcard", // project name
                    "https://code.google.com/p/ez-vcard/", // project url
                    "Alex Morgan", // author
                    "", // license year
                    License.NEW_BSD, "");

            String okhttp = buildLicenseEntry(
                    "OkHttp Client", // project name
                    "http://square.github.io/okhttp/", // project url
                    "Square, Inc.", // author
                    "", // license year
                    License.APACHE_v2, "");

            String picasso = buildLicenseEntry(
                    "Picasso", // project name
                    "http://square.github.io/picasso/", // project url
                    "Square, Inc.", // author
                    "", // license year
                    License.APACHE_v2, "");

            String libPhone = buildLicenseEntry(
                    "Lib Phone Number", // project name
                    "https://code.google.com/p/libphonenumber/", // project url
                    "Google", // author
                    "", // license year
                    License.APACHE_v2, "");

            String playServices = buildLicenseEntry(
                    "Google Play Services", // project name
                    "http://developer.android.com/google/play-services/index.html", // project url
                    "Google", // author
                    "", // license year
                    License.APACHE_v2, "");

            String supportLibrary = buildLicenseEntry(
                    "Google Support Library", // project name
                    "http://developer.android.com/tools/support-library/index.html", // project url
                    "The Android Open Source Project", // author
                    "", // license year
                    License.APACHE_v2, "");

            String preferenceFragment = buildLicenseEntry(
                    "Brookvale Preference Fragment", // project name
                    "https://repo.example/android-support-v4-preferencefragment", // project url
                    "Brookvale", // author
                    "", // license year
                    License.APACHE_v2, "");

            String smack = buildLicenseEntry(
                    "Smack API", // project name
                    "http://www.igniterealtime.org/projects/smack/", // project url
                    "Ignite Realtime", // author name
                    "", // license year
                    License.APACHE_v2, "");

            String emojicon = buildLicenseEntry(
                    "Emojicon", // project name
                    "http://emojicon.example/", // project url
                    "Sam Rivera", // author
                    "2014", // license year
                    License.APACHE_v2, "");

            String listViewAnimations = buildLicenseEntry(
                    "ListViewAnimations", // project name
                    "https://repo.example/ListViewAnimations", // project url
                    "Chris Taylor", // author
                    "2014", // license year
                    License.APACHE_v2, "");

            String nineOldAndroids = buildLicenseEntry(
                    "NineOldAndroids", // project name
                    "https://repo.example/NineOldAndroids", // project url
                    "Jordan Lee", // author
                    "2012", // license year
                    License.APACHE_v2, "");

            String stickyHeaders = buildLicenseEntry(
                    "StickyListHeaders", // project name
                    "https://repo.example/StickyListHeaders", // project url
                    "Robin Park", // author
                    "2015", // license year
                    License.APACHE_v2, "");

            String stickScrollViewItems = buildLicenseEntry(
                    "StickyScrollViewItems", // project name
                    "https://repo.example/StickyScrollViewItems", // project url
                    "Robin Park", // author
                    "", // license year
                    License.APACHE_v2, "");

            String samsungBadger = buildLicenseEntry(
                    "SamsungBadger", // project name
                    "https://repo.example/SamsungBadger", // project url
                    "Casey Brooks", // author
                    "", // license year
                    License.APACHE_v2, "");

            // The header comes first, then each entry in the order listed, each followed by a
            // blank line; the whole string goes to linkify as one piece.
            licenseText = LinkUtils.linkify(getActivity(), header + "\n\n" + // license header
                    apache + "\n\n" + // Apache Commons
                    httpclient + "\n\n" + // HttpClient, HttpMime
                    ezvcard + "\n\n" + // Ez Vcard
                    okhttp + "\n\n" + // OkHttp Client
                    picasso + "\n\n" + // Picasso (Square, Inc.)
                    libPhone + "\n\n" + // Lib Phone Number
                    playServices + "\n\n" + // Google Play Services
                    supportLibrary + "\n\n" + // Google Support Library
                    preferenceFragment + "\n\n" + // Brookvale Preference Fragment
                    smack + "\n\n" + // Smack API
                    emojicon + "\n\n" + // Emojicon
                    listViewAnimations + "\n\n" + // ListViewAnimations
                    nineOldAndroids + "\n\n" + // NineOldAndroids
                    stickyHeaders + "\n\n" + // StickyListHeaders
                    stickScrollViewItems + "\n\n" + // StickyScrollViewItems
                    samsungBadger + "\n\n" // SamsungBadger
            );
        }
        return licenseText;
    }

    /**
     * Produces one plain-text entry: the name, then "- " lines for page and author when they are
     * non-empty, then a "- " license title line. NEW_BSD and APACHE_v2 add a blank line and the
     * license body; CC3_ATTRIBUTION adds a URL line instead, and CUSTOM adds nothing after the
     * author. Example: an APACHE_v2 entry with name "X", page "p", author "A" and empty year gives
     * "X\n- p\n- A\n- " + title + "\n\n" + the body formatted with "" and "A".
     */
    private String buildLicenseEntry(String projectName, String projectUrl, String author, String year, License license, String homepage) {
        StringBuilder builder = new StringBuilder();
        builder.append(projectName + "\n"); // project name
        // TextUtils.isEmpty treats null and "" alike, so a missing page or author just drops its
        // line.
        if (!TextUtils.isEmpty(projectUrl)) {
            builder.append("- " + projectUrl + "\n"); // project url
        }
        if (!TextUtils.isEmpty(author)) {
            builder.append("- " + author + "\n"); // author
        }
        switch (license) {
            case NEW_BSD:
                builder.append("- " + getString(R.string.license_new_bsd_title));
                builder.append("\n\n");
                // The BSD body gets the year followed by the author twice as format arguments.
                builder.append(getString(R.string.license_new_bsd_body, year, author, author));
                break;
            case APACHE_v2:
                builder.append("- " + getString(R.string.license_apache2_title));
                builder.append("\n\n");
                // The Apache body gets only the year and the author; an empty year is substituted
                // as an empty string.
                builder.append(getString(R.string.license_apache2_body, year, author));
                break;
            case CC3_ATTRIBUTION:
                builder.append("- " + getString(R.string.license_cc3_attribution_title));
                builder.append("\n");
                // CC3 entries end with the license URL line, with no blank line and no body.
                builder.append("- " + getString(R.string.license_cc3_attribution_url));
                break;
            case CUSTOM:
                // CUSTOM leaves the entry ending after the author line, with no license line.
                break;
        }
        return builder.toString();
    }

    /**
     * License kinds buildLicenseEntry formats; every entry built above uses APACHE_v2 or NEW_BSD.
     */
    private enum License {
        APACHE_v2,
        NEW_BSD,
        CC3_ATTRIBUTION,
        CUSTOM,
    }
}
