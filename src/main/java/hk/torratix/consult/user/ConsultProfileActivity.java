/*
 * Shows the signed-in user's profile and lets them change their picture and phone number. onCreate
 * checks the session values in "MyConsultPrefs", queues the profile request, and fills the header
 * from the cached "uFNm", "uPh" and "uImg" values plus service-specific drawables. The profile
 * response later adds the key/value rows, sends users with an unfilled profile to
 * RegistrationActivityStep1, and caches a new name, image or phone. The picture flow runs from
 * onClickUpdatePic through onActivityResult and decodeSampledBitmap to uploadProfilePicture, and
 * the phone flow runs from a validating dialog to updatePhoneNumber. All three requests share the
 * 30-second retry policy, base-activity headers and progress dialog, and onStop hides that dialog.
 */
package hk.torratix.consult.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.chat.CircularImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultProfileActivity extends ConsultBaseActivity {

  /**
   * 0 from preferences stands for no logged-in user.
   */
  private Long userId;
  private SharedPreferences prefs;
  private TextView nameView, phoneView;
  private String authToken;
  private String sessionName, sessionId;
  /**
   * Loaded from the cache in showCachedHeader; a non-null value stops loadProfile from replacing
   * the shown image or phone with the server's value.
   */
  private String profileImageUrl, phoneNumber;
  private CircularImageView avatarView;
  private RelativeLayout headerRoot;
  /**
   * The "profile" object from the last profile response, rendered row by row by showProfileFields.
   */
  private JSONObject profileData;
  private LinearLayout profileValuesLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.consult_activity_profile);

    //get shared prefs
    prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
    authToken = prefs.getString("token", null);
    sessionName = prefs.getString("sessNm", null);
    sessionId = prefs.getString("sessId", null);
    userId = prefs.getLong("uid", 0L);

    //check if sess is empty or not
    if (userId == 0L || authToken == null || sessionId == null || sessionName == null) {
      //send to login page if empty
      Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
      startActivity(new Intent(this, ConsultLoginActivity.class));
      finish();
      // The return skips view binding and the profile request, both of which need a session.
      return;
    }

    avatarView = (CircularImageView) findViewById(R.id.user_img);
    nameView = (TextView) findViewById(R.id.user_name);
    phoneView = (TextView) findViewById(R.id.user_phone);
    headerRoot = (RelativeLayout) findViewById(R.id.header_root);

    //get profile data from the server
    loadProfile();

    setupNavigationDrawer();
    setupToolbarTitle("My Profile");
    // Runs after loadProfile has queued its request but before any response, so the cached values
    // appear first and the response may overwrite them.
    showCachedHeader();

    sendAnalyticsEvent("ConsultProfile", null, false);
    trackScreenView("ConsultProfile");

    // Bound after the profile request is queued. The response is delivered on the main thread
    // after onCreate returns, so showProfileFields finds the layout set.
    profileValuesLayout = (LinearLayout) findViewById(R.id.profile_values);
  }

  private void showCachedHeader() {
    String name = prefs.getString("uFNm", null);
    if (name != null) {
      nameView.setText(name);
      nameView.setVisibility(View.VISIBLE);
    }
    phoneNumber = prefs.getString("uPh", null);
    if (phoneNumber != null) {
      phoneView.setText(phoneNumber);
      phoneView.setVisibility(View.VISIBLE);
    }
    // Read here so loadProfile can tell whether an image is already cached.
    profileImageUrl = prefs.getString("uImg", null);

    //check for image
    if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
      // A non-empty cached URL wins; only without one does the service pick a default image, and a
      // service id other than 1 or 2 sets none.
      avatarView.setImageUrl(profileImageUrl, getImageLoader());
    } else {
      //default image based on service
      switch (getServiceId()) {
        case 1:
          avatarView.setDefaultImageResId(R.drawable.profile_wl);
          break;
        case 2:
          avatarView.setDefaultImageResId(R.drawable.profile_bb);
          break;
      }
    }
    //set background image
    switch (getServiceId()) {
      // The header background uses the same service mapping; other ids leave it unchanged.
      case 1:
        headerRoot.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.weight_loss_background));
        break;
      case 2:
        headerRoot.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.body_building_background));
        break;
    }
  }

  /**
   * The user id is formatted into the URL template; the response and error listeners both hide the
   * progress dialog shown at the end.
   */
  private void loadProfile() {
    RequestQueue mQueue = ((ParseInit) getApplication()).getRequestQueue();
    String url = String.format(ApiUrls.userProfileViewUrl, userId);
    JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                //parse response
                if (response != null) {

                  // An absent or JSON-null flag counts as not filled, the same as false.
                  Boolean profileComplete = response.isNull("is_profile_filled") ? null : response
                          .optBoolean("is_profile_filled");
                  if (profileComplete != null && profileComplete) {
                  } else {
                    sendAnalyticsEvent("ProfileNotFilled", null, false);
                    sendTrackingEvent("ProfileNotFilled", "ProfilePage", prefs.getString("gid", null), null);
                    //take them to registration step
                    Toast.makeText(getApplicationContext(), "Please fill your profile first", Toast
                        .LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), RegistrationActivityStep1.class));
                    // finish only schedules the closing; the listener keeps going, so the fields
                    // below are still parsed, cached and shown.
                    finish();
                  }
                  // Every value below is written through one editor and applied once at the end; a
                  // JSONException part-way through skips apply, so none of them are saved.
                  SharedPreferences.Editor editor = prefs.edit();
                  try {
                    profileData = response.isNull("profile") ? null : response
                            .getJSONObject("profile");
                    //show profile fields
                    if (profileData != null) {
                      // profileValuesLayout was already bound in onCreate before this callback
                      // could run.
                      showProfileFields();
                    }
                    String name = response.isNull("name") ? null : response.getString
                            ("name");
                    // An empty or null name keeps the cached one.
                    if (name != null && !name.isEmpty()) {
                      //save name to prefs
                      editor.putString("uFNm", name);
                      nameView.setText(name);
                      nameView.setVisibility(View.VISIBLE);
                    }
                    String imgUrl = response.isNull("user_image") ? null : response.getString("user_image");
                    // The server image is used only when none was cached; a cached image stays
                    // even when the server sends a different one.
                    if (profileImageUrl == null && imgUrl != null && !imgUrl.isEmpty()) {
                      editor.putString("uImg", imgUrl);
                      avatarView.setImageUrl(imgUrl, getImageLoader());
                    } else if (imgUrl == null && profileData != null) {
                      // optString returns an empty string for a missing key, so gender is never
                      // null here and a missing value takes the non-Male branch.
                      String gender = profileData.optString("Gender");
                      if (gender != null) {
                        switch (getServiceId()) {
                          case 1:
                            if (gender.equalsIgnoreCase("Male")) {
                              avatarView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                      R.drawable.male_wl));
                            } else {
                              avatarView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                      R.drawable.female_wl));
                            }
                            break;
                          case 2:
                            if (gender.equalsIgnoreCase("Male")) {
                              avatarView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                      R.drawable.male_bb));
                            } else {
                              avatarView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                      R.drawable.female_bb));
                            }
                            break;
                        }
                      }
                    }
                    //get phone number
                    String phone = response.isNull("user_phone") ? null : response.getString("user_phone");
                    // optBoolean gives false when the flag is missing, which leads to the
                    // unverified styling.
                    boolean isVerified = response.optBoolean("is_phone_verified");
                    // Same rule as the image: a cached phone number is not replaced by the server
                    // value.
                    if (phoneNumber == null && phone != null && !phone.isEmpty()) {
                      editor.putString("uPh", phone);
                      phoneView.setText(phone);
                      phoneView.setVisibility(View.VISIBLE);
                      phoneNumber = phone;
                    }
                    // Verified numbers stop responding to taps, and unverified ones are
                    // underlined.
                    if (isVerified)
                      phoneView.setClickable(false);
                    else {
                      phoneView.setPaintFlags(phoneView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                    //commit editor
                    editor.apply();
                  } catch (JSONException je) {
                    je.printStackTrace();
                  }
                }
                // Runs even for a null response or after a JSONException, so the dialog closes in
                // each of these cases.
                hideProgressDialog();
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        hideProgressDialog();
        String msg = "Could not retrieve profile data";
        NetworkResponse response = error.networkResponse;
        if (response != null) {
          int responseCode = response.statusCode;
          String res = new String(response.data);
          // A 403 goes to handleTokenExpired, and 401 or 406 shows the server body as the toast
          // text. Any other code, or no response at all, keeps the generic message.
          if (responseCode == 403) {
            handleTokenExpired();
          } else if (responseCode == 406 || responseCode == 401) {
            msg = res;
          }
          Log.i(getClass().getName(), "Get user profile error : " + res);
        }
        // The toast is shown in every error case, the 403 case included.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
      }
    }) {

      @Override
      public Map<String, String> getHeaders() {
        return getRequestHeaders();
      }
    };
    // request timeout
    jr.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    ));
    mQueue.add(jr);
    // Shown after queuing, since Volley delivers the response on the main thread only after
    // onCreate returns.
    showProgressDialog("Getting Profile Data...");
  }

  /**
   * Adds one inflated row per key of profileData, showing the key name and the value's string
   * form; nested objects appear as JSON text and JSON null as "null". Rows are only appended, so a
   * second call would add duplicates.
   */
  private void showProfileFields() {
    try {
      Iterator iterator = profileData.keys();
      while (iterator.hasNext()) {
        String jsonKey = (String) iterator.next();
        //add contents to the layout
        View infoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.profile_field_row, null);
        TextView key = (TextView) infoView.findViewById(R.id.key_name);
        TextView value = (TextView) infoView.findViewById(R.id.key_value);
        key.setText(jsonKey);
        value.setText(profileData.get(jsonKey).toString());
        profileValuesLayout.addView(infoView);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Request code 100 ties the picked image to the matching case in onActivityResult.
   */
  public void onClickUpdatePic(View view) {
    sendAnalyticsEvent("ProfilePicChangeInit", null, false);
    sendTrackingEvent("ProfilePicChangeInit", "ConsultProfile", prefs.getString("gid", null), null);

    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
    pickPhoto.setType("image/*");
    startActivityForResult(pickPhoto, 100);
  }

  /**
   * The positive button gets a placeholder Message, and its real listener is set in onShow.
   * Replacing the listener there stops the dialog from closing on its own, so invalid input leaves
   * it open with an error.
   */
  public void onUpdatePhNumber(View view) {
    sendAnalyticsEvent("ProfilePhoneChangeInit", null, false);
    sendTrackingEvent("ProfilePhoneChangeInit", "ConsultProfile", prefs.getString("gid", null), null);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    LayoutInflater inflater =
            LayoutInflater.from(this);
    final Message message = new Message();
    View dialogView = inflater.inflate(R.layout.update_layout, null);
    dialogBuilder.setView(dialogView);

    //get the input text fields
    final EditText currentPhone = (EditText) dialogView.findViewById(R.id.input_current_text);
    TextInputLayout currentLayout = (TextInputLayout) dialogView.findViewById(R.id.current_text_layout);
    TextInputLayout updateLayout = (TextInputLayout) dialogView.findViewById(R.id.update_text_layout);

    // Disabled, the field shows the current number without allowing edits.
    currentPhone.setEnabled(false);
    currentPhone.setFocusable(true);

    currentLayout.setHint("Current Phone number");

    // phoneNumber comes from the cache, the last profile response or the last successful update.
    if (phoneNumber == null)
      currentPhone.setText("Could not find current phone number");
    else
      currentPhone.setText(phoneNumber);

    final EditText updateText = (EditText) dialogView.findViewById(R.id.input_update_text);
    updateLayout.setHint("New Phone number");
    final AlertDialog dialog = dialogBuilder.create();
    dialog.setTitle("Update Contact Info");
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "UPDATE", message);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The dialog's buttons exist only once it is shown, hence this lookup inside onShow.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // The trimmed input must be non-empty and exactly 10 characters long; only then is the
            // request sent and the dialog dismissed. Example: " 98765 " trims to 5 characters and
            // gets the 10-digit error.
            if (updateText.getText().toString().trim().isEmpty()) {
              updateText.setError("Please enter your valid number");
            } else {
              if (updateText.getText().toString().trim().length() != 10) {
                updateText.setError("It should be a 10 digit number");
              } else {
                sendAnalyticsEvent("ProfilePhoneDataChanged", null, false);
                sendTrackingEvent("ProfilePhoneDataChanged", "ConsultProfile", prefs.getString("gid", null), null);
                updatePhoneNumber(updateText.getText().toString().trim());
                dialog.dismiss();
              }
            }
          }
        });
      }
    });
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    switch (requestCode) {
      case 100:
        if (resultCode == RESULT_OK) {
          // Only request 100 with RESULT_OK is handled; a cancelled pick leaves everything
          // unchanged.
          final Uri selectedImage = imageReturnedIntent.getData();
          try {
            Bitmap bitmap = decodeSampledBitmap(selectedImage);
            // decodeStream returns null for data it cannot decode, which ends the flow with a
            // toast and no events.
            if (bitmap == null) {
              Toast.makeText(getApplicationContext(), "Could not read the selected picture",
                      Toast.LENGTH_SHORT).show();
              break;
            }
            //send analytics after image is selected
            sendAnalyticsEvent("ProfilePicChanged", null, false);
            sendTrackingEvent("ProfilePicChanged", "ConsultProfile", prefs.getString("gid", null), null);
            //upload picture to the server
            uploadProfilePicture(bitmap);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }

        }
        break;
    }
  }

  /**
   * Sends user_id as a string along with the trimmed phone; the view, the cache and phoneNumber
   * change only when the response has status true.
   */
  private void updatePhoneNumber(final String phone) {
    JSONObject params = new JSONObject();
    try {
      params.put("user_id", String.valueOf(userId));
      params.put("phone", phone);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestQueue mQueue = ((ParseInit) getApplication()).getRequestQueue();
    JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, ApiUrls.userPhoneUrl, params,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                //parse response
                try {
                  // A missing or null status counts as failure.
                  boolean status = response.isNull("status") ? false : response.getBoolean("status");
                  if (status) {
                    //change view
                    phoneView.setText(phone);
                    //set editor to saved shared prefs
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("uPh", phone);
                    editor.apply();
                    //update local save property
                    phoneNumber = phone;
                    Toast.makeText(getApplicationContext(), "New Value Updated Successfully", Toast
                            .LENGTH_SHORT).show();
                  } else
                    Toast.makeText(getApplicationContext(), "Could not update the new value. Please try again!",
                            Toast.LENGTH_SHORT).show();
                } catch (JSONException je) {
                  je.printStackTrace();
                }
                hideProgressDialog();
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Every error, with or without an HTTP response, gets the same toast and log line; there
        // is no status-code handling here.
        hideProgressDialog();
        Toast.makeText(getApplicationContext(), "Could not update your contact number." +
                "Please try later!", Toast.LENGTH_SHORT).show();
        Log.i(getClass().getName(), "Phone number update failed: " + error.getLocalizedMessage());
      }
    }) {
      @Override
      public Map<String, String> getHeaders() {
        return getRequestHeaders();
      }
    };
    // request timeout
    jr.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    ));
    mQueue.add(jr);
    showProgressDialog("Updating Phone No...");
  }

  /**
   * Re-encodes the bitmap as full-quality JPEG and sends it as Base64 inside the JSON body. The
   * file name comes from the current time in milliseconds, for example 1234567890123.jpg, with a
   * target of /pictures/1234567890123.jpg.
   */
  private void uploadProfilePicture(Bitmap bitmap) {
    //convert to byte array
    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
    byte[] imageBytes = byteArrayOS.toByteArray();
    // Base64.DEFAULT inserts line breaks into the output; filesize below is the raw JPEG byte
    // count, not the encoded length.
    String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
    String targetUri = "/pictures/" + fileName;

    //set params
    JSONObject params = new JSONObject();
    try {
      params.put("file", base64Image);
      params.put("filename", fileName);
      params.put("target_uri", targetUri);
      params.put("filemime", "image/jpeg");
      params.put("filesize", imageBytes.length);
      params.put("user_id", userId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestQueue mQueue = ((ParseInit) getApplication()).getRequestQueue();
    JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, ApiUrls.userPictureUrl, params,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                if (response != null) {
                  try {
                    String imagePath = response.isNull("user_image") ? null : response.getString
                            ("user_image");
                    if (imagePath != null) {
                      //update image on header and local preferences
                      SharedPreferences.Editor editor = prefs.edit();
                      editor.putString("uImg", imagePath);
                      editor.apply();
                      //set this file
                      profileImageUrl = imagePath;
                      // The returned path replaces the cached image and is shown both here and in
                      // the inherited headerAvatarOne and headerAvatarTwo views.
                      avatarView.setImageUrl(imagePath, getImageLoader());
                      //change header picture
                      headerAvatarOne.setImageUrl(imagePath, getImageLoader());
                      headerAvatarTwo.setImageUrl(imagePath, getImageLoader());
                    }
                  } catch (JSONException je) {
                    je.printStackTrace();
                  }
                }
                hideProgressDialog();
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Status handling matches the error listener in loadProfile.
        hideProgressDialog();
        String msg = "Could not update the picture.Please try later!";
        NetworkResponse response = error.networkResponse;
        if (response != null) {
          int responseCode = response.statusCode;
          String res = new String(response.data);
          if (responseCode == 403) {
            handleTokenExpired();
          } else if (responseCode == 406 || responseCode == 401) {
            msg = res;
          }
          Log.i(getClass().getName(), "User picture error: " + res);
        }
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override
      public Map<String, String> getHeaders() {
        return getRequestHeaders();
      }
    };
    // 30 s initial timeout with Volley's default retry count and backoff; the whole Base64 body is
    // resent on every retry.
    jr.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    ));
    mQueue.add(jr);
    showProgressDialog("Updating Photo...");
  }

  /**
   * Makes two passes over the same Uri: the first reads only the bounds, and the second decodes
   * with a power-of-two sample size. It throws FileNotFoundException when the content resolver
   * cannot open the Uri.
   */
  private Bitmap decodeSampledBitmap(Uri selectedImage) throws FileNotFoundException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    int scale = 1;
    options.inJustDecodeBounds = true;
    InputStream boundsStream = getContentResolver().openInputStream(selectedImage);
    try {
      BitmapFactory.decodeStream(boundsStream, null, options);
    } finally {
      closeQuietly(boundsStream);
    }
    // outWidth and outHeight are -1 if the bounds could not be read; -1/2 is 0, so the loop stops
    // at once with scale 1.
    int width = options.outWidth;
    int height = options.outHeight;
    // double the sample size while both halved sides stay at least 140px
    while (true) {
      // Example: 1000x800 halves to 500x400 (scale 2), then to 250x200 (scale 4), then width 125 <
      // 140 stops the loop; inSampleSize 4 decodes to about 250x200. Width is tested first, so a
      // narrow, tall image stops on width alone.
      width /= 2;
      if (width < 140) {
        break;
      }
      height /= 2;
      if (height < 140) {
        break;
      }
      scale *= 2;
    }
    // A fresh Options object leaves inJustDecodeBounds false, so this pass decodes pixels.
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inSampleSize = scale;
    InputStream imageStream = getContentResolver().openInputStream(selectedImage);
    try {
      return BitmapFactory.decodeStream(imageStream, null, decodeOptions);
    } finally {
      closeQuietly(imageStream);
    }
  }

  /**
   * A null stream from openInputStream is skipped, and close failures are only printed, so the
   * decode result is still returned.
   */
  private void closeQuietly(InputStream stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Hides any open progress dialog when the screen stops, so it does not stay up while a request
   * is still in flight.
   */
  @Override
  protected void onStop() {
    super.onStop();
    hideProgressDialog();
  }
}
