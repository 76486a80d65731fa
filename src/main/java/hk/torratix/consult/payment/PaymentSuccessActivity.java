/*
 * Shows the successful-payment screen and logs it on creation. onDoneClick logs the completion,
 * opens MainFragmentActivity and finishes this screen, so back does not return to the result.
 */
package hk.torratix.consult.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.dashboard.MainFragmentActivity;

public class PaymentSuccessActivity extends ConsultBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        setupToolbar();
        setupNavigationDrawer();
        setHeaderText("Payment");

        sendAnalyticsEvent("PaymentSuccess", null, false);
        trackScreenView("PaymentSuccess");
    }

    /**
     * Takes a View so it can serve as a click handler; the stored "gid", or null when it is
     * absent, labels the event under the PaymentSuccess category.
     */
    public void onDoneClick(View view)
    {
        sendAnalyticsEvent("PaymentSuccessDone", null, false);
        // tag the current screen and event
        sendTrackingEvent("PaymentSuccessDone", "PaymentSuccess", getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE).getString("gid", null), null);

        startActivity(new Intent(getApplicationContext(), MainFragmentActivity.class));
        finish();
    }
}
