/* Stand-in for ExoPlayer r2.1 (com.google.android.exoplayer2), not served by the registry: only what FrgVideoViewer uses. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() goes BUFFERING and fetches the media source's URI over HTTP (GET with Range) on a
 * thread of its own; once the whole body has arrived it goes READY, on an I/O error or a short
 * body it reports onPlayerError and goes IDLE. Listeners are called on the main looper, and
 * onPlayerStateChanged only when playWhenReady or the state changes, as the real player does.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private Thread loader;
    private int generation;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        stopLoader();
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        final int gen = ++generation;
        positionMs = 0;
        setState(STATE_BUFFERING);
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(source.getUri().toString()).openConnection();
                    connection.setRequestProperty("Range", "bytes=0-");
                    connection.setRequestProperty("User-Agent", source.getUserAgent());
                    int code = connection.getResponseCode();
                    if (code != 200 && code != 206) {
                        throw new IOException("HTTP " + code);
                    }
                    long expected = connection.getContentLengthLong();
                    long total = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream in = connection.getInputStream()) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            total += n;
                        }
                    }
                    if (expected >= 0 && total != expected) {
                        throw new IOException("short body: " + total + " of " + expected);
                    }
                    // Never reaches STATE_ENDED and never calls onLoadingChanged,
                    // onTimelineChanged or onTracksChanged, unlike the real player, which reports
                    // these after prepare and at the end of media.
                    post(gen, STATE_READY, null);
                } catch (final IOException e) {
                    post(gen, STATE_IDLE, new ExoPlaybackException(e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "ExoPlayerStandIn");
        loader.start();
    }

    private void post(final int gen, final int state, final ExoPlaybackException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                if (error != null) {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
                setState(state);
            }
        });
    }

    private void setState(final int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void stopLoader() {
        generation++;
        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        // Stays at 0 or the last seekTo value while playing, unlike the real player, whose
        // position advances during playback.
        return positionMs;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    @Override
    public void stop() {
        stopLoader();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }
}
