/*
 * Hosts a full-screen pager over the file list copied from the application object, with one
 * FrgImageDetail per entry and all pages sharing one cached ImageLoader. The starting page comes
 * from selectedItemIdx or the application's viewing index. On each page change the title is
 * updated and the newly selected page is told to start loading. Tapping an image toggles the top
 * bar together with the system bars. Load failures arrive as "LOADING_FAILED" local broadcasts and
 * are shown as a dialog whose OK pops the back stack. The lifecycle methods flush, cancel and
 * close the shared loader.
 */
package jp.wellavio.fotoclip.view.photo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.samba.FileInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wellavio.fotoclip.Logger;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.utils.imagecache.ImageCache;
import jp.wellavio.fotoclip.utils.imagecache.ImageLoader;
import jp.wellavio.fotoclip.view.FrgBase;

import timber.log.Timber;

public class FrgPhotoViewer extends FrgBase implements ViewPager.OnPageChangeListener {

	//画像キャッシュのディレクトリ名
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * -1 means unset, in which case initViews takes the application's viewing index.
	 */
	private int selectedItemIdx = -1;
	//上部タイトルバーの表示状態を示すフラグ
	public boolean isShow = true;

	public static String KEY_START_FROM_THUMB_LIST="KEY_START_FROM_THUMB_LIST";
	private ArrayList<FileInfo> photoPaths=new ArrayList<FileInfo>();
	
	private ViewPager mPager;
	private TextView titleText;
	private ImagePagerAdapter mAdapter;
	private ImageLoader mImageLoader;
	private View mDecorView;
	private RelativeLayout topLayout;
	private RelativeLayout mainView;

	private Handler mHandler;
	private WeakReference<FragmentActivity> mActivity;

	/**
	 * In this class the field changes only through the setter and initViews, so page swipes do not
	 * update it. FrgImageDetail.onResume compares its index against this value.
	 */
	public int getSelectedItemIdx() {
		return selectedItemIdx;
	}

	public void setSelectedItemIdx(int selectedItemIdx) {
		this.selectedItemIdx = selectedItemIdx;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("onCreate");
		// Locks the activity to portrait while the viewer exists.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// システムUIの表示切り替えに使うDecorView
		mDecorView = getActivity().getWindow().getDecorView();
		
		mActivity = new WeakReference<FragmentActivity>(getActivity());
		//Applicationから表示対象のファイル一覧を取得する
		PhotoUploadApplication app = (PhotoUploadApplication) getActivity().getApplicationContext();
		// addAll copies the entries into this list at creation, so the pager does not see later
		// additions to or removals from the application's list.
		photoPaths.addAll(app.getPhotoPaths());
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		// Half the longer screen side; a 1080x1920 display gives 960 for the loader.
		final int longest = (height > width ? height : width) / 2;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.5f);

		mImageLoader = new ImageLoader(getActivity(), longest);
		//写真がクロップされないようにCenterCropを無効にする
		mImageLoader.setCenterCrop(false);
		mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		//画像のフェードインを無効にする
		mImageLoader.setImageFadeIn(false);
		
