/*
 * Shows one page of the photo pager: a full-size image, or for a video its thumbnail with a play
 * button. Loading starts only for the page whose index equals the parent viewer's selected index,
 * either from onResume or when the parent calls loadStart on a page change. A background task logs
 * on to the NAS with the saved settings and reads the file's attributes, and the main thread then
 * hands the URL to the shared image loader. Failures go out as a local "LOADING_FAILED" broadcast,
 * which every registered page (to hide its progress bar) and the parent (to show a dialog)
 * receive.
 */
package jp.wellavio.fotoclip.view.photo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.utils.imagecache.ImageLoader;
import jp.wellavio.fotoclip.utils.imagecache.ImageWorker;
import jp.wellavio.fotoclip.view.FrgBase;

import timber.log.Timber;

public class FrgImageDetail extends FrgBase{
	
	/**
	 * Static, so every page uses the loader passed to the most recent newInstance call, and a
	 * cache closed through one page is closed for all of them.
	 */
	private static ImageLoader mImageLoader;

	private ImageView mImageView;
	private ImageButton btnVideoPlay;
	private ProgressBar progressBar;

	private String mImageUrl;
	/**
	 * Position of this page in the parent's pager; -1 when the fragment has no arguments.
	 */
	private int mItemIndex;

	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private static final String ITEM_INDEX = "item_index";
	
	private FrgPhotoViewer mParentFrg;

