/* Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (a player device): a
 * black view; initialize reports onInitializationSuccess with a new player once the view exists.
 * The player takes a video (cue: onLoading, onLoaded; load: cue and play), plays it (onVideoStarted)
 * for one minute of the main looper's clock, pauses it, ends it (onVideoEnded) and goes fullscreen
 * (onFullscreen); once released (by the app or when this fragment is destroyed) its calls throw
 * IllegalStateException. */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private Player player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (getView() != null) {
            initializePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (listener != null) {
            initializePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    private void initializePlayer() {
        if (player != null) {
            player.release();
        }
        player = new Player();
        YouTubePlayer.OnInitializedListener initializedListener = listener;
        listener = null;
        initializedListener.onInitializationSuccess(this, player, false);
    }

    private static class Player implements YouTubePlayer {

        private static final long VIDEO_MILLIS = 60000;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable end = new Runnable() {
            @Override
            public void run() {
                playing = false;
                remaining = VIDEO_MILLIS;
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        };
        private PlayerStateChangeListener stateListener;
        private OnFullscreenListener fullscreenListener;
        private String videoId;
        private boolean playing, released;
        private long remaining, startedAt;

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        private void stop() {
            if (playing) {
                playing = false;
                remaining -= SystemClock.uptimeMillis() - startedAt;
                handler.removeCallbacks(end);
            }
        }

        @Override
        public void release() {
            stop();
            released = true;
        }

        @Override
        public void cueVideo(String videoId) {
            checkNotReleased();
            stop();
            this.videoId = videoId;
            remaining = VIDEO_MILLIS;
            if (stateListener != null) {
                stateListener.onLoading();
                // Both loading callbacks run here, inside cueVideo, while the YouTube player
                // reports them later, once the video has loaded.
                stateListener.onLoaded(videoId);
            }
        }

        @Override
        public void loadVideo(String videoId) {
            cueVideo(videoId);
            play();
        }

        @Override
        public void play() {
            checkNotReleased();
            if (playing || videoId == null) {
                return;
            }
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, remaining);
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
        }

        @Override
        public void pause() {
            checkNotReleased();
            stop();
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkNotReleased();
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        /** The player draws no controls, so there is no button to show. */
        @Override
        public void setShowFullscreenButton(boolean show) {
            checkNotReleased();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkNotReleased();
            stateListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            checkNotReleased();
            fullscreenListener = listener;
        }
    }
}
