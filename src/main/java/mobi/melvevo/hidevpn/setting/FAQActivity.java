package mobi.melvevo.hidevpn.setting;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import mobi.melvevo.hidevpn.R;

/**
 * Hosts FAQsFragment (a framework PreferenceFragment listing the questions) and shows the answer
 * of the question tapped there.
 */
public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.faq_title);
        // On a re-creation the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new FAQsFragment()).commit();
        }
    }

    /**
     * Called by FAQsFragment with the question and its answer.
     */
    public void showDetail(String title, String detail) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(title)
                .setMessage(detail)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
