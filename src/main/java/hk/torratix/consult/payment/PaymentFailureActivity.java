/*
 * Shows the failed-payment screen and logs the failure when it is created. The retry handler logs
 * again, opens ChoosePackageIntermediateActivity and finishes this screen, so back does not return
 * to it.
 */
package hk.torratix.consult.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;

public class PaymentFailureActivity extends ConsultBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_failure);

        setupToolbar();
        setupNavigationDrawer();
        setHeaderText("Payment");

        sendAnalyticsEvent("PaymentFailure", null, false);
        trackScreenView("PaymentFailure");
    }

    /**
     * Takes a View so it can serve as a click handler. The stored "gid", or null when it is
     * absent, becomes the label of the tracking event.
     */
    public void onTryAgainClick(View view)
    {
        sendAnalyticsEvent("PaymentRetry", null, false);
        // tag the current screen and event
        sendTrackingEvent("PaymentRetry", "PaymentFailure", getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE).getString("gid", null), null);

        startActivity(new Intent(getApplicationContext(), ChoosePackageIntermediateActivity.class));
        finish();
    }
}
