/*
 * Backs a grid of NAS photos and videos, one FileInfo per cell. Each cell shows a thumbnail from
 * an ImageLoader backed by a cache in "thumbs", a video badge and, in select mode, a select or
 * unselect icon. Selection is held as a list of file names, which selectFileInfo maps back to
 * FileInfo entries. storageCheck logs on to the NAS, adds up the sizes of the original files
 * behind the selected thumbnails and asks Utils whether that much space is free.
 */
package jp.wellavio.fotoclip.view.photo;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.PhotoUploadApplication;
import jp.wellavio.fotoclip.utils.MediaUtils;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.utils.imagecache.ImageCache;
import jp.wellavio.fotoclip.utils.imagecache.ImageLoader;

public class LazyImageAdapter extends BaseAdapter {
    public static final String IMAGE_CACHE_DIR = "thumbs";

    private final Context mContext;
    /**
     * 0 until setItemHeight gets the measured column width.
     */
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    private RelativeLayout.LayoutParams mImageViewLayoutParams;
    /**
     * The reference is swapped by setPhotoPaths and is also handed to the application object.
     */
    private volatile ArrayList<FileInfo> photoPaths = new ArrayList<>();
    private boolean selectMode = false;
    /**
     * Names are compared against FileInfo.fileName; the list passed to setSelectArray is kept as
     * is, not copied.
     */
    private List<String> selectArray = new ArrayList<>();

    private ImageLoader mThumbnailLoader;
    private int mImageThumbSize;

    public LazyImageAdapter(Context context) {
        super();
        mContext = context;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mImageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

        // Set up cache size
        ImageCache.ImageCacheParams cacheParams= new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
        // The memory cache may use 30% of the app's memory.
        cacheParams.setMemCacheSizePercent(0.3f); // Set memory cache to 30% of app memory

        mThumbnailLoader = new ImageLoader(context, mImageThumbSize);
        mThumbnailLoader.setCenterCrop(true);
        mThumbnailLoader.setLoadingImage(R.drawable.empty_photo);
        // The cast requires the context to be a FragmentActivity; any other Context throws
        // ClassCastException here.
        mThumbnailLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
    }

    public ImageLoader getThumbnailLoader() {
        return mThumbnailLoader;
    }

    public ArrayList<FileInfo> getPhotoPaths() {
        return photoPaths;
    }

    /**
     * A null list keeps the current one, which is still sent to the application.
     */
    public void setPhotoPaths(ArrayList<FileInfo> photoPathsList) {
        if (photoPathsList != null) {
            photoPaths = photoPathsList;
        }
        if (mContext != null)
            ((PhotoUploadApplication) mContext.getApplicationContext()).setPhotoPaths(photoPaths);
    }

    /**
     * Result follows the order of selectArray; a name matching several entries adds each of them.
     */
    public ArrayList<FileInfo> selectFileInfo() {
        ArrayList<FileInfo> fileInfoSelected = new ArrayList<>();
        for (String fileName : selectArray) {
            for (FileInfo fileInfo : photoPaths) {
                if (fileName.equals(fileInfo.fileName)) {
                    fileInfoSelected.add(fileInfo);
                }
            }
        }

        return fileInfoSelected;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return photoPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The first mNumColumns positions (the top row) get view type 1; while mNumColumns is 0,
        // every cell is type 0.
        return (position < mNumColumns) ? 1 : 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions, so they stay stable only as long as the list is not reordered.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        FileInfo fileInfo = getItem(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_item, container, false);
        }

        // The thumbnail view in gridview_item must be a RecyclingImageView or this cast throws.
        ImageView imageView = (RecyclingImageView) convertView.findViewById(R.id.thumbnail);
        ImageView videoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
        TextView duration = (TextView) convertView.findViewById(R.id.duration);
        ImageView selectIcon = (ImageView) convertView.findViewById(R.id.selectIcon);
        if (selectMode) {
            selectIcon.setVisibility(View.VISIBLE);
            if (selectArray.contains(fileInfo.fileName)) {
                selectIcon.setImageResource(R.drawable.select_icon);
            } else {
                selectIcon.setImageResource(R.drawable.unselect_icon);
            }
        } else {
            selectIcon.setVisibility(View.INVISIBLE);
        }


        // The video check uses the original file name that Utils derives from the stored thumbnail
        // name.
        String imageUrl = Utils.getOriginalFileName(fileInfo.fileName);
        if (MediaUtils.isVideo(imageUrl)) {
            videoIcon.setVisibility(View.VISIBLE);
            duration.setVisibility(View.INVISIBLE);
        } else {
            videoIcon.setVisibility(View.INVISIBLE);
            duration.setVisibility(View.INVISIBLE);
        }

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        // Check the height matches our calculated column width
        if (imageView.getLayoutParams().height != mItemHeight) {
            imageView.setLayoutParams(mImageViewLayoutParams);
        }

        // Both branches load the same cache key, "path-Split-fileName"; only photos show the
        // progress bar while loading.
        if (!MediaUtils.isVideo(imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            mThumbnailLoader.loadImage(fileInfo.path + "-Split-" + fileInfo.fileName, imageView, progressBar, false);
        } else {
            progressBar.setVisibility(View.GONE);
            mThumbnailLoader.loadImage(fileInfo.path + "-Split-" + fileInfo.fileName, imageView, progressBar, false);
        }

        return convertView;
    }

    /**
     * Sets the item height. Useful for when we know the column width so the height can be set
     * to match.
     */
    public void setItemHeight(int height) {
        // Returning early on an unchanged height avoids resizing the loader and redrawing the
        // whole grid.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);
        mThumbnailLoader.setImageSize(height);
        notifyDataSetChanged();
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectArray(List<String> selectArray) {
        this.selectArray = selectArray;
    }

    public List<String> getSelectArray() {
        return selectArray;
    }

    /**
     * Returns the Utils.checkMemoryAvaiable result for the total size found; if the logon fails,
     * the total stays 0 and that is what is checked.
     */
    public boolean storageCheck(NasSettings nasSettings, SmbCifs smbCifs) {
        long downloadSize = 0;
        ArrayList<FileInfo> listFileInfo = this.selectFileInfo();
        int nRet = smbCifs.logon(nasSettings.getIp(), nasSettings.getUsername(), nasSettings.getPassword());
        // 3: logon succeeded
        if (nRet == 3) {
            smbCifs.connectShare(nasSettings.getShare());
            for (FileInfo fileInfo : listFileInfo) {
                // replace removes every "thumbnail_" in the name, not only a leading one.
                String fileName = fileInfo.fileName.replace("thumbnail_", "");
                String path = Utils.getPathUnderBase(fileName, nasSettings.getPath());
                String originalFileName = Utils.getOriginalFileName(fileName);
                ArrayList<FileInfo> listFileTmp = smbCifs.obtainItemList(path);
                for (FileInfo fileTmp : listFileTmp) {
                    // The match ignores case and the first hit per file counts, so selecting files
                    // of 10 and 20 bytes checks for 30.
                    if (originalFileName.toUpperCase().equals(fileTmp.fileName.toUpperCase())) {
                        downloadSize += fileTmp.fileSize;
                        break;
                    }
                }
            }
        }

        return Utils.checkMemoryAvaiable(downloadSize);
    }
}
