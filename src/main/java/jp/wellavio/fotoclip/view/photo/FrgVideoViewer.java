/*
 * Plays one video streamed from a NAS. When the activity is created, ConnectCheckTask logs on with
 * the saved NasSettings off the UI thread and, on success, starts the SmbCifs streaming server; a
 * polling thread watches Wi-Fi at the same time. On the UI thread the task then builds an
 * ExoPlayer for mVideoURL and attaches the listener that pauses during BUFFERING and resumes at
 * READY through isFirstPlay. player stays null until that point, so every lifecycle method checks
 * it. errPlayVideo and onDestroy both shut the streaming server down.
 */
package jp.wellavio.fotoclip.view.photo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zennolor.samba.SmbCifs;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.view.FrgBase;

import timber.log.Timber;

public class FrgVideoViewer extends FrgBase{
    /**
     * Used twice below: as the allocator's segment size in bytes (65536) and as buffer durations
     * passed to DefaultLoadControl.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private Context mContext;
    private TrackSelector trackSelector;
    private SimpleExoPlayerView simpleExoPlayerView;
    private SimpleExoPlayer player;
    private MediaSource videoSource;
    private DefaultBandwidthMeter bandwidthMeter;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private LoadControl loadControl;
    private Handler mainHandler;
    private Context mThis;
    /**
     * Written on the UI thread and read by the Wi-Fi polling thread, hence volatile; false ends
     * that thread's loop.
     */
    private volatile boolean isWiFiThread;
    private RelativeLayout mRlToolBar;
    private String mVideoURL;
    private Handler mHandler;
    private boolean isFirstPlay;
    private MediaController mMediaController;
    /**
     * Playback position in milliseconds, saved in onPause and restored by onResume.
     */
    private long mStopPosition = 0;

