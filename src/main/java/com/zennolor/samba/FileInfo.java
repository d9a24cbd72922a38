/*
 * Holds one directory entry's metadata as public fields: times as low/high int pairs, attributes,
 * allocation and end-of-file pairs, link and delete-pending values, plus name, path and size. Name
 * and path can arrive as UTF-8 byte arrays. stringConv turns them into strings, and only after
 * that can IsEmojiContain test them. deepCopy builds a second holder from the plain fields.
 */
package com.zennolor.samba;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class FileInfo implements Serializable{
	private static final long serialVersionUID = -4762410238763206305L;

	
	/**
	 * Leaves every field at its default of zero, null or false; deepCopy starts from this.
	 */
	public FileInfo() {
    }
	
	/**
	 * Copies each argument into the field of the same name. The byte arrays stay null and
	 * isSelected stays false, so fileName and path come straight from the caller on this path.
	 */
	public FileInfo(int lowCreationTime, int highCreationTime, 
			int lowLastAccessTime, int highLastAccessTime, 	
			int lowLastWriteTime, int highLastWriteTime, 	
			int lowLastChangeTime, int highLastChangeTime, 
			int extFileAttributes, int lowAllocationSize, 
			int highAllocationSize, int lowEndOfFile, 
			int highEndOfFile, int numberOfLinks,
			int deletePending, int directory,
			int eaSize, int fileNameLength, 
			String fileName, String path, long fileSize)
	{
		this.lowCreationTime= lowCreationTime;
		this.highCreationTime=highCreationTime; 
		this.lowLastAccessTime=lowLastAccessTime; 
		this.highLastAccessTime=highLastAccessTime;
		this.lowLastWriteTime=lowLastWriteTime; 
		this.highLastWriteTime=highLastWriteTime; 
		this.lowLastChangeTime=lowLastChangeTime; 
		this.highLastChangeTime=highLastChangeTime;
		this.extFileAttributes=extFileAttributes; 
		this.lowAllocationSize=lowAllocationSize; 
		this.highAllocationSize=highAllocationSize; 
		this.lowEndOfFile=lowEndOfFile;
		this.highEndOfFile=highEndOfFile; 
		this.numberOfLinks=numberOfLinks;
		this.deletePending=deletePending; 
		this.directory=directory;
		this.eaSize=eaSize; 
		this.fileNameLength=fileNameLength;
		this.fileName=fileName; 
		this.path=path; 
		this.fileSize=fileSize;
	}
	/**
	 * Decodes fileNameByte and pathByte as UTF-8 into fileName and path, dropping each array after
	 * use so the bytes can be freed. Both arrays must be set when it is called, so it is meant to
	 * run once per entry. The catch never runs, because every Java platform supports UTF-8.
	 */
	public void stringConv()
	{
		try {
			this.fileName=new String(fileNameByte,"UTF-8");
			fileNameByte=null;
			this.path=new String(pathByte,"UTF-8");
			pathByte=null;
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Checks fileName first and path only when the name has no match. Both must be non-null, as
	 * they are after stringConv.
	 */
	public boolean IsEmojiContain()
	{
		
		if(IsEmojiContain(fileName))
			return true;
		else
			return IsEmojiContain(path);
	}
	
	/**
	 * Any UTF-16 surrogate half counts as a match, so every character outside the Basic
	 * Multilingual Plane qualifies, not only emoji. A pair is caught at its high half, and an
	 * empty string gives false.
	 */
	private boolean IsEmojiContain(String str)
	{
		for (char ch : str.toCharArray())
		{
			if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.LOW_SURROGATES)
				return true;
			if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HIGH_SURROGATES)
				return true;
		}
		return false;
	}
	
	
    /**
     * Copies every field except fileNameByte, pathByte and isSelected, so the copy has null byte
     * arrays and is not selected. The String fields are shared, which is harmless because strings
     * are immutable.
     */
    public FileInfo deepCopy()
	{
		FileInfo src=this;
		FileInfo dest=new FileInfo();
		
		dest.lowCreationTime= src.lowCreationTime;
		dest.highCreationTime=src.highCreationTime; 
		dest.lowLastAccessTime=src.lowLastAccessTime; 
		dest.highLastAccessTime=src.highLastAccessTime;
		dest.lowLastWriteTime=src.lowLastWriteTime; 
		dest.highLastWriteTime=src.highLastWriteTime; 
		dest.lowLastChangeTime=src.lowLastChangeTime; 
		dest.highLastChangeTime=src.highLastChangeTime;
		dest.extFileAttributes=src.extFileAttributes; 
		dest.lowAllocationSize=src.lowAllocationSize; 
		dest.highAllocationSize=src.highAllocationSize; 
		dest.lowEndOfFile=src.lowEndOfFile;
		dest.highEndOfFile=src.highEndOfFile; 
		dest.numberOfLinks=src.numberOfLinks;
		dest.deletePending=src.deletePending; 
		dest.directory=src.directory;
		dest.eaSize=src.eaSize; 
		dest.fileNameLength=src.fileNameLength;
		dest.fileName=src.fileName; 
		dest.path=src.path; 
		dest.fileSize=src.fileSize;
		
		
		return dest;
	}
	
	/**
	 * Raw UTF-8 name bytes, held only until stringConv decodes them and sets this to null.
	 */
	public byte[] fileNameByte;
	public int lowCreationTime;
	public int highCreationTime;
	public int lowLastAccessTime;
	public int highLastAccessTime;
	public int lowLastWriteTime;
	public int highLastWriteTime;
	public int lowLastChangeTime;
	public int highLastChangeTime;
	public int extFileAttributes;
	public int lowAllocationSize;
	public int highAllocationSize;
	public int lowEndOfFile;
	public int highEndOfFile;
	public int numberOfLinks;
	public int deletePending;
	public int directory;
	public int eaSize;
	public int fileNameLength;
	public byte[] pathByte;
	public String fileName;
	public String path;
	public long fileSize;
	
	/**
	 * Set by neither constructor nor deepCopy, so it starts false on every new or copied entry.
	 */
	public boolean isSelected;

}
