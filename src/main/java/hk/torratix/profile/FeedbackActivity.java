/*
 * Lets a signed-in user send free-text feedback. onCreate reads the stored email and sets up the
 * navigation drawer. onFeedbackSubmit hands the email and text to FitnessApiClient, then thanks
 * the user and opens the dashboard.
 */
package hk.torratix.profile;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.network.FitnessApiClient;
import hk.torratix.widgets.NavDrawerHelper;

public class FeedbackActivity extends BaseActivity {
	
	private String userEmail;
    private EditText feedbackInput;
	
    private String[] navDrawerItems;
   	private TypedArray navDrawerIcons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		// Null when no email has been stored, in which case every later submit shows the failure
		// toast.
		userEmail = getStoredString("user_email", null);
   		
   		feedbackInput = (EditText) findViewById(R.id.feedback_val);
   		
	 	// set navigation drawer
        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        
        super.setupDrawer(navDrawerItems, navDrawerIcons);
	    NavDrawerHelper.setup(this);
   		
	}
	
	public void onFeedbackSubmit(View view) {
		
		String feedback = feedbackInput.getText().toString();
		// getText().toString() never yields null, so only a missing email stops the submit, and
		// empty text is still sent.
		if(userEmail != null && feedback != null){
			FitnessApiClient client = new FitnessApiClient();
			client.sendFeedback(this, userEmail, feedback);
		} else {
			Toast.makeText(getApplicationContext(), "Feedback could not be sent.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The toast and the jump to the dashboard happen only once the feedback has been handed over to be sent.
		Toast.makeText(getApplicationContext(), "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
		
		// This activity is not finished, so it stays on the back stack beneath the dashboard.
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
	}
	
}