    @Override
    public void initViews(View view) {
        mRlToolBar = (RelativeLayout)view.findViewById(R.id.rlToolBar);
        Button doneButton = (Button) view.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The player exists only after a successful ConnectCheckTask, so Done may be
                // pressed before it does.
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                getFragmentManager().popBackStack();
            }
        });


        // 全画面表示状態を解除
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mainHandler = new Handler();
        bandwidthMeter = new DefaultBandwidthMeter();
        videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // trimOnReset is true, so the allocator gives back its memory when the player resets.
        DefaultAllocator allocator = new DefaultAllocator(true,BUFFER_SEGMENT_SIZE);
        // DefaultLoadControl reads these as milliseconds: keep between 65536 and 65536 ms
        // buffered, start after 4096 ms, and restart after a rebuffer once 32768 ms are buffered.
        loadControl = new DefaultLoadControl(
                allocator,
                BUFFER_SEGMENT_SIZE,
                BUFFER_SEGMENT_SIZE,
                1024 * 4,
                1024 * 32
        );
        // Lets the READY handler force playback on the first READY, and again after each BUFFERING
        // that paused a playing video.
        isFirstPlay = true;

        simpleExoPlayerView = (SimpleExoPlayerView) view.findViewById(R.id.player_view);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext and mThis both come from the host activity and are used to build the player and
        // its data source.
        mHandler = new Handler();
        mContext = getActivity();
        mThis = getContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The logon task and the Wi-Fi watcher run at the same time; whichever fails first calls
        // errPlayVideo.
        new ConnectCheckTask().execute();
        checkWifiConnect();

    }

    @Override
    public void onStop(){
        super.onStop();
        if (player != null) {
            // stop() leaves the player in STATE_IDLE, which onResume detects in order to prepare
            // it again.
            player.stop();
        }

        // 全画面表示状態を解除
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(player != null) {
            // Saved before pausing so onResume can seek back to the same point.
            mStopPosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }

        // 全画面表示状態を解除
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The player is null until ConnectCheckTask finishes, so the first resume does nothing here.
     * After onStop the player is idle, so it is prepared again before the seek. A saved position
     * of 0 leaves the play state unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(player != null) {
            if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                player.prepare(videoSource);
            }
            player.seekTo(mStopPosition);
            if(mStopPosition != 0){
                player.setPlayWhenReady(true);
            }

        }

        // ナビゲーションバーを表示
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The polling thread sees this within about one second, at its next check after sleep.
        isWiFiThread = false;

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            // After release the player cannot be used again; this fragment never builds a second
            // one.
            player.release();
        }

        // Stops the streaming server that ConnectCheckTask started, even if the task never got
        // that far.
        SmbCifs smbCifs = new SmbCifs();

        smbCifs.logoff();
        SmbCifs.stopServer();
    }

    /**
     * Must be called before ConnectCheckTask reaches onPostExecute; a null URL there takes the
     * failure path.
     */
    public void setVideoURL(String videoURL) {
        mVideoURL = videoURL;
    }

    /**
     * Tests the NAS logon in the background, starts the streaming server on success and then
     * builds the player on the UI thread.
     */
    private class ConnectCheckTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("NASに接続中です。");
            // The spinner cannot be dismissed by the user, so the screen is blocked until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SmbCifs smbCifs = new SmbCifs();
            NasSettings nasSettings = NasSettings.load(getActivity());
            // This logon only checks the credentials and is logged off right away; streaming runs
            // through the server started below.
            int nRet = smbCifs.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword());
            smbCifs.logoff();

            // 3: logon succeeded
            if (nRet != 3) {
                Timber.d("VideoViewer Logon fail");
                return false;
            } else {
                Timber.d("VideoViewer Logon true");
                SmbCifs.startServer(nasSettings.getIp(),nasSettings.getUsername(),nasSettings.getPassword(),nasSettings.getShare(), SmbCifs.STREAMING_PORT);
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Timber.d("VideoViewer onPostExecute");

            progressDialog.dismiss();

            // Both a successful logon and a set URL are needed; otherwise an alert is shown and
            // errPlayVideo leaves the screen.
            if (result && mVideoURL != null) {
                Timber.d("DEBUG mVideoURL = " + mVideoURL);
                // Turns encoded slashes back into path separators, so "dir%2Fclip.mp4" becomes
                // "dir/clip.mp4" before parsing.
                mVideoURL = mVideoURL.replace("%2F","/");
                Uri uri = Uri.parse(mVideoURL);
                Timber.d("DEBUG uri = " + uri);
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mThis, Util.getUserAgent(mThis, mContext.getString(R.string.app_name)), bandwidthMeter);
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // With a null handler and listener, no load events are reported from the media
                // source.
                videoSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
                // The player is created only here, after the logon, and starts playing as soon as
                // it is ready.
                player = ExoPlayerFactory.newSimpleInstance(mThis, trackSelector, loadControl);
                player.prepare(videoSource);
                player.setPlayWhenReady(true);

                simpleExoPlayerView.setPlayer(player);

                // The listener is added after prepare(), so state changes drive the BUFFERING and
                // READY handling from then on.
                setListener(player);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.viewer_list_download_complete_title))
                        .setMessage(getResources().getString(R.string.viewer_list_share_logon_failed))
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
                errPlayVideo();
            }
        }
    }

    /**
     * Checks Wi-Fi once per second on a background thread and stops at the first check that finds
     * it not connected.
     */
    private void checkWifiConnect(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(isWiFiThread){
                    // getActivity() is called from this thread on every pass, so the loop relies
                    // on the fragment still being attached.
                    ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if(wifi.getState() == NetworkInfo.State.CONNECTED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Timber.w(e);
                        }
                        if(!isWiFiThread){
                            break;
                        }
                    }else{

                        // errPlayVideo touches views, so it is posted to the UI thread; the loop
                        // then ends.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errPlayVideo();

                            }
                        });
                        break;
                    }
                }
            }
        });

        thread.setPriority(Thread.NORM_PRIORITY);
        // Set before start() so the loop's first check sees true.
        isWiFiThread = true;
        thread.start();

    }

    /**
     * Shows the toolbar, logs off and stops the streaming server, then leaves the screen only
     * while the fragment is resumed.
     */
    private void errPlayVideo(){

        mRlToolBar.setVisibility(View.VISIBLE);
        mRlToolBar.bringToFront();

        SmbCifs smbCifs = new SmbCifs();

        smbCifs.logoff();
        SmbCifs.stopServer();

        // popBackStack only while resumed; otherwise the fragment stays on the back stack with the
        // toolbar shown.
        if(isResumed()){
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Adds the playback-state handling and the tap-to-toggle toolbar for the new player.
     */
    private void setListener(final SimpleExoPlayer player){
        player.addListener(new ExoPlayer.EventListener() {

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Timber.d("DEBUG onLoadingChanged()");

                if(isLoading){
                    Timber.d("DEBUG Loading == true");
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                if(playbackState == ExoPlayer.STATE_READY){

                    Timber.i("DEBUG ExoPlayer State is: READY");

                    // Happens on the first READY and on the READY that ends a rebuffer of a playing
                    // video; a pause by the user stays paused.
                    if(isFirstPlay){
                        player.setPlayWhenReady(true);
                        isFirstPlay = false;
                    }


                }else if(playbackState == ExoPlayer.STATE_BUFFERING){

                    Timber.i("DEBUG ExoPlayer State is: BUFFERING");
                    // Every BUFFERING state pauses playback; a playing video resumes at the next
                    // READY.
                    if(playWhenReady){
                        // Only a video that was playing is marked for the forced restart at READY,
                        // so a paused video stays paused after buffering.
                        isFirstPlay = true;
                    }
                    player.setPlayWhenReady(false);


                }else if(playbackState == ExoPlayer.STATE_ENDED){

                    Timber.i("DEBUG ExoPlayer State is: ENDED");
                    mRlToolBar.setVisibility(View.VISIBLE);
                    // Clears whatever is queued on mainHandler; the toolbar-hide timers go to
                    // mHandler and are left alone.
                    mainHandler.removeCallbacksAndMessages(null);

                }else if(playbackState == ExoPlayer.STATE_IDLE){

                    Timber.i("DEBUG ExoPlayer State is: IDLE");
                }

                if(playWhenReady){
                    Timber.d("DEBUG playWhenReady == true");
                }else{
                    Timber.d("DEBUG playWhenReady == false");
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                Timber.d("DEBUG onTimelineChanged()");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Timber.d("DEBUG onTracksChanged()");
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

                Timber.d("DEBUG onPlayerError()");
                // Stops the player, prepares the same source again and sets it to play, then
                // errPlayVideo logs off, stops the server and pops the screen if resumed.
                player.setPlayWhenReady(false);
                player.stop();
                player.prepare(videoSource);
                player.setPlayWhenReady(true);

                errPlayVideo();

            }

            @Override
            public void onPositionDiscontinuity() {

                Timber.d("DEBUG onPositionDiscontinuity()");

            }
        });


        // Each touch-down toggles the toolbar while there is media; in STATE_IDLE a touch can only
        // hide it.
        simpleExoPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if(player.getPlaybackState() != ExoPlayer.STATE_IDLE){
                        if(mRlToolBar.getVisibility() == View.VISIBLE) {
                            mRlToolBar.setVisibility(View.INVISIBLE);
                        }else{
                            mRlToolBar.setVisibility(View.VISIBLE);

                            // Each show posts its own hide after 5000 ms, and earlier ones stay
                            // queued, so a quick hide and show can hide the toolbar in under 5 s.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRlToolBar.setVisibility(View.INVISIBLE);
                                }
                            }, 5000);
                        }
                    }else{
                        if(mRlToolBar.getVisibility() == View.VISIBLE){
                            mRlToolBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }


                // Returning false lets the player view handle the touch itself.
                return false;
            }

        });
    }

    @Override
    public int getScreenId() {
        // Layout inflated for this fragment, which contains player_view, rlToolBar and btnDone.
        return R.layout.frgm_video_player;
    }

}
