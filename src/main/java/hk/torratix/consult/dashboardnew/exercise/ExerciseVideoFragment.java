/*
 * Wraps the YouTube player fragment. newInstance stores the video id in the arguments, onCreate
 * starts player initialization with the fragment as its own listener, and on success the player
 * and a ready flag go to the host activity before the video is cued.
 */
package hk.torratix.consult.dashboardnew.exercise;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import hk.torratix.R;

/**
 * The exercise day's video in the YouTube player. The player is handed to the host
 * RevampedExerciseActivity; a null video id shows an empty player.
 */
public class ExerciseVideoFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    public static ExerciseVideoFragment newInstance(String videoId) {
        ExerciseVideoFragment fragment = new ExerciseVideoFragment();
        Bundle args = new Bundle();
        args.putString("video_id", videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // The host must be a RevampedExerciseActivity, or this cast throws.
        RevampedExerciseActivity activity = (RevampedExerciseActivity) getActivity();
        activity.setYoutubePlayer(player);
        activity.setPlayerReady(true);
        String videoId = getArguments().getString("video_id");
        // A restored player keeps its own state, so the video is cued only on a fresh start;
        // cueVideo loads it without starting playback.
        if (!wasRestored && videoId != null) {
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Toast.makeText(getActivity(), getString(R.string.player_error, errorReason.toString()), Toast.LENGTH_SHORT).show();
    }
}
