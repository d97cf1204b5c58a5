/*
 * Drives a multi-file download through a ResourceManager and passes its events to one
 * OnDownloadEventListener on the UI thread. startDownload stores the listener, clears any pending
 * abort and hands the file to ResourceManager.take with an anonymous handler. That handler works
 * out each target name and path and lets the listener change or skip them through onDownloadStart.
 * It then saves the file plainly or encrypted and turns each outcome into progress or completion
 * calls. abort raises a flag that is checked after a save returns and is reported as completion
 * type 9.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.os.Environment;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;

public class ResourceDownloader {
	/**
	 * Per-file settings that onDownloadStart may edit and return; the handler fills it with the
	 * name taken from the URL and with the directory and encryption flag chosen at construction.
	 */
	public class DownloadContext {
		public boolean isDownload;
		public String filename;
		public String saveDirectory;
		public boolean isEncrypt;
		public DownloadContext() {
			this.isDownload = true;
			this.filename = "";
			this.saveDirectory = "";
			this.isEncrypt = true;
		}
	}

	public interface OnDownloadEventListener {
		DownloadContext onDownloadStart(DownloadContext context, int index, int status);
		void onProgress(int type, int progress, String message, long totalLength, long progressLength, int progressInterval);
		void onComplete(int type, int result, String message, Exception e);
	}

	/**
	 * Both paths are computed once when the class is initialised, so ApiBase.getContext() must
	 * already return a context the first time this class is used.
	 */
	static String defaultSavingExternalDirectry = Environment.getExternalStorageDirectory() + "/Android/data/" + ApiBase.getContext().getPackageName() + "/";
	static String defaultSavingInternalDirectry = ApiBase.getContext().getFilesDir().getAbsolutePath() + "/";
	public static String getDefaultSavingExternalDirectry() {
		return defaultSavingExternalDirectry;
	}
	public static String getDefaultSavingInternalDirectry() {
		return defaultSavingInternalDirectry;
	}

	private static final String CLASSNAME = "ResourceDownloader";
	boolean isDefaultSaveExternal = true;
	boolean isDefaultSaveEncrypt = true;
	OnDownloadEventListener eventListener;
	ResourceManager resourceManager = null;
	private boolean isRequestAbort = false;

	public ResourceDownloader(final boolean isDefaultSaveExternal, final boolean isDefaultSaveEncrypt) {
		this(null, isDefaultSaveExternal, isDefaultSaveEncrypt);
	}
	public ResourceDownloader(final byte[] rsaPublicKey, final boolean isDefaultSaveExternal, final boolean isDefaultSaveEncrypt) {
		resourceManager = new ResourceManager(rsaPublicKey);
		this.isDefaultSaveExternal = isDefaultSaveExternal;
		this.isDefaultSaveEncrypt = isDefaultSaveEncrypt;
	}
	/**
	 * Posts to the UI thread, and the listener field is read only when the Runnable runs, so the
	 * call goes to whichever listener the latest startDownload stored.
	 */
	final void finish (final int type, final int result, final String message, final Exception e) {
		ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				eventListener.onComplete(type, result, message, e);
			}});
	}
	/**
	 * Maps a type to a result: type 0 reports result 0, and every other type, including the abort
	 * type 9, reports ResList.ERROR_SYSTEM.
	 */
	final void finish (final int type, final String message, final Exception e) {
		if (type == 0) finish(type, 0, message, e);
		else finish(type, ResList.ERROR_SYSTEM, message, e);
	}
	/**
	 * Consumes a pending abort: it reports the abort once and clears the flag, so a later check in
	 * the same download returns false.
	 */
	final boolean doAbort() {
		if (isRequestAbort) {
			// type 9 reports an aborted download
			finish(9, "Aborted.", null);
			isRequestAbort = false;
			return true;
		} else return false;
	}
	final void progress (final int doneType, final int progress, final String message, final long totalLength, final long downloaded, final int progressInterval) {
		ApiBase.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				eventListener.onProgress(doneType, progress, message, totalLength, downloaded, progressInterval);
			}});
	}

	/**
	 * Only raises the flag and forwards to the manager; the listener hears of the abort after the
	 * current save returns, through doAbort.
	 */
	public void abort() {
		if (resourceManager != null) {
			isRequestAbort = true;
			resourceManager.abort();
		}
	}
	public long getProgressInterval() { return resourceManager.getProgressInterval(); }
	public void setProgressInterval(final long progressInterval) { resourceManager.setProgressInterval(progressInterval); }

	/**
	 * Returns false without starting anything for a null or empty file or a null listener; true
	 * only means the work was handed to take, and the outcome arrives through the listener.
	 */
	public boolean startDownload(final String file, final OnDownloadEventListener listener) {
		if (file == null || file.equals("") || listener == null) return false;

		this.eventListener = listener;
		// An abort asked for before this download, or left by one that failed, is not this one's.
		isRequestAbort = false;
		resourceManager.take(file, new ResourceManager.OnResourceManagerEventListener() {

			int index = 0;
			String downloadFile;
			String saveFile;
			String filename;
			DownloadContext downloadContext;

			// Each call first advances index, so with a total count of 3 the calls handle index 1
			// and 2, and the third returns FINISHED without saving or reporting.
			int onDoneOnce() {
				if (resourceManager.getTotalCount() <= ++index) {
					return ResourceManager.FINISHED;
				}
				// File-level progress: the total count is passed as the total length and index as
				// the progressed length.
				progress(ResourceManager.IN_PROGRESS, index, "", resourceManager.getTotalCount(), index, 1);
				downloadFile = resourceManager.getLastUrl();
				saveFile = resourceManager.getLastFilepath();
				filename = downloadFile.substring(downloadFile.lastIndexOf("/") + 1);
				saveFile = saveFile.substring(0, saveFile.lastIndexOf("/") + 1) + filename;

				downloadContext = new DownloadContext();
				downloadContext.filename = filename;
				downloadContext.isDownload = true;
				downloadContext.saveDirectory = isDefaultSaveExternal ? defaultSavingExternalDirectry : defaultSavingInternalDirectry;
				downloadContext.isEncrypt = isDefaultSaveEncrypt;

				// A returned context replaces the defaults and rebuilds the path; returning null
				// skips saving this file and carries on with KEEP.
				DownloadContext dctx = eventListener.onDownloadStart(downloadContext, index, resourceManager.getTotalCount());
				if (dctx != null) {
					downloadContext = dctx;
					// Doubled slashes collapse, so directory /d/ with filename /b.png gives
					// /d/b.png.
					saveFile = (downloadContext.saveDirectory + downloadContext.filename).replaceAll("//", "/");
				} else {
					return ResourceManager.KEEP;
				}

				try {
					if (downloadContext.isEncrypt) resourceManager.saveEncryptFile(index, downloadFile, saveFile);
					else resourceManager.saveFile(index, downloadFile, downloadContext.saveDirectory, downloadContext.filename);
					// The abort flag is looked at only after a save finishes, so a requested abort
					// ends the run at the next file boundary with type 9.
					if (doAbort()) return ResourceManager.FINISHED;
				} catch (final GetResourceException e) {
					e.printStackTrace();
					if (e.type == ResourceManager.FINISHED) {
						finish(e.type, e.message, e);
						return e.type;
					} else {
						// A failure that carries its URL and is not BUFFERED is reported as
						// progress for that file, not as completion; other failures go to
						// onComplete through finish.
						if (e.hasUrl && e.type != ResourceManager.BUFFERED) {
							processResult(ResourceManager.IN_PROGRESS, index, e.getFailedUrl(), e.getFailedFileLength(), e.total, e.getFailedDownloaded());
							return e.type;
						} else {
							finish(e.type, e.message, e);
							return e.type;
						}
					}
				}
				return ResourceManager.KEEP;
			}
			@Override
			public void onDone() {
			}
			@Override
			public void onDoneOnce(int doneType, int doneTotalNum, int progress, int stage, String readFilepath, long fileLength, long total) {
				processResult(doneType, progress, readFilepath, fileLength, total, -1);
			}
			// A downloaded value of -1 means none was given, and fileLength is reported in its
			// place.
			void processResult(final int doneType, final int progress, final String readFilepath, final long fileLength, final long total, final long downloaded) {
				// Only some of the intermediate steps are reported
				final boolean drop = !(progress < resourceManager.getInterval() || total <= progress
						|| progress % 5 == 0);
				// A step is kept when progress is below the manager's interval, has reached total,
				// or is a multiple of 5; with interval 10 and total 50, steps 3, 15 and 50 are
				// reported and 12 is dropped.
				if (drop) return;
				progress(doneType, progress, readFilepath, total, (downloaded != -1) ? downloaded : fileLength, -1);
			}
			@Override
			public void onRedirected(final String redirectUrl, final int redirectCount) {
			}
		});
		return true;
	}
}
