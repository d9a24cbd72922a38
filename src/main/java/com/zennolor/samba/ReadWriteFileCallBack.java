/*
 * One method takes a buffer slice and a string; the other returns bytes for an offset and length.
 */
package com.zennolor.samba;

public interface ReadWriteFileCallBack {
	public void callBack(byte[] buf,int off,int len,String sambabuf);
	public byte[] callBackUpload(long off,int len);
}