		mAdapter = new ImagePagerAdapter(getFragmentManager(), photoPaths.size());
		mHandler = new Handler();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("LOADING_FAILED"));
		// Starts in the hidden state, so onWindowFocusChanged re-hides the system bars.
		isShow = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the exit-early flag that onPause sets, so loading can proceed again.
		mImageLoader.setExitTasksEarly(false);
	}

	@Override
	public void onStop(){
		super.onStop();
		//フルスクリーン表示を解除する
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onPause() {
		super.onPause();
		//キャッシュをフラッシュする
		mImageLoader.setExitTasksEarly(true);
		mImageLoader.flushCache();
		//フルスクリーン表示を解除する
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(photoPaths!=null){
			//各ページの画像詳細の読み込みをキャンセルする
			for (int i = 0; i < photoPaths.size(); i++) {
				// instantiateItem returns the live page at each position or builds one through
				// getItem, and each page then cancels its work.
				FrgImageDetail f = mAdapter.findFragmentByPosition(mPager, i);
				if (f != null) {
					f.cancel();
				}
			}
		}
		// Closed after the per-page cancels, which also close the same shared loader.
		mImageLoader.closeCache();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Restores the top bar and system bars after 500 ms. The runnable reaches the views
		// through the fields, which still hold them after the view is destroyed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//タイトルバーとシステムUIを表示状態に戻す
				topLayout.setVisibility(View.VISIBLE);
				isShow = true;
				mainView.setFitsSystemWindows(true);
				showSystemUI();
			}
		}, 500);
		mDecorView.setOnSystemUiVisibilityChangeListener(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//引数がなければタイトルバーを表示し、あれば非表示にする
		if(getArguments()==null){
			topLayout.setVisibility(View.VISIBLE);
			showSystemUI();
		}else{
			topLayout.setVisibility(View.GONE);
			hideSystemUI();
		}
	}

	@Override
	public void initViews(View contentView) {
		Logger.d("initViews");
		ImageButton btnImageback = (ImageButton) contentView.findViewById(R.id.btnImageBack);
		btnImageback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		titleText=(TextView)contentView.findViewById(R.id.tvTitle);
		topLayout = (RelativeLayout)contentView.findViewById(R.id.lnImageTopView);
		mPager = (ViewPager) contentView.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
		// Keeps one page alive on each side, which is why FrgImageDetail loads only when its index
		// matches the selected one.
		mPager.setOffscreenPageLimit(1);
		mPager.addOnPageChangeListener(this);
		mainView =(RelativeLayout)contentView.findViewById(R.id.mainView);

		//選択位置が未設定ならApplicationに記録された表示位置を使う
		if(selectedItemIdx == -1){
			// The application's viewing index is kept current by onPageScrolled, so reopening the
			// viewer starts at the last page viewed.
			PhotoUploadApplication appli =((PhotoUploadApplication)getActivity().getApplication());
			selectedItemIdx = appli.getViewingImgIdx();
		}
	
		if(photoPaths!=null && photoPaths.size()>0){
			if (selectedItemIdx != -1){
				mPager.setCurrentItem(selectedItemIdx);
				String path = photoPaths.get(selectedItemIdx).fileName;
				titleText.setText(Utils.getOriginalFileName(path));
			} else{
				String path = photoPaths.get(0).fileName;
				titleText.setText(Utils.getOriginalFileName(path));
			}
		}
	}


	public void handleImageOnclick(final View view) {
		//タイトルバーとシステムUIの表示/非表示を切り替える
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (topLayout.getVisibility() == View.GONE) {
					topLayout.setVisibility(View.VISIBLE);
					isShow = true;
					mainView.setFitsSystemWindows(true);
					showSystemUI();
				} else {
					topLayout.setVisibility(View.GONE);
					mainView.setFitsSystemWindows(false);
					isShow = false;
					hideSystemUI();
				}
			}
		},300);
	}

	//status barのfullscreen用
	private void hideSystemUI() {
		// Below KitKat only low-profile and fullscreen are available. From KitKat on, the
		// navigation bar is hidden too, and sticky immersive mode lets a swipe show the bars
		// temporarily. The layout flags keep the content sized as if the bars were absent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { 
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_FULLSCREEN); 
		} else { 
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ); 
		} 
	}

	/**
	 * A visibility value of 0 clears every flag, so both the status bar and the navigation bar
	 * return.
	 */
	private void showSystemUI() {
		//システムUIを表示する
		mDecorView.setSystemUiVisibility(0);
	}

	//非表示状態でフォーカスを得たらシステムUIを再び隠す
	public void onWindowFocusChanged(boolean hasFocus) {
		// Re-hides the bars 50 ms after focus returns, for example after a dialog closes, but only
		// while in the hidden state.
		if(!isShow){
			if (hasFocus) { 
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideSystemUI();
					}
				}, 50);
			} 
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		PhotoUploadApplication appli =((PhotoUploadApplication)getActivity().getApplicationContext());
		// A non-zero offset records the next index. Dragging from page 3 toward 4 gives position 3
		// with offset 0.4, so 4 is stored; once settled, the offset is 0 and the position itself
		// is stored.
		if( positionOffset != 0){
			appli.setViewingImgIdx(position+1);
		}else{
			appli.setViewingImgIdx(position);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (photoPaths != null && photoPaths.size() > position) {
			String path = photoPaths.get(position).fileName;
			titleText.setText(Utils.getOriginalFileName(path));
			// findFragmentByPosition either returns the existing page or creates it, and that page
			// then starts its NAS check and load.
			mAdapter.findFragmentByPosition(mPager, position).loadStart();
		}
	}

	@Override
	public int getScreenId() {
		return R.layout.pager_image_detail;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			// The page count is read from photoPaths on every call.
			return photoPaths.size();
		}

		@Override
		public Fragment getItem(int position) {
			Logger.d("getItem position: "+position);
			
			FileInfo info = null;
			// An out-of-range position falls back to the first entry.
			if(getCount()>position){
				info = photoPaths.get(position);
			}else{
				info = photoPaths.get(0);
			}
			String path = info.fileName;
			// Names without "thumbnail_" are built from the last two segments of info.path, which
			// must contain at least two '/'-separated parts. For example, path "/DCIM/2020/05"
			// with "IMG_1.jpg" gives "thumbnail_2020-05-IMG_1.jpg".
			if(path.indexOf("thumbnail_") == -1){
				String[] pathArray = info.path.split("/");
				path = "thumbnail_"+ pathArray[pathArray.length - 2] +"-"+ pathArray[pathArray.length - 1] + "-" + info.fileName; 
			}
			FrgImageDetail f = FrgImageDetail.newInstance(path, mImageLoader, position);
			f.setParentFragment(FrgPhotoViewer.this);
			
			return f;
		}

		public FrgImageDetail findFragmentByPosition(ViewPager pager, int position) {
			return (FrgImageDetail) instantiateItem(pager, position);
		}
	}
	
	
	
	/**
	 * サムネイルビューアー MediaPager画像詳細の読み込み失敗を受け取り、ダイアログを表示する
	 * <p>
	 * Function： mMessageReceiver
	 * </p>
	 */	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// When the sender gives no message, the connect-failed text is used.
			int resId = intent.getIntExtra("LOADING_FAILED_MESSAGE", R.string.state_nas_connect_failed);

			final FragmentActivity activity = mActivity.get();

			// Failures arriving while the activity is gone or finishing, or while this fragment is
			// not resumed, are dropped without a dialog.
			if (activity == null || activity.isFinishing() || !isResumed()) {
				return;
			}

			new AlertDialog.Builder(activity).setMessage(resId).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Pops only when the back stack is not empty. Any exception is logged,
						// including the IllegalStateException that popBackStack throws after state
						// has been saved.
						if(getFragmentManager().getBackStackEntryCount()>0){
							getFragmentManager().popBackStack();
						}
					} catch (Exception e) {
						Timber.w(e);
					}
				}
			}).show();
		}
	};
}
