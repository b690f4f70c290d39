/*
 * Holds one media file's path, background path, thumbnail path, width, height, length, name and
 * start time. The getters and setters do no checks. toString prints all eight fields through
 * Apache Commons Lang's ToStringBuilder, which makes instances easy to read in logs.
 */
package com.belrazo.binder.ui.vo;

public class MediaFileVO {
	private String mPath;
	private String mBackgroundPath;
	private String mThumbnailPath;
	private int mWidth;
	private int mHeight;
	private long mStartTime;
	private long mLength;
	private String mName;
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String path) {
		this.mPath = path;
	}
	
	public String getBackgroundPath() {
		return mBackgroundPath;
	}
	
	public void setBackgroundPath(String mBackgroungPath) {
		this.mBackgroundPath = mBackgroungPath;
	}
	
	public String getThumbnailPath() {
		return mThumbnailPath;
	}
	
	public void setThumbnailPath(String mThumbnailPath) {
		this.mThumbnailPath = mThumbnailPath;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}
	
	public long getLength() {
		return mLength;
	}
	
	public void setLength(long mLength) {
		this.mLength = mLength;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}
	
	@Override
	public String toString() {
		// The default ToStringBuilder style prints the class name and identity hash, then
		// name=value pairs in brackets; a null field prints as <null>.
		return new org.apache.commons.lang3.builder.ToStringBuilder(this)
			.append("mPath", mPath)
			.append("mBackgroundPath", mBackgroundPath)
			.append("mThumbnailPath", mThumbnailPath)
			.append("mWidth", mWidth)
			.append("mHeight", mHeight)
			.append("mStartTime", mStartTime)
			.append("mLength", mLength)
			.append("mName", mName)
			.toString();
	}
}
