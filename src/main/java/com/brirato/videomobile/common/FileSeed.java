/*
 * Holds one download's source, target file name, byte counts and state, and reports progress to a
 * Handler. setState, checkState and reset move mState among the status constants, with checkState
 * deriving it from the sizes. mCode counts transitions into stopped or error states until reset.
 */
package com.brirato.videomobile.common;

import android.os.Handler;

import java.io.Serializable;

/**
 * 下载任务信息
 */
public class FileSeed implements Serializable {

	/**
	 * 文件下载状态：开始获取信息
	 */
	public static final int GET_INFO = 1;

	/**
	 * 文件下载状态：正在下载
	 */
	public static final int DOWNLOADING = 2;

	/**
	 * 文件下载状态：等待下载
	 */
	public static final int DOWNLOAD_WAITING = 3;

	/**
	 * 文件下载状态：已经结束
	 */
	public static final int DOWNLOAD_FINISH = 4;

	/**
	 * 文件下载状态：表示终止、取消
	 */
	public static final int DOWNLOAD_STOP = 5;

	/**
	 * 文件下载状态：表示下载失败
	 */
	public static final int DOWNLOAD_ERROR = 6;

	/**
	 * 文件下载状态：表示安装
	 */
	public static final int INSTALLING = 10;

	private static final long serialVersionUID = -2310344972667731378L;

	/**
	 * 文件包名
	 */
	public String mPkg;

	/**
	 * 下载地址
	 */
	public String mDownUrl;

	/**
	 * 文件名称
	 */
	public String mFileName;

	/**
	 * 文件大小
	 */
	public int mFileSize;

	/**
	 * 已下载文件大小
	 */
	public int mDownSize;

	/**
	 * 是否已安装
	 */
	public boolean mHasInstall;

	public String mSoftName;

	/**
	 * 软件Icon下载地址
	 */
	public String mIconUrl;

	/**
	 * 文件状态
	 */
	public int mState = GET_INFO;

	/**
	 * Incremented by setState on each stop or error and zeroed by reset; copySeed does not carry
	 * it over.
	 */
	public int mCode;

	public Handler mHandler;

	/**
	 * The file name is fixed whatever the URL, so every seed saves to the same path.
	 */
	public FileSeed(String url) {
		this.mFileName = "VideoMobile2.0";
		Util.iofLog("FileSeed", "=========mFileName==================" + mFileName, "e");
		this.mDownUrl = url;
	}

	public String getSavePath() {
		return Util.PATH_SAVE;
	}

	public String getAbsolutePath() {
		// Joined with no separator added between directory and file name.
		return Util.PATH_SAVE + mFileName;
	}

	public void downSize(int downSize) {
		this.mDownSize += downSize;
	}

	public int getDownPer() {
		int per = 0;
		if (mFileSize > 0 && mDownSize > 0) {
			// The product is computed in long because mDownSize * 100 overflows int once mDownSize
			// passes about 21 million; 512 of 2048 bytes gives 25.
			per = (int) ((long) mDownSize * 100 / mFileSize);
		}
		return per;
	}

	public boolean isState(int state) {
		return (mState == state);
	}

	public void setState(int state) {
		if (state == DOWNLOAD_STOP) {
			mCode++;
		}
		if (state == DOWNLOAD_ERROR) {
			mCode++;
		}
		mState = state;
	}

	/**
	 * Copies data and state but not mCode or mHandler, which stay as they were on this object.
	 */
	public void copySeed(FileSeed seed) {
		this.mPkg = seed.mPkg;
		this.mDownUrl = seed.mDownUrl;
		this.mFileName = seed.mFileName;
		this.mFileSize = seed.mFileSize;
		this.mDownSize = seed.mDownSize;
		this.mHasInstall = seed.mHasInstall;
		this.mSoftName = seed.mSoftName;
		this.mIconUrl = seed.mIconUrl;
		this.mState = seed.mState;
	}

	public void checkState() {
		// 已安装时不改变状态
		if (mHasInstall) {
			return;
		}

		// 判断文件大小，如果有则表示已下载过，表示结束或终止状态
		if (this.mFileSize > 0) {
			if (this.mDownSize >= this.mFileSize) {
				mState = DOWNLOAD_FINISH;
			} else {
				mState = DOWNLOAD_STOP;
			}
		} else {
			mState = GET_INFO;
		}
	}

	public void sendMsg() {
		if (mHandler != null) {
			// Sends an empty message with what value 1000 to the handler, if one is set.
			mHandler.sendEmptyMessage(1000);
		}
	}

	public void reset() {
		// After reset, checkState yields GET_INFO because the size is no longer positive; mState
		// is 0 until then, which matches no constant.
		this.mFileSize = -1;
		this.mDownSize = 0;
		this.mState = 0;
		mCode = 0;
	}

}
