/*
 * Pairs a displayed FileInfo with an optional original one. getSortFileInfo prefers the original
 * and getShowFileInfo prefers fileInfo, each falling back to the other, and both return null when
 * neither is set. With only fileInfo set, both getters return it.
 */
package jp.wellavio.fotoclip.model;

import com.zennolor.samba.FileInfo;

public class FileInfoSort {
    private FileInfo fileInfo;
    private FileInfo originalFileInfo;

    public FileInfoSort() {
        this.fileInfo = null;
        this.originalFileInfo = null;
    }

    public FileInfo getFileInfo() {
        return this.fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getOriginalFileInfo() {
        return this.originalFileInfo;
    }

    public void setOriginalFileInfo(FileInfo originalFileInfo) {
        this.originalFileInfo = originalFileInfo;
    }

    public FileInfo getSortFileInfo()
    {
        if(this.originalFileInfo != null)
        {
            return this.originalFileInfo;
        }else {
            return this.fileInfo;
        }
    }

    public FileInfo getShowFileInfo()
    {
        if(this.fileInfo != null)
        {
            return this.fileInfo;
        }else{
            return this.originalFileInfo;
        }
    }
}
