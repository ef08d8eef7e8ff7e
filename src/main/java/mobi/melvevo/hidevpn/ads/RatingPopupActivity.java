package mobi.melvevo.hidevpn.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;

/**
 * The popup ConnectVPN opens after the third connection of a free user: it says which country
 * (extra "country") the VPN connected to and asks for a rating. "Rate" opens the store page and
 * stops the popup from showing again; "later" only closes it.
 */
public class RatingPopupActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_popup);
        TextView message = findViewById(R.id.rating_popup_message);
        message.setText(getString(R.string.rating_popup_message, getIntent().getStringExtra("country")));
        findViewById(R.id.rating_popup_rate).setOnClickListener(this);
        findViewById(R.id.rating_popup_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rating_popup_rate:
                AppTracker.trackerButton(this, "RatePopupRate");
                // A device with no app store has nothing that opens the link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    AppTracker.error(this, e);
                }
                VPNApplication.getInstance().getUserManager().disableRatePopup();
                finish();
                break;
            case R.id.rating_popup_later:
                AppTracker.trackerButton(this, "RatePopupLater");
                finish();
                break;
        }
    }
}
