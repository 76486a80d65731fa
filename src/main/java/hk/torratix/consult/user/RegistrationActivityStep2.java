/*
 * Second registration step, which collects four diet answers, each picked from a list passed in by
 * the previous screen. Each answer is shown in a keyboard-less text field. Tapping the field gives
 * its spinner a fresh adapter and opens the drop-down. A pick writes the option text back to the
 * field and remembers its position. Earlier answers are restored from the "CnsltRegPrefs" store,
 * and Next saves all four back only when none is blank, then opens step 3 with the day and time
 * maps passed through unchanged.
 */
package hk.torratix.consult.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.analytics.logging.AnalyticsLogger;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;

import java.util.ArrayList;
import java.util.List;

//Diet info registration page
public class RegistrationActivityStep2 extends ConsultBaseActivity implements View.OnClickListener , 
android.widget.AdapterView.OnItemSelectedListener 
{
	
	private SharedPreferences regPrefs;
	/**
	 * Each field shows the chosen option's text; that text, not the index, is what gets validated
	 * and saved.
	 */
	private EditText weightPrefInput,dietPrefInput, cuisinePrefInput , mealReplaceInput ;
    private List<String> weightOptions = new ArrayList <String>();
    private List<String> dietOptions = new ArrayList <String>();
    private List<String> cuisineOptions  = new ArrayList <String>();
    private List<String> mealReplaceOptions = new ArrayList <String>(); 
    private Spinner weightSpinner,dietSpinner, cuisineSpinner, mealReplaceSpinner ;
    /**
     * Received from the previous screen and only passed on to step 3.
     */
    String dayMap, timeMap;
    /**
     * Positions in the option lists, -1 when there is no match; kept so that reopening a list
     * preselects the last choice.
     */
    private int weightIndex = -1, dietIndex = -1, cuisineIndex = -1, mealReplaceIndex = -1 ;
    private SharedPreferences consultPrefs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.registration_activity_step2);
		regPrefs = getSharedPreferences("CnsltRegPrefs", MODE_PRIVATE);
		consultPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
		
		setupToolbarWithBack();
		setHeaderText("DIET INFORMATION");

        weightSpinner = (Spinner) findViewById(R.id.spinner1);
		weightPrefInput = (EditText) findViewById(R.id.spinnerTxt1);
		// TYPE_NULL keeps the soft keyboard from opening, so the field changes only through its
		// spinner.
		weightPrefInput.setInputType( InputType.TYPE_NULL );
		weightPrefInput.setOnClickListener(this);

		dietSpinner = (Spinner) findViewById(R.id.spinner2);
		dietPrefInput = (EditText) findViewById(R.id.spinnerTxt2);
		dietPrefInput.setInputType( InputType.TYPE_NULL );
		dietPrefInput.setOnClickListener(this);

		cuisineSpinner = (Spinner) findViewById(R.id.spinner3);
		cuisinePrefInput = (EditText) findViewById(R.id.spinnerTxt3);
		cuisinePrefInput.setInputType( InputType.TYPE_NULL );
		cuisinePrefInput.setOnClickListener(this);
		
		mealReplaceSpinner = (Spinner) findViewById(R.id.spinner4);
		mealReplaceInput = (EditText) findViewById(R.id.spinnerTxt4);
		mealReplaceInput.setInputType( InputType.TYPE_NULL );
		mealReplaceInput.setOnClickListener(this);
		
		
		// These replace the empty lists created at declaration; restoreSavedSelections calls
		// indexOf on them, so each extra must be present in the intent.
		weightOptions = getIntent().getStringArrayListExtra("weightArray");
		dietOptions = getIntent().getStringArrayListExtra("dietPref");
		cuisineOptions = getIntent().getStringArrayListExtra("cuisinePref");
		mealReplaceOptions = getIntent().getStringArrayListExtra("mealRpPref");
		dayMap = getIntent().getStringExtra("dayMap");
		timeMap = getIntent().getStringExtra("timeMap");

		// The text is restored with its row, so a picker closed without a pick keeps it. An index
		// stays -1 when its text is not an option.
		restoreSavedSelections();
		
		sendAnalyticsEvent( "RegStep2", null , true);
		trackScreenView("RegStep2");
	}


	// fills the inputs with previously saved selections
	private void restoreSavedSelections()
	{
		weightPrefInput.setText(regPrefs.getString("wPref" , "")) ;
		dietPrefInput.setText(regPrefs.getString("dPref", "")) ;
		cuisinePrefInput.setText(regPrefs.getString("cType", "")) ;
		mealReplaceInput.setText(regPrefs.getString("op", "")) ;
		// indexOf gives -1 when the saved text (or "" when nothing is saved) is not among the
		// options, for example when the list no longer contains a saved answer.
		weightIndex = weightOptions.indexOf(regPrefs.getString("wPref", ""));
		dietIndex = dietOptions.indexOf(regPrefs.getString("dPref", ""));
		cuisineIndex = cuisineOptions.indexOf(regPrefs.getString("cType", ""));
		mealReplaceIndex = mealReplaceOptions.indexOf(regPrefs.getString("op", ""));
	}
	
	@Override
	public void onClick(View view) 
	{
		//when Edittext is click it perform spinner click
		
		if ( view == weightPrefInput) {
    		  // The adapter is rebuilt on every click. The stored index reselects the last pick or
    		  // the restored text, and -1 means nothing picked yet.
    		  ArrayAdapter<String> weightAdapter = new ArrayAdapter<String>
              (this, android.R.layout.simple_spinner_item, weightOptions);
              weightSpinner.setAdapter(weightAdapter);
              // performClick opens the drop-down right after the adapter is attached; the
              // selection listener is attached last, after the preselection is set.
              weightSpinner.performClick();
              weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              weightSpinner.setSelection(weightIndex, false);
              weightSpinner.setOnItemSelectedListener(this);
          
		}
		
		
    	else if ( view == dietPrefInput) {
    		  ArrayAdapter<String> dietAdapter = new ArrayAdapter<String>
              (this, android.R.layout.simple_spinner_item, dietOptions);
              dietSpinner.setAdapter(dietAdapter);
              dietSpinner.performClick();
              dietAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              dietSpinner.setSelection(dietIndex, false);
              dietSpinner.setOnItemSelectedListener(this);
          
           }
		
		else if ( view == cuisinePrefInput ) {
			ArrayAdapter<String> cuisineAdapter = new ArrayAdapter<String>
            (this, android.R.layout.simple_spinner_item, cuisineOptions);
			cuisineSpinner.setAdapter(cuisineAdapter);
			cuisineSpinner.performClick();
			cuisineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cuisineSpinner.setSelection(cuisineIndex, false);
			cuisineSpinner.setOnItemSelectedListener(this);
	   }
		
		else if ( view == mealReplaceInput) {
			ArrayAdapter<String> mealRepAdapter = new ArrayAdapter<String>
            (this, android.R.layout.simple_spinner_item, mealReplaceOptions);
			mealReplaceSpinner.setAdapter(mealRepAdapter);
			mealReplaceSpinner.performClick();
			mealRepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mealReplaceSpinner.setSelection(mealReplaceIndex, false);
			mealReplaceSpinner.setOnItemSelectedListener(this);
	   }
	}


	//set callback when the spinner selected
	@Override
	public void onItemSelected(  AdapterView < ? > parent, View view,
            int pos, long id ) {
		
		// The parent view tells which of the four spinners fired; the text is copied from the
		// selected item so that validation and saving read the same value.
		if ( parent == weightSpinner ) {
		weightIndex =  pos;
		weightPrefInput.setText( weightSpinner.getSelectedItem().toString()) ;
		}
	    else if ( parent == dietSpinner ) {
	    dietIndex = pos;
	    dietPrefInput.setText( dietSpinner.getSelectedItem().toString()) ;
	    }
	    else if ( parent == cuisineSpinner ) {
		cuisineIndex = pos;
		cuisinePrefInput.setText( cuisineSpinner.getSelectedItem().toString()) ;
		}
	    else if ( parent == mealReplaceSpinner ) {
		mealReplaceIndex = pos;
		mealReplaceInput.setText( mealReplaceSpinner.getSelectedItem().toString()) ;
		}
	}
	
	@Override
    public void onNothingSelected (AdapterView<?> parent ) {
		// Only shows a toast; the field and its index keep their previous values.
		Toast.makeText( this, "Nothing Selected", Toast.LENGTH_SHORT).show();
	}
	
	//click handler for when next button pressed
	public void onClickNext(View view) {
		// When any field is blank, nothing is saved and no screen opens; the errors stay on the
		// blank fields.
		if(validateAndSave())
		{
			AnalyticsLogger.endEvent( "RegStep2");
			Intent intent = new Intent(this, RegistrationActivityStep3.class);
			// The maps are forwarded unchanged; this screen never reads them.
			intent.putExtra("dayMap", dayMap);
			intent.putExtra("timeMap", timeMap);
			startActivity(intent);

		}
	}
	
	
	// validates the selections and saves them when all are filled
	private boolean validateAndSave() {
		// All four fields are checked even after one fails, so every blank field shows its error
		// at once.
		boolean valid = true ;
		SharedPreferences.Editor edit = regPrefs.edit();
		// trim makes whitespace-only text count as blank, but the untrimmed text is what gets
		// saved.
		if ( weightPrefInput.getText().toString().trim().isEmpty() ) {
			weightPrefInput.setError("Please select at least one weight loss preference");
			valid = false;
		}
		else {
			weightPrefInput.setError(null);
			edit.putString("wPref", weightPrefInput.getText().toString()) ;
		}
	
		if ( dietPrefInput.getText().toString().trim().isEmpty() ) {
			dietPrefInput.setError("Please select at least one diet preference");
			valid = false;
		}
		else {
			dietPrefInput.setError(null);
			edit.putString("dPref", dietPrefInput.getText().toString());
		}
		
		if ( cuisinePrefInput.getText().toString().trim().isEmpty() ) {
			cuisinePrefInput.setError("Please select at least one cuisine type");
			valid = false;
		}
		else {
			cuisinePrefInput.setError(null);
			edit.putString("cType", cuisinePrefInput.getText().toString());
		}
		
		if ( mealReplaceInput.getText().toString().trim().isEmpty() ) {
			mealReplaceInput.setError("Please select at least one opinion on meal replacement");
			valid = false;
		}
		else {
			mealReplaceInput.setError(null);
			edit.putString("op", mealReplaceInput.getText().toString());
		}

		// The editor holds the staged values, and apply writes them in the background only when
		// all four passed, so a partly filled form never overwrites earlier answers.
		if(valid)
		{
			edit.apply();
		}
		return valid;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_registration_activity_step2,
				menu);
		return true;
	}

	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the inflated menu shown each time it is prepared.
		return true;
	}
}
