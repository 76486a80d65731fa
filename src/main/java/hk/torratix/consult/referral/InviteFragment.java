/*
 * Builds the invite tab: it resolves the user's referral code, sizes and loads a banner, and turns
 * the code into one share message that every share and copy action reuses. onAttach must run
 * before onCreateView, which reads the activity field for preferences, the code, the banner URL
 * and the image loader. Each click either hands the message to a specific messaging app, opens the
 * store page for that app when it is missing, opens a system chooser, or copies the message; a
 * long press on the code row copies only the code. Every action reports to both analytics and
 * tracking through the host activity.
 */
package hk.torratix.consult.referral;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.R;
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.ConsultBaseActivity;

public class InviteFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener{

    private ConsultReferralActivity activity;
    /**
     * Set once in onCreateView from the "rf_cd" preference or the activity's code; used both in
     * the share message and by the long-press copy.
     */
    private String referralCode;
    private SharedPreferences prefs;
    /**
     * Built in onCreateView after referralCode is set; the click handlers send or copy this text
     * unchanged.
     */
    private String shareMessage;
    private NetworkImageView bannerImg;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ConsultReferralActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_invite, container, false);

        prefs = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        // The fallback argument getRefCode() is evaluated on every call, even when
        // "rf_cd" is stored.
        referralCode = prefs.getString("rf_cd", activity.getRefCode());
        bannerImg = (NetworkImageView) view.findViewById(R.id.ref_banner_img);
        // Must run after prefs and bannerImg are assigned, since it reads both.
        adjustBannerHeight();

        // A null or empty value from getBannerUrl() uses the bundled banner drawable.
        if (activity.getBannerUrl() != null && !activity.getBannerUrl().isEmpty()) {
            bannerImg.setImageUrl(activity.getBannerUrl(),
                    activity.getImageLoader());
        }
        else
            bannerImg.setDefaultImageResId(R.drawable.referral_banner);

        TextView refCodeView = (TextView) view.findViewById(R.id.ref_code);
        refCodeView.setText(referralCode);

        // %1$s places referralCode at that position in the message.
        shareMessage = String.format("Hey buddy, lets get fit together. Set your goal and track " +
                "your progress with an inbuilt diet, exercise and water tracker. Use my referral " +
                "code %1$s, and get all this for free along with unlimited free counselling " +
                "sessions from the fitness experts.\n\nDownload the 'Vitaloop Coach’ android " +
                "app - https://go.vitaloop.example/app . I’ll see you there!",
                referralCode);

        ImageButton whatsAppBtn = (ImageButton) view.findViewById(R.id.whatsapp_share);
        ImageButton fbBtn = (ImageButton) view.findViewById(R.id.fb_messenger_share);
        ImageButton hangoutsBtn = (ImageButton) view.findViewById(R.id.hangouts_share);
        ImageButton moreBtn = (ImageButton) view.findViewById(R.id.more_share);

        AppCompatButton refCopyBtn = (AppCompatButton) view.findViewById(R.id.copy_btn);

        ((ConsultReferralActivity) getActivity()).changeButtonBackground(refCopyBtn);

        whatsAppBtn.setOnClickListener(this);
        fbBtn.setOnClickListener(this);
        hangoutsBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
        refCopyBtn.setOnClickListener(this);

        ((LinearLayout) view.findViewById(R.id.user_ref_code_layout)).setOnLongClickListener(this);

        return view;
    }

    private void adjustBannerHeight() {
        // Screen height comes from the stored ScreenKeys.heightKey value; 0, the default when
        // nothing is stored, triggers saveDisplaySize and its y value is used instead.
        int screenHt = prefs.getInt(ScreenKeys.heightKey,0);
        if (screenHt==0){
            screenHt = ConsultBaseActivity.saveDisplaySize(activity).y;
        }
        // The banner takes 45% of the screen height, truncated to int: a 1920 px screen gives 864
        // px, a 1280 px screen gives 576 px.
        double bannerHeight = 0.45 * screenHt;
        ViewGroup.LayoutParams layoutParams = bannerImg.getLayoutParams();
        // The existing LayoutParams object is changed in place without setLayoutParams; this runs
        // in onCreateView before the view's first layout, so that layout uses the new height.
        layoutParams.height = (int) bannerHeight;
    }

    @Override
    public void onClick(View v) {
        Intent shareIntent;
        Uri uri;
        Intent storeIntent;
        ClipboardManager clipboard;
        ClipData clipData;
        // Read on every click and null when the preference is absent; passed as-is to each
        // tracking event.
        String gid = prefs.getString("gid",null);

        switch (v.getId()){
            case R.id.whatsapp_share:
                // The three targeted cases share one pattern: if the package is installed, send a
                // text/plain ACTION_SEND limited to it with the share message; otherwise show a
                // toast and open that package's store page with ACTION_VIEW. Each branch logs its
                // own event names before starting the activity.
                if (isAppInstalled("com.whatsapp")) {
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // setPackage limits delivery to that one app, so no chooser is shown.
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    activity.sendAnalyticsEvent("WhatsappShare", null, false);
                    activity.sendTrackingEvent("WhatsappShare", "InviteTab", gid, null);

                    startActivity(shareIntent);
                } else {
                    Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT)
                            .show();
                    uri = Uri.parse("market://details?id=com.whatsapp");
                    storeIntent = new Intent(Intent.ACTION_VIEW, uri);

                    activity.sendAnalyticsEvent("WhatsappInstall", null, false);
                    activity.sendTrackingEvent("WhatsappInstall", "InviteTab", gid, null);

                    startActivity(storeIntent);
                }
                break;
            case R.id.fb_messenger_share:
                if (isAppInstalled("com.facebook.orca")){
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("com.facebook.orca");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    activity.sendAnalyticsEvent("FbMsngrShare", null, false);
                    activity.sendTrackingEvent("FbMsngrShare", "InviteTab", gid, null);

                    startActivity(shareIntent);
                }
                else {
                    Toast.makeText(activity, "Messenger is not Installed",
                            Toast.LENGTH_SHORT).show();
                    uri = Uri.parse("market://details?id=com.facebook.orca");
                    storeIntent = new Intent(Intent.ACTION_VIEW, uri);

                    activity.sendAnalyticsEvent("FbMsngrInstall", null, false);
                    activity.sendTrackingEvent("FbMsngrInstall", "InviteTab", gid, null);

                    startActivity(storeIntent);
                }
                break;
            case R.id.hangouts_share:
                if (isAppInstalled("com.google.android.talk")) {
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("com.google.android.talk");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    activity.sendAnalyticsEvent("HangoutShare", null, false);
                    activity.sendTrackingEvent("HangoutShare", "InviteTab", gid, null);

                    startActivity(shareIntent);
                } else {
                    Toast.makeText(activity, "Hangouts is not Installed",
                            Toast.LENGTH_SHORT).show();
                    uri = Uri.parse("market://details?id=com.google.android.talk");
                    storeIntent = new Intent(Intent.ACTION_VIEW, uri);

                    activity.sendAnalyticsEvent("HangoutInstall", null, false);
                    activity.sendTrackingEvent("HangoutInstall", "InviteTab", gid, null);

                    startActivity(storeIntent);
                }
                break;
            case R.id.more_share:
                // Unlike the cases above, no package is set; a subject is added and the intent
                // goes through a chooser, so the user picks any app that accepts plain text.
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Vitaloop Coach App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                activity.sendAnalyticsEvent("OtherShare", null, false);
                activity.sendTrackingEvent("OtherShare", "InviteTab", gid, null);

                startActivity(Intent.createChooser(shareIntent, "Refer a friend to Vitaloop Coach App " +
                        "& get rewarded"));
                break;
            case R.id.copy_btn:
                clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the whole share message; the long-press handler below copies only the
                // code.
                clipData = ClipData.newPlainText("Referral Code", shareMessage);
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                activity.sendAnalyticsEvent("CopyMsg", null, false);
                activity.sendTrackingEvent("CopyMsg", "InviteTab", gid, null);

                break;
            default:
                break;
        }
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        // getPackageInfo throws NameNotFoundException for a package that is not installed; any
        // successful lookup leaves installed true, and the returned info is discarded.
        boolean installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()){

            case R.id.user_ref_code_layout:
                ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Referral Code", referralCode);
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                activity.sendAnalyticsEvent("CopyRefCode", null, false);
                activity.sendTrackingEvent("CopyRefCode", "InviteTab", prefs.getString("gid",null), null);
                break;

            default:
                break;
        }

        // Returning false reports the long click as not consumed, so the framework may go on with
        // its default long-press handling.
        return false;
    }
}
