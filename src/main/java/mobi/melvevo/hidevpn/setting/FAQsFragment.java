/*
 * Shows a fixed list of FAQ entries loaded from an XML preference resource and, when an entry is
 * tapped, looks up its answer string and hands the entry's title and answer to the hosting
 * activity for display. onCreate registers this fragment as the click listener of each FAQ
 * preference, and onPreferenceClick maps the tapped preference's key to its answer resource. Each
 * key string has to match in three places: the XML resource, the findPreference calls and the
 * switch cases.
 */
package mobi.melvevo.hidevpn.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import mobi.melvevo.hidevpn.R;

/**
 * One listener instance serves every FAQ preference, so a single switch decides the answer for
 * whichever entry was tapped.
 */
public class FAQsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    public FAQsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource has to be inflated before the findPreference lookups below, or they find
        // nothing.
        addPreferencesFromResource(R.xml.app_faqs);
        // findPreference returns null for a key absent from the XML, so a key renamed on one side
        // only throws NullPointerException when the fragment is created.
        findPreference("faq_what_is_vpn").setOnPreferenceClickListener(this);
        findPreference("faq_how_does_it_work").setOnPreferenceClickListener(this);
        findPreference("faq_how_do_i_use_vpn_pro").setOnPreferenceClickListener(this);
        findPreference("faq_does_vpn_pro_protect_my_persional_information").setOnPreferenceClickListener(this);
        findPreference("faq_where_can_i_browse_from").setOnPreferenceClickListener(this);
        findPreference("faq_why_is_my_city_not_in_the_list_of_location").setOnPreferenceClickListener(this);
        findPreference("faq_the_app_shows_me_in_the_wrong_location").setOnPreferenceClickListener(this);
        findPreference("faq_do_i_need_an_internet_connection_to_use_VPN_Pro").setOnPreferenceClickListener(this);
        findPreference("faq_will_bandwidth_i_use_when").setOnPreferenceClickListener(this);
        findPreference("faq_how_much_data_is_included_in_the_free").setOnPreferenceClickListener(this);
        findPreference("faq_i_used_the_500").setOnPreferenceClickListener(this);
        findPreference("faq_why_do_the_VPN_Pro_app_need_permission_to_access").setOnPreferenceClickListener(this);
        findPreference("faq_why_does_VPN_Pro_need_permission_to_access_my_location").setOnPreferenceClickListener(this);
        findPreference("faq_how_do_i_become_a_premium_user").setOnPreferenceClickListener(this);
        findPreference("faq_can_i_use_the_same_account_on_other_devices").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // The title shown in the detail view is the preference's own title from the XML, not a
        // separate string resource.
        String title = preference.getTitle().toString();
        // Stays null if the key matches no case, and that null is then passed on as the answer.
        String detail = null;
        // A switch on a String compares the key with equals and would throw NullPointerException
        // on a null key; every preference registered above has a non-null key.
        switch (preference.getKey()) {
            case "faq_what_is_vpn":
                detail = getString(R.string.faq_what_is_vpn_detail);
                break;
            case "faq_how_does_it_work":
                detail = getString(R.string.faq_how_does_it_work_detail);
                break;
            case "faq_how_do_i_use_vpn_pro":
                detail = getString(R.string.faq_how_do_i_use_vpn_pro_detail);
                break;
            case "faq_does_vpn_pro_protect_my_persional_information":
                detail = getString(R.string.faq_does_vpn_pro_protect_my_persional_information_detail);
                break;
            case "faq_where_can_i_browse_from":
                detail = getString(R.string.faq_where_can_i_browse_from_detail);
                break;
            case "faq_why_is_my_city_not_in_the_list_of_location":
                detail = getString(R.string.faq_why_is_my_city_not_in_the_list_of_location_detail);
                break;
            case "faq_the_app_shows_me_in_the_wrong_location":
                detail = getString(R.string.faq_the_app_shows_me_in_the_wrong_location_detail);
                break;
            case "faq_do_i_need_an_internet_connection_to_use_VPN_Pro":
                detail = getString(R.string.faq_do_i_need_an_internet_connection_to_use_VPN_Pro_detail);
                break;
            case "faq_will_bandwidth_i_use_when":
                detail = getString(R.string.faq_will_bandwidth_i_use_when_detail);
                break;
            case "faq_how_much_data_is_included_in_the_free":
                detail = getString(R.string.faq_how_much_data_is_included_in_the_free_detail);
                break;
            case "faq_i_used_the_500":
                detail = getString(R.string.faq_i_used_the_500_detail);
                break;
            case "faq_why_do_the_VPN_Pro_app_need_permission_to_access":
                detail = getString(R.string.faq_why_do_the_VPN_Pro_app_need_permission_to_access_detail);
                break;
            case "faq_why_does_VPN_Pro_need_permission_to_access_my_location":
                detail = getString(R.string.faq_why_does_VPN_Pro_need_permission_to_access_my_location_detail);
                break;
            case "faq_how_do_i_become_a_premium_user":
                detail = getString(R.string.faq_how_do_i_become_a_premium_user_detail);
                break;
            case "faq_can_i_use_the_same_account_on_other_devices":
                detail = getString(R.string.faq_can_i_use_the_same_account_on_other_devices_detail);
                break;
        }
        ((FAQActivity)getActivity()).showDetail(title, detail);

        // Returning false reports the click as not consumed, so the preference's default click
        // handling may still run.
        return false;
    }
}
