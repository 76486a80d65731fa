/*
 * Shows one content item as a row and, when its parts are tapped, opens a web page or a share
 * sheet. The host activity, stored in onAttach, supplies the image loader, the analytics and
 * tracking calls and the preferences. The item comes from the "content" parcelable argument read
 * in onCreateView. Click listeners are set only when that item is non-null, so onClick never runs
 * with a null item.
 */
package hk.torratix.consult.dashboardnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.R;
import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.model.SessionInfo;
import hk.torratix.utils.EllipsizingTextView;

public class ContentRowFragment extends Fragment implements View.OnClickListener {

	private RevampedSummaryActivity activity;
	private SessionInfo content;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast throws if the host is not a RevampedSummaryActivity, so the fragment works only
		// inside that activity.
		this.activity = (RevampedSummaryActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rev_content_row, container, false);

		Bundle args = getArguments();
		// Cleared first so a recreated view does not keep an earlier item when the arguments are
		// missing.
		this.content = null;
		if (args != null) {
			this.content = args.getParcelable("content");
		}

		// Without an item the layout is returned unfilled and without listeners.
		if (this.content != null) {

			NetworkImageView imageView = (NetworkImageView) view
					.findViewById(R.id.content_img);
			TextView title = (TextView) view.findViewById(R.id.content_title);
			ImageView share = (ImageView) view.findViewById(R.id.share_content);
			TextView tag = (TextView) view.findViewById(R.id.content_tag);
			TextView views = (TextView) view.findViewById(R.id.content_views);
			TextView numShares = (TextView) view
					.findViewById(R.id.content_share);
			EllipsizingTextView desc = (EllipsizingTextView) view
					.findViewById(R.id.content_desc);
			// Keeps the description to two lines.
			desc.setMaxLines(2);

			// The image URL comes from getNotes and is fetched through the activity's image
			// loader.
			imageView.setImageUrl(this.content.getNotes(),
					this.activity.getImageLoader());
			title.setText(this.content.getTitle());
			desc.setText(this.content.getLocation());
			tag.setText(this.content.getDescription());
			// A start time of "120" shows as "120 Views", and the end time likewise fills the
			// share count.
			views.setText(String.format("%s Views",
					this.content.getStartTime()));
			numShares.setText(String.format("%s Share", this.content
					.getEndTime()));

			imageView.setOnClickListener(this);
			title.setOnClickListener(this);
			desc.setOnClickListener(this);
			tag.setOnClickListener(this);
			share.setOnClickListener(this);
		}

		return view;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// Image, title and description share one action, opening the status value in the web view.
		case R.id.content_img:
		case R.id.content_title:
		case R.id.content_desc: {

			this.activity.sendAnalyticsEvent("ContentImgDescRevSummary", null, false);
			// The "gid" preference is passed as null when it is not stored.
			this.activity.sendTrackingEvent("ContentImgDescRevSummary", "RevampedSummary",
					this.activity.getPrefs().getString("gid", null), null);

			Intent webViewIntent = new Intent(activity, ConsultWebViewActivity.class);
			webViewIntent.putExtra("wbVwUrl", this.content.getStatus());
			startActivity(webViewIntent);
			// Passing 0 for both animations switches off the screen transition.
			activity.overridePendingTransition(0, 0);

			break;
		}

		// The tag opens the owner value instead of the status.
		case R.id.content_tag: {

			this.activity.sendAnalyticsEvent("ContentTagRevSummary", null, false);
			this.activity.sendTrackingEvent("ContentTagRevSummary", "RevampedSummary",
					this.activity.getPrefs().getString("gid", null), null);

			Intent webViewIntent = new Intent(activity, ConsultWebViewActivity.class);
			webViewIntent.putExtra("wbVwUrl", this.content.getOwner());
			startActivity(webViewIntent);
			activity.overridePendingTransition(0, 0);

			break;
		}

		// Builds a plain-text message around the status value and logs the events before the
		// chooser appears.
		case R.id.share_content: {

			Intent sendIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent
					.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"VitaPlan App");

			sendIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"Hey, I found this interesting article on VitaPlan\n\n"
									+ this.content.getStatus()
									+ "\n\nDownload the 'VitaPlan’ app - http://short.example/vitaplan"
									+ " to read more interesting articles");

			this.activity.sendAnalyticsEvent("ContentShareRevSummary", null, false);
			this.activity.sendTrackingEvent("ContentShareRevSummary", "RevampedSummary",
					this.activity.getPrefs().getString("gid", null), null);

			startActivity(Intent.createChooser(sendIntent,
					"Share health related articles with your friends"));

			break;
		}

		// Taps on any other view are ignored.
		default:
			break;
		}
	}
}
