/*
 * Wraps a native library. Most methods are instance natives, with the fields sid, endOfSearch and
 * mTangoConnection kept on the object, and static natives such as startServer and stopServer. The
 * Java code adds listing: obtainItemList pages through a search with obtainItemListFirst and
 * obtainItemListNext, closes the search, then decodes names and filters entries. convertDateTime
 * unpacks packed date and time words into a Date.
 */
package com.zennolor.samba;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SmbCifs {

	public static final int STREAMING_PORT=8000;
	/**
	 * Runs once, when the class is first initialized; the native methods below can be used only
	 * after the library has loaded.
	 */
	static
	{
		try{
			System.loadLibrary("samba");
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	};
	/**
	 * Each of these constant groups is a set of plain ints numbered from 0 in declaration order.
	 */
	public static interface SmbSessionStatus
	{
		final int SessionStatusFailedToSetup=0;
		final int SessionStatusDisconnected=1;		
		final int SessionStatusProtocolNegotiated=2;		
		final int SessionStatusLoggedIn=3;
		final int SessionStatusConnectedToShare=4;		
	}
	public static interface SmbError
	{
		final int ErrorNone=0;
		final int ErrorParameterInvalid=1;
		final int ErrorGeneralSystemError=2;
		final int ErrorConnectionProblem=3;
		final int ErrorCryptoError=4;
		final int ErrorInvalidResponseMessage=5;
		final int ErrorUnsupported=6;
		final int ErrorSMBError=7;
	}
	
	public static interface SmbOperationStatus
	{
		final int OperationFailed=0;
		final int OperationSucceeded=1;
	}
	
	public static interface SmbCallbackStatus
	{
		final int CallbackStatusStart=0;
		final int CallbackStatusProgress=1;
		final int CallbackStatusPause=2;
		final int CallbackStatusRestart=3;
		final int CallbackStatusStop=4;
		final int CallbackStatusError=5;
		final int CallbackStatusEnd=6;
	}
	
	public static interface SmbItemType
	{
		final int ItemType_Directory=0;
		final int ItemType_File=1;
		final int ItemType_All=2;
	}
	public int sid;
	/**
	 * obtainItemList clears this before each search, and its paging loop runs only while it stays
	 * 0.
	 */
	public int endOfSearch;
	public int mTangoConnection = 1;
	
	/**
	 * 2*1024*1024 is 2,097,152 bytes. The field is static and not final, so a change here applies
	 * to every instance.
	 */
	public static int MAX_READ_SIZE = 2*1024*1024;
	public static int MAX_WRITE_SIZE = 2*1024*1024;
	public native int logon(String name,String pass,String lm);
	public native void logoff();
	public native int connectShare(String sharename);
	public native ArrayList<FileInfo> obtainFolderShare(String path);
	private native ArrayList<FileInfo> obtainItemListFirst(String path);
	private native ArrayList<FileInfo> obtainItemListNext(String path);
	public native int closeSearch(String path);
	public native int uploadFile(String filetoupload,String remoteFile,long fileSize,ReadWriteFileCallBack cb);
    public native int readFile(String fileToGet,String targetDownloadFilePath,int prevBuff,ReadWriteFileCallBack cb);	
	public native int deleteItems(String path,int type,Object[] data);
	public native int deleteItem(String path,int type,String filename);
	public native int renameItem(String path,String oldname,String newname);
	public native int createNewFolder(String path,String newfolder);
	public native void settext(String text);
	public native String getErrorMessage();
	public native FileInfo readAttributesFile (String path, int type,String filename);
	public native int setAttributesFile(String path, int type,String filename,FileInfo finf);
	public native void cancelFile();
	public static native int startServer(String username,String password,String sharename,String rootPath,int port);
	public static native void stopServer();
	public static native int precheck(String ourip);
	public static native void resetServer();
	
	
	/**
	 * Connects to the share, then lists its root by passing the empty path to obtainItemList.
	 */
	public ArrayList<FileInfo> obtainItemListOfSharedFolder(String sharename)
	{
		connectShare(sharename);
		
		return obtainItemList("");
	}
	
    /**
     * Returns a new list, which is empty rather than null when the first page is null. closeSearch
     * runs in every case, including when no page came back.
     */
    public ArrayList<FileInfo> obtainItemList(String path)
	{
		endOfSearch=0;
		ArrayList<FileInfo> items=obtainItemListFirst(path);
		if(items!=null)
		{
			// The loop stops only when endOfSearch becomes nonzero or obtainItemListNext returns
			// null; an empty page just continues it.
			while((endOfSearch==0) && (items.size() >=0))
			{
				ArrayList<FileInfo> page=obtainItemListNext(path);
				if(page==null)
					break;
				if(page.size()>0)
				{
					for(FileInfo entry:page)
					{
						items.add(entry);
					}
				}
			}
		}
		closeSearch(path);

		
		// Each entry's name and path are decoded here. Entries whose name or path holds a
		// surrogate character are then dropped, so three entries with one emoji name yield two.
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		if(items!=null)
			for(FileInfo fileinfo:items){
				fileinfo.stringConv();
				if (!fileinfo.IsEmojiContain())
				{
					list.add(fileinfo);
				}
			}
		
		return list;
	}

	
	/**
	 * Unpacks DOS-style words. In the date word, bits 9-15 are years after the 1980 base, bits 5-8
	 * are the month 1-12 and bits 0-4 are the day. In the time word, bits 11-15 are the hour, bits
	 * 5-10 the minute and bits 0-4 two-second units.
	 */
	public static Date convertDateTime(int fileDate,int fileTime)
	{		
		 Calendar cal = Calendar.getInstance 
		    (TimeZone.getDefault()); 
		  
		  // The fields are taken in the default zone. MILLISECOND is cleared, so equal date and
		  // time words give equal dates.
		  cal.setTimeZone(TimeZone.getDefault());
		  cal.set(Calendar.MILLISECOND,0);
		  int year=((fileDate & 0xfe00)>>9);
		  cal.set(Calendar.YEAR,1980+year);
		  int month=((fileDate & 0x01e0)>>5);
		  // Calendar months count from 0, so a stored month 3 becomes index 2. The Calendar is
		  // lenient by default, so a stored 0 rolls back to December of the year before.
		  cal.set(Calendar.MONTH,month-1);
		  int day=(fileDate & 0x001f);
		  cal.set(Calendar.DAY_OF_MONTH,day);
		  int hr=(fileTime & 0xf800)>>11;
		  cal.set(Calendar.HOUR_OF_DAY,hr);
		  int min=(fileTime & 0x07e0)>>5;
		  cal.set(Calendar.MINUTE,min);
		  // Seconds are stored halved, so five bits reach 62; a stored 7 gives 14.
		  int sec=(fileTime & 0x001f)*2;
		  cal.set(Calendar.SECOND,sec);
		  return cal.getTime(); 
	}

}
