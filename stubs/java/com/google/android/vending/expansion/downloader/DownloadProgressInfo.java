// Stand-in for the APK expansion downloader library (not served by any registry): the progress
// that the download service reports, in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
