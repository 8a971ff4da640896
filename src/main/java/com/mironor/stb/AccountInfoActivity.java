/*
 * Shows the subscriber's account details and a support contact text on one screen. onCreate sets
 * the layout id, lets ActivityTemplate build the window, binds the views and renders the HTML
 * support string, then starts AccountInfoLoad. That task fetches the account info off the main
 * thread into the shared accountInfo field, and its onPostExecute either fills the four text views
 * or shows a toast.
 */
package com.mironor.stb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class AccountInfoActivity extends ActivityTemplate {

    TextView accountID;
    TextView accountFname;
    TextView accountTariff;
    TextView accountPhone;
    TextView supportFormattedText;
    ProgressBar accountProgress;
    StalkerAPI.RTAccountInfo accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, since ActivityTemplate.onCreate passes res_layout to
        // setContentView.
        res_layout = R.layout.activity_account_info;
        super.onCreate(savedInstanceState);

        accountID = findViewById(R.id.accountID);
        accountFname = findViewById(R.id.accountFname);
        accountTariff = findViewById(R.id.accountTariff);
        accountPhone = findViewById(R.id.accountPhone);
        accountProgress = findViewById(R.id.accontProgress);
        supportFormattedText = findViewById(R.id.supportContactsFormatted);

        Spanned body = Html.fromHtml(getString(R.string.SupportContactsText));
        supportFormattedText.setText(body);

        tvapi = new StalkerAPI();

        new AccountInfoLoad().execute();
    }

    void showError()
    {
        Toast.makeText(mContext, getString(R.string.communicationError), Toast.LENGTH_LONG).show();
    }

    class AccountInfoLoad extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // An exception is only printed, leaving accountInfo null, which onPostExecute then
                // reports as a communication error.
                accountInfo = tvapi.getAccountInfo();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            accountProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            // Runs on the main thread after the load, so the progress bar hides whether or not the
            // load succeeded.
            accountProgress.setVisibility(View.GONE);
            if (accountInfo != null) {
                accountID.setText(String.valueOf(accountInfo.account));
                accountFname.setText(accountInfo.fname);
                accountPhone.setText(accountInfo.phone);
                accountTariff.setText(accountInfo.tariff_plan);
            }
            else
            {
                showError();
            }
        }
    }
}