	/**
	 * サムネイルビューアー MediaPager画像詳細フラグメント作成
	 * <p>
	 * Description： サムネイルビューアー MediaPager画像詳細フラグメント作成
	 * </p>
	 * <p>
	 * Function： newInstance
	 * </p>
	 * @param imageUrl  　画像URL
	 * @param imageLoader  画像ローダー
	 * @param itemIndex  アイテムインデックス
	 * 
	 * @return  mediaPagerの画像詳細フラグメント
	 */
	public static FrgImageDetail newInstance(String imageUrl,ImageLoader imageLoader, int itemIndex) {
		final FrgImageDetail f = new FrgImageDetail();

		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		args.putInt(ITEM_INDEX, itemIndex);
		f.setArguments(args);

		// The loader goes into the static field rather than the arguments Bundle, so it is not
		// part of the fragment's saved state.
		mImageLoader = imageLoader;

		return f;
	}
	
	
	public void setParentFragment(FrgPhotoViewer parent){
		mParentFrg = parent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
		// The receiver is registered here and unregistered in onDestroy, so it stays active while
		// the page is alive but offscreen.
		mItemIndex = getArguments() != null ? getArguments().getInt(ITEM_INDEX) : -1;
		
		//読み込み失敗を通知するBroadcastの登録
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("LOADING_FAILED"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Background image setOnClickListener
		if ((OnClickListener.class.isInstance(getActivity())) && Utils.hasHoneycomb()) {
			// A view holds a single click listener, so whichever of this listener and the one set
			// in initViews is assigned later takes effect.
			mImageView.setOnClickListener((OnClickListener) getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Neighbour pages kept alive by the pager's offscreen limit also resume, but they do not
		// load until the parent selects them and calls loadStart.
		if(mParentFrg != null && mItemIndex == mParentFrg.getSelectedItemIdx()){
			loadStart();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending work for this view is cancelled before the drawable is cleared, so a late result
		// is not drawn into a destroyed page.
		if (mImageView != null) {
			//画像の読み込みタスクをキャンセルし、表示をクリアする
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
		}
		//読み込み失敗を通知するBroadcastの登録解除
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	
	//レイアウトの初期化
	@Override
	public void initViews(View contentView) {
		
		mImageView = (ImageView) contentView.findViewById(R.id.imageView);
		btnVideoPlay = (ImageButton)contentView.findViewById(R.id.btn_video_play);
		btnVideoPlay.setOnClickListener(playListener);
		progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		// The bar starts visible. It is hidden by goneProgressBar on any failure broadcast,
		// directly in the video branch, or handed to the loader for still images.
		progressBar.setVisibility(View.VISIBLE);
		//動画ファイルかどうかで再生ボタンを表示するかを設定する
		if(MediaUtils.isVideo(Utils.getOriginalFileName(mImageUrl))){
			btnVideoPlay.setVisibility(View.VISIBLE);			
		}else{
			btnVideoPlay.setVisibility(View.GONE);
		}
		//画像のクリックで親フラグメントのタイトルバー表示/非表示を切り替える
		mImageView.setOnClickListener(new ImageView.OnClickListener(){

			@Override
			public void onClick(View v) {
				imageClicked();			
			}
		});
	}
	
	/**
	 * サムネイルビューアー MediaPager画像詳細Progressbarを非表示にする
	 * <p>
	 * Description： サムネイルビューアー MediaPager画像詳細Progressbarを非表示にする
	 * </p>
	 * <p>
	 * Function： goneProgressBar
	 * </p>
	 * 
	 */	
	public void goneProgressBar(){
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * サムネイルビューアー MediaPager画像詳細 画像クリックを親フラグメントに伝える
	 * <p>
	 * Description： サムネイルビューアー MediaPager画像詳細 画像クリックを親フラグメントに伝える
	 * </p>
	 * <p>
	 * Function： imageClicked
	 * </p>
	 * 
	 */	
	private void imageClicked(){
		// mParentFrg is not null-checked here, so setParentFragment must run before the image can
		// be clicked.
		mParentFrg.handleImageOnclick(mImageView);
	}
	
	/**
	 * サムネイルビューアー MediaPager画像詳細 バックキーの処理をします
	 * <p>
	 * Function： onBackPress
	 * </p>
	 * 
	 */	
	@Override
	public int onBackPress() {
		return super.onBackPress();
	}	
	
	
	/**
	 * サムネイルビューアー MediaPager画像詳細 レイアウトID
	 * <p>
	 * Function： getScreenId
	 * </p>
	 * 
	 */	
	@Override
	public int getScreenId() {
		return R.layout.frgm_image_detail;
	}

	
	/**
	 * サムネイルビューアー MediaPager画像詳細 NASへの接続確認と画像の読み込み
	 * <p>
	 * Function： ConnectCheck　extends AsyncTask<Void, Void, Boolean>
	 * </p>
	 * 
	 */	
	private class ConnectCheck extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Written in doInBackground and read in onPostExecute. It stays null when logon fails or
		 * when the attribute read returns null.
		 */
		private FileInfo info;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Clears the loader's pause flag before this page requests its image.
			mImageLoader.setPauseWork(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean blRet = false;
			NasSettings nas = NasSettings.load(PhotoUploadApplication.getInstance().getApplicationContext());
			
			// ユーザ名、パスワードが認証されたかどうかを判別する
			SmbCifs cifs = new SmbCifs();
			
			// Only a logon result of exactly 3 counts as success. Any other value returns false
			// and leads to the connect-failed broadcast.
			int nRet = cifs.logon(nas.getIp(), nas.getUsername(), nas.getPassword());
			if (3 == nRet) {
				blRet = true;
			}
			
			//接続できた場合はファイルの属性を取得する
			if (blRet) {
				cifs.connectShare(nas.getShare());
				// replace removes every "thumbnail_" occurrence. For example,
				// "thumbnail_2020-05-IMG_1.jpg" becomes "2020-05-IMG_1.jpg".
				String thumbFile = mImageUrl.replace("thumbnail_", "");
				String path = Utils.getPathUnderBase(thumbFile, nas.getPath());
				info = cifs.readAttributesFile(path,0,Utils.getOriginalFileName(mImageUrl));
				// logoff runs only on the success branch, after the share connect and the
				// attribute read.
				cifs.logoff();
			}
			return blRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The page may have been swiped away or closed while the check ran.
			if (getActivity() == null) {
				return;
			}

			//接続をとることができれば　画像を表示にすること
			if (result) {
				// Still images are requested with the key "image" + URL and are given the progress
				// bar. Videos load the thumbnail URL itself and hide the bar here.
				String originalFileName = Utils.getOriginalFileName(mImageUrl);
				if(!MediaUtils.isVideo(originalFileName) ){
					mImageLoader.loadImage("image" + mImageUrl, mImageView, progressBar, true);
				}else{
					//動画ファイルの場合はサムネイルを表示する
					if(info == null){
						// A video whose attributes could not be read still falls through to the
						// thumbnail load below, after the failure is broadcast.
						Intent intent = new Intent("LOADING_FAILED");
						intent.putExtra("LOADING_FAILED_MESSAGE", R.string.viewer_list_share_downloadFailed);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
					
					if(mImageUrl!=null && mImageUrl.length()>0){						
						mImageLoader.loadImage(mImageUrl, mImageView, false);
						progressBar.setVisibility(View.GONE);
					}
				}
			} else {
				// Logon failed; the parent's receiver turns this into a connect-failed dialog.
				Intent intent = new Intent("LOADING_FAILED");
				intent.putExtra("LOADING_FAILED_MESSAGE", R.string.state_nas_connect_failed);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	}

	/**
	 * サムネイルビューアー MediaPager画像詳細 表示中であれば画像の読み込みを開始する
	 * <p>
	 * Description： サムネイルビューアー MediaPager画像詳細 表示中であれば画像の読み込みを開始する
	 * </p>
	 * <p>
	 * Function： loadStart
	 * </p>
	 * 
	 */	
	public void loadStart(){
		Timber.d("FrgImageDetail loadStart");
		// isVisible is false until the view is attached and shown, so an earlier call starts
		// nothing. The thread pool executor lets checks for several pages run in parallel instead
		// of queuing on AsyncTask's serial executor.
		if(isVisible()){
			new ConnectCheck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	/**
	 * サムネイルビューアー MediaPager画像詳細 読み込みのキャンセルとキャッシュのクローズ
	 * <p>
	 * Function： cancel
	 * </p>
	 * 
	 */	
	public void cancel(){
		// The parent's onDestroy calls this for each page. Because the loader is shared, this call
		// also sets exit-early and closes the cache used by every page.
		ImageWorker.cancel(mImageView);
		mImageLoader.setExitTasksEarly(true);
		mImageLoader.flushCache();
		mImageLoader.closeCache();
	}

	
	private OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// When Wi-Fi is disabled, a dialog is shown and no player is opened.
			WifiManager wifiService = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (!wifiService.isWifiEnabled()) {
				new AlertDialog.Builder(getActivity())
			    .setTitle(getResources().getString(R.string.viewer_list_delete_title)).setMessage(getResources().getString(R.string.dialog_search_nas_none))
			    .setCancelable(false)
			    .setPositiveButton(getString(R.string.ok), null)
			    .show();
				return;
			}
			
			
			FrgVideoViewer fgVideo = new FrgVideoViewer();
			NasSettings nas = NasSettings.load(getActivity());
			String share = "";
			if(nas.getPath().length()>0){
				share ="/"+ nas.getPath();
			}
			String videoUrl = mImageUrl.replace("thumbnail_", "");
			String path = Utils.getPathUnderBase(videoUrl, nas.getPath());
			String fileName = Utils.getOriginalFileName(videoUrl);
			String url = "";
			String encodedPath = "";
			String encodedName;
			try {
				// UTF-8 is a charset every Java platform must support, so the catch is not
				// expected to run. If it did, encodedName would be empty and encodedPath would
				// keep whatever was assigned before the throw.
				encodedPath = URLEncoder.encode(path, "UTF-8");
				encodedName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Timber.w(e);
				encodedName = "";
			}
			url = "http://127.0.0.1:"+SmbCifs.STREAMING_PORT+"/"+encodedPath+"/"+encodedName;

			fgVideo.setVideoURL(url);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			// The player is added on top of flFragment and put on the back stack, so Back returns
			// to this pager.
			ft.add(R.id.flFragment, fgVideo);
			ft.addToBackStack(null);
			ft.commit();
		}
		
		
	};
	

	/**
	 * Every page registers for the same action, so a failure broadcast from any page hides the
	 * progress bar on all live pages.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//読み込み失敗時はProgressbarを非表示にする
			goneProgressBar();
		} 
	};
}
