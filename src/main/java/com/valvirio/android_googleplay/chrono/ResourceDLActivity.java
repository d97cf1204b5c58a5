/*
 * Decides at startup whether the game's resource files on external storage are ready, and either
 * opens AppActivity at once or asks the user to download them through the expansion downloader
 * service. A download runs in this order: ShowDownloadDialog creates the client stub, onResume
 * connects it, the confirm dialog's StartDownload starts the service, and onServiceConnected
 * obtains the remote proxy. After that, onDownloadStateChanged and onDownloadProgress drive the
 * progress dialog. On completion SaveInfo writes a small info file and StartMainActivity hands
 * over. Static flags and the native Encode routine tie these steps together, and Encode also
 * processes the info file and the main OBB header before they are checked.
 */
package com.valvirio.android_googleplay.chrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.view.SurfaceView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;

//------------------------------------------------------------------------------
public class ResourceDLActivity extends Activity implements IDownloaderClient
{
    /**
     * Prefixes passed to GetOBBFileName; MAIN_FILE names the file whose header CheckResourceFile
     * validates, and PATCH_FILE one that only has to be openable.
     */
    private static final String MAIN_FILE = "main";
    private static final String PATCH_FILE = "patch";

    /**
     * Kept under GetSDDataPath; SaveInfo writes it after a finished download, and LoadInfo reads
     * it to decide whether the files are already accepted.
     */
    private static final String INFO_FILE = "info.bin";
    /**
     * Packs the chars 'L','D','T','C' into an int with 'L' in the lowest byte; because
     * DataOutputStream writes big-endian, the unencoded bytes start 'C','T','D','L'.
     */
    private static final int INFO_HEADER = (('L'<<0)|('D'<<8)|('T'<<16)|('C'<<24));
    /**
     * Third int of the info file; LoadInfo rejects a file whose stored value differs.
     */
    private static final int INFO_VERSION = 1;

    // ダイアログID
    private static final int DIALOG_ID_DOWNLOAD_CONFIRM = 0;
    private static final int DIALOG_ID_DOWNLOADING = 1;
    private static final int DIALOG_ID_DOWNLOAD_FINISH = 2;
    private static final int DIALOG_ID_RETRY = 3;
    private static final int DIALOG_ID_ERROR = 4;

    // ステータス
    private boolean isRetry_ = false;
    /**
     * Static, so it outlives this activity instance within the process; StartDownload sets it and
     * the first STATE_COMPLETED callback clears it, so completion is handled once per started
     * download.
     */
    private static boolean isStartDownload_;
    /**
     * Set by InitResourceDL when the existing files pass the checks; DownloadResource reads it to
     * skip the download.
     */
    private static boolean isSuccess_;

    // ダウンロード関連
    private static String errorMsg_ = "";
    /**
     * Created in ShowDownloadDialog and still null when no download was offered, which is why
     * onResume and onStop test it first.
     */
    private IStub downloaderClientStub_;
    /**
     * Null until onServiceConnected; the retry button and the cellular-permission branch call it,
     * so they rely on the service having bound first.
     */
    private IDownloaderService remoteService_;

    // ダウンロード中ダイアログ
    private ProgressDialog progDialog_;
    /**
     * Advanced once per timer tick on the UI thread; its low two bits pick the dot suffix.
     */
    private int animTick_;
    private Timer animTimer_;

    //--------------------------------------------------------------------------
    /**
     * アクティビティ生成時に呼び出されます.<br>
     *
     * @param savedInstanceState 前回終了時の状態
     */
    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An empty SurfaceView is the only content; all interaction happens in dialogs.
        SurfaceView layoutView = new SurfaceView(this);
        setContentView(layoutView);

        // リソースDL
        DownloadResource();
    }

    //--------------------------------------------------------------------------
    /**
     * アクティビティ再開時に呼び出されます.<br>
     */
    //--------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // onCreate has already built the stub through ShowDownloadDialog, so connecting here
        // starts the service binding and client callbacks after the first resume.
        if (null != downloaderClientStub_)
        {
            // サービスとの通信を開始
            downloaderClientStub_.connect(this);
        }
        super.onResume();
    }

    //--------------------------------------------------------------------------
    /**
     * アクティビティ停止時に呼び出されます.<br>
     */
    //--------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        // Stops callbacks while the activity is hidden; onResume reconnects.
        if (null != downloaderClientStub_)
        {
            // サービスとの通信を終了
            downloaderClientStub_.disconnect(this);
        }
        super.onStop();
    }

    //--------------------------------------------------------------------------
    /**
     * アクティビティ破棄時に呼び出されます.<br>
     */
    //--------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dots' timer runs on its own thread until it is cancelled.
        if (null != animTimer_)
            animTimer_.cancel();
    }

    //--------------------------------------------------------------------------
    /**
     * ダイアログ生成要求時に呼び出されます.<br>
     *
     * @param    id ダイアログID
     * @return    生成されたインスタンス
     */
    //--------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Activity.showDialog caches the result per id, so each branch normally runs only the
        // first time that id is shown; a null result makes showDialog show nothing.
        Dialog dialog = null;

        // ダウンロード確認ダイアログ
        if (DIALOG_ID_DOWNLOAD_CONFIRM == id)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
            builder.setMessage(getString(R.string.DOWNLOAD_START));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Starts the service and replaces this prompt with the progress dialog.
                        StartDownload();
                    }
                });
            builder.setNegativeButton(getString(R.string.NO),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // アプリ終了
                        finish();
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // 何も処理しない(再展開させないため)
                }
            });

            dialog = builder.create();
        }
        // ダウンロード中ダイアログ
        else if (DIALOG_ID_DOWNLOADING == id)
        {
            // Kept in a field so onDownloadStateChanged, onDownloadProgress and the timer can
            // update it.
            progDialog_ = new ProgressDialog(this);
            progDialog_.setTitle(getString(R.string.DOWNLOAD_TITLE));
            progDialog_.setMessage(getString(R.string.DOWNLOAD_DATA));
            progDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Temporary maximum until onDownloadProgress supplies the overall total.
            progDialog_.setMax(1);
            progDialog_.setCancelable(false);

            // ドットアニメーション用タイマー起動
            animTimer_ = new Timer();
            // Fires every 1000 ms after a 1000 ms delay on the Timer's own thread, so the dialog
            // change is posted to the UI thread.
            animTimer_.schedule(
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String[] textTable = new String[]{ "", ".", "..", "..." };
                                    // Low two bits cycle 0 to 3: tick 5 gives 5 & 3 = 1, so the
                                    // message ends in one dot, and the text repeats every four
                                    // seconds. The mask keeps the index in range even after the
                                    // int wraps negative.
                                    int idx = animTick_ & 3;
                                    progDialog_.setMessage(getString(R.string.DOWNLOAD_DATA) + textTable[idx]);
                                    animTick_++;
                                }
                            });
                    }
                },
                1000,
                1000);

            dialog = progDialog_;
        }
        // ダウンロード完了画面
        else if (DIALOG_ID_DOWNLOAD_FINISH == id)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
            builder.setMessage(getString(R.string.DOWNLOAD_COMPLETE));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        isSuccess_ = true;
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    isSuccess_ = true;
                }
            });

            dialog = builder.create();
        }
        // リトライ確認ダイアログ
        else if (DIALOG_ID_RETRY == id)
        {
            // Returns null while an earlier retry prompt is unanswered; only the Yes button clears
            // the flag.
            if (isRetry_)
            {
                return dialog;
            }
            isRetry_ = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
            builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        isRetry_ = false;
                        // Needs remoteService_ to have been set by onServiceConnected.
                        remoteService_.requestContinueDownload();
                    }
                });
            builder.setNegativeButton(getString(R.string.NO),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // アプリ終了
                        finish();
                    }
                });

            dialog = builder.create();
        }
        else if (DIALOG_ID_ERROR == id)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
            // The text is taken from errorMsg_ when the dialog is first built; showDialog reuses
            // that dialog for later calls with this id.
            builder.setMessage(errorMsg_);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // アプリ終了
                        finish();
                    }
                });
            // Cancelling also exits, though setCancelable(false) blocks the back key.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // アプリ終了
                    finish();
                }
            });

            dialog = builder.create();
        }
        return dialog;
    }

    //--------------------------------------------------------------------------
    /**
     * OBBファイル格納先のパスを取得します.<br>
     * アプリのパッケージ名に基づいて取得します.<br>
     *
     * @return OBBファイルの格納先パス
     */
    //--------------------------------------------------------------------------
    static String GetOBBDataPath()
    {
        // アプリのパッケージ名
        String pkgName = ResourceDLActivity.class.getPackage().getName();
        // OBBファイル格納先
        String path = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + pkgName + "/";

        // Ends in a slash so callers append a bare file name. The folder is named after this
        // class's Java package, not read from a Context.
        return path;
    }

    //--------------------------------------------------------------------------
    /**
     * OBBファイル名を取得します.<br>
     * アプリのパッケージ名に基づいて取得します.<br>
     *
     * @param mainOrPatch メインファイルかパッチファイルか指定
     *                    ("main" or "patch")
     * @return OBBファイル名
     */
    //--------------------------------------------------------------------------
    static String GetOBBFileName(String mainOrPatch)
    {
        // アプリのパッケージ名
        String pkgName = ResourceDLActivity.class.getPackage().getName();
        // OBBファイル名
        String fileName = mainOrPatch + ".205001." + pkgName + ".obb";

        // For "main" this yields "main.205001.<package>.obb", the expansion file naming with
        // 205001 in the version position.
        return fileName;
    }

    //--------------------------------------------------------------------------
    /**
     * OBB以外のファイルの格納先パスを取得します.<br>
     * アプリのパッケージ名に基づいて取得します.<br>
     *
     * @return ファイルの格納先パス
     */
    //--------------------------------------------------------------------------
    static String GetSDDataPath()
    {
        // アプリのパッケージ名
        String pkgName = ResourceDLActivity.class.getPackage().getName();
        // ファイル格納先
        String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + pkgName + "/files/";

        // The trailing slash lets INFO_FILE be appended directly; InitResourceDL creates this
        // folder, and DeleteGameData empties it.
        return path;
    }

    //--------------------------------------------------------------------------
    /**
     * パックファイル名を取得します.<br>
     *
     * @return パックファイル名
     */
    //--------------------------------------------------------------------------
    public static byte[] GetPackFileName()
    {
        // Only the main file's name, without its path, encoded in the platform default charset by
        // getBytes().
        String packFileName = GetOBBFileName(MAIN_FILE);
        return packFileName.getBytes();
    }

    //--------------------------------------------------------------------------
    /**
     * リソースダウンロードを初期化します.<br>
     */
    //--------------------------------------------------------------------------
    public void InitResourceDL()
    {
        // Reset first so a true left by an earlier run in the same process cannot skip the checks.
        isSuccess_ = false;

        // 保存情報ディレクトリ生成
        File dataDir = new File(GetSDDataPath());
        // Created up front so SaveInfo, here or after a download, can open the info file.
        if (!dataDir.exists())
        {
            dataDir.mkdirs();
        }

        // 保存情報の読み込み
        if (!LoadInfo())
        {
            // リソースファイル確認
            if (!CheckResourceFile())
            {
                // 既存のゲームデータ削除
                DeleteGameData();
            }
            else
            {
                // 既存のリソースがあるので何もしない
                isSuccess_ = true;
                // Both outer branches run the same file check, but only this one rewrites the info
                // file, because here the info file was missing or invalid while the OBB files
                // passed. A write failure is ignored and isSuccess_ stays true.
                try
                {
                    SaveInfo();
                }
                catch (Exception e) {}
            }
        }
        else
        {
            // リソースファイル確認
            if (!CheckResourceFile())
            {
                // 既存のゲームデータ削除
                DeleteGameData();
            }
            else
            {
                // 既存のリソースがあるので何もしない
                isSuccess_ = true;
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     * ダウンロードダイアログを表示します.<br>
     */
    //--------------------------------------------------------------------------
    public void ShowDownloadDialog()
    {
        // サービスとの通信を開始
        downloaderClientStub_ = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);

        // ダウンロード確認ダイアログ
        showDialog(DIALOG_ID_DOWNLOAD_CONFIRM);
    }

    //--------------------------------------------------------------------------
    /**
     * 既存のゲームデータを削除します.<br>
     */
    //--------------------------------------------------------------------------
    private static void DeleteGameData()
    {
        // Empties both folders. A missing folder is skipped, and every exception is swallowed, so
        // a partial delete still returns normally.
        try
        {
            // .OBBファイルと通常ファイルのデータを削除.
            File[] dirs = { new File(GetOBBDataPath()), new File(GetSDDataPath()) };
            for (int i = 0; i < dirs.length; i++)
            {
                if (null == dirs[i] || !dirs[i].exists())
                {
                    continue;
                }

                // Only direct entries are removed; File.delete fails on a non-empty subfolder, and
                // its result is not checked.
                File[] targetFiles = dirs[i].listFiles();
                if (null == targetFiles)
                {
                    // A null listing ends the method, so any folder after this one is left
                    // untouched.
                    return;
                }

                for (int fileIndex = 0; fileIndex < targetFiles.length; fileIndex++)
                {
                    targetFiles[fileIndex].delete();
                }
            }
        }
        catch (Exception e) {}
    }

    //--------------------------------------------------------------------------
    /**
     * エラーダイアログを表示します.<br>
     *
     * @param    errorMsg 表示するエラーメッセージ
     */
    //--------------------------------------------------------------------------
    void StartErrorDialog(String errorMsg)
    {
        // Held in a static field because onCreateDialog reads it when it builds the error dialog.
        errorMsg_ = errorMsg;
        showDialog(DIALOG_ID_ERROR);
    }

    //--------------------------------------------------------------------------
    /**
     * メインアクティビティを開始します.<br>
     */
    //--------------------------------------------------------------------------
    void StartMainActivity()
    {
        // Posted to the UI thread so it can be called from any thread; finish() removes this
        // activity so Back does not return to it.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Intent intent = new Intent(ResourceDLActivity.this, AppActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    //--------------------------------------------------------------------------
    /**
     * ダウンロードを開始します.<br>
     */
    //--------------------------------------------------------------------------
    private void StartDownload()
    {
        // Set before the service starts so that a STATE_COMPLETED callback is acted on.
        isStartDownload_ = true;
        // ダウンロード中ダイアログ
        showDialog(DIALOG_ID_DOWNLOADING);

        try
        {
            Intent launchIntent = getIntent();
            // Used for the downloader's notification. It reopens this activity in a new task,
            // clearing activities above it, and copies the launch intent's action and categories.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            // getCategories() is null when the launch intent had no categories.
            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // ダウンロードサービス起動
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                this,
                PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT),
                CustomDownloaderService.class);
            // Nothing to fetch, but continuing still needs a valid info file, otherwise the error
            // dialog ends the app. Any other result leaves the progress dialog up and waits for
            // callbacks.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
            {
                // 既存のリソースがある場合は、次回起動（次の画面）へ進める
                if(LoadInfo())
                {
                    //ファイルが存在し、情報も一致しているので既存のあるもの優先で次に進める
                    StartMainActivity();
                }
                else
                {
                    //タイトルからやり直す
                    StartErrorDialog(getString(R.string.ERROR));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, and the progress dialog stays shown.
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------
    /**
     * ダウンロードサービスとバインドされた時に呼び出されます.<br>
     *
     * @param    m サービスとのやり取りに使うメッセンジャ
     */
    //--------------------------------------------------------------------------
    public void onServiceConnected(Messenger m)
    {
        // Sending this activity's messenger back to the service is what routes state and progress
        // callbacks here.
        remoteService_ = DownloaderServiceMarshaller.CreateProxy(m);
        remoteService_.onClientUpdated(downloaderClientStub_.getMessenger());
    }

    //--------------------------------------------------------------------------
    /**
     * ダウンロードの状態が変化した時に呼び出されます.<br>
     *
     * @param    newState 新しい状態
     */
    //--------------------------------------------------------------------------
    public void onDownloadStateChanged(int newState)
    {
        // プログレスの不定表示フラグ
        boolean showProgress = true;

        // These early states keep showProgress true, so the bar stays indeterminate until
        // downloading starts.
        if ((IDownloaderClient.STATE_IDLE == newState) ||
            (IDownloaderClient.STATE_FETCHING_URL == newState) ||
            (IDownloaderClient.STATE_CONNECTING == newState))
        {
        }
        else if (IDownloaderClient.STATE_DOWNLOADING == newState)
        {
            // A determinate bar, filled in by onDownloadProgress.
            showProgress = false;
        }
        else if (IDownloaderClient.STATE_COMPLETED == newState)
        {
            // ダウンロード中以外の時は処理しない
            if (isStartDownload_)
            {
                // ダウンロード完了に状態を変更
                isStartDownload_ = false;

                // SaveInfo runs first so a later LoadInfo finds a matching file; if it throws,
                // AppActivity is not started and the error dialog ends the app.
                try
                {
                    // 保存情報を書き込み
                    SaveInfo();

                    // 次の画面を開始
                    StartMainActivity();
                }
                catch(Exception e)
                {
                    StartErrorDialog(getString(R.string.ERROR));
                }
            }
            // Returns before the indeterminate update below, leaving the bar as it was.
            return;
        }
        else if ((IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION == newState) ||
                 (IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION == newState))
        {
            // No prompt is shown: cellular use is allowed and the download resumed at once, which
            // needs remoteService_ to be bound.
            showProgress = false;
            // モバイル回線でのダウンロードを許可して続行させる
            remoteService_.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            remoteService_.requestContinueDownload();
        }
        else if (IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE == newState)
        {
            // ストレージ使用不可
            showProgress = false;
            StartErrorDialog(getString(R.string.SAVE_ERROR));
        }
        else
        {
            // Every other state, such as other pauses and failures, opens the retry prompt.
            showDialog(DIALOG_ID_RETRY);
        }

        if (null != progDialog_)
        {
            progDialog_.setIndeterminate(showProgress);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * ダウンロードの状況が更新されたときに呼び出されます.<br>
     *
     * @param    progress ダウンロードの進行状態
     */
    //--------------------------------------------------------------------------
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (null != progDialog_)
        {
            // Both values are narrowed to int; the maximum is set first so the progress stays
            // within it.
            progDialog_.setMax((int)(progress.mOverallTotal));
            progDialog_.setProgress((int)(progress.mOverallProgress));
        }
    }

    //--------------------------------------------------------------------------
    /**
     * .OBBファイルが既存かどうかをチェックします.<br>
     *
     * @return true=既存 false=なし
     */
    //--------------------------------------------------------------------------
    private static boolean CheckResourceFile()
    {
        boolean mainExist = false;
        boolean patchExist = false;

        {
            RandomAccessFile file = null;
            try
            {
                // The main file must yield 16 bytes whose first eight, after Encode, give a header
                // and the file's own length.
                String filePath = GetOBBDataPath() + GetOBBFileName(MAIN_FILE);
                file = new RandomAccessFile(filePath, "rw");

                int size = (int)file.length();
                byte[] data = new byte[16];
                // read may return fewer bytes than asked, so the loop keeps reading until all 16
                // are filled.
                for( int pos=0 ; pos<data.length ; )
                    pos += file.read(data, pos, data.length - pos);
                Encode(data, 0);
                int header = readLittleEndianInt(data, 0);
                int pakSize = readLittleEndianInt(data, 4);
                // The header must match 'A','R','C','1' packed little-endian, and the int at
                // offset 4 must equal the file length: a 5000000-byte file passes only if bytes
                // 4..7 read as 5000000.
                if (header == ('A'<< 0 | 'R'<< 8 | 'C'<<16 | '1'<<24) && size == pakSize)
                    mainExist = true;
                else
                    mainExist = false;
            }
            catch (Exception e)
            {
                // Any failure on the main file returns false at once and skips the patch check;
                // the finally block still runs.
                return false;
            }
            finally
            {
                try
                {
                    // file is null when the constructor threw, and the exception that follows is
                    // swallowed here.
                    file.close();
                }
                catch (Exception e) {}
            }
        }

        {
            RandomAccessFile file = null;
            try
            {
                String filePath = GetOBBDataPath() + GetOBBFileName(PATCH_FILE);
                // The patch file only has to open for reading; its contents are not checked.
                file = new RandomAccessFile(filePath, "r");
                patchExist = true;
            }
            catch (Exception e)
            {
                patchExist = false;
            }
            finally
            {
                try
                {
                    file.close();
                }
                catch (Exception e) {}
            }

        }

        // Both files must pass; a failed patch check alone makes InitResourceDL delete the game
        // data.
        if (mainExist && patchExist)
        {
            // 全て存在する場合
            return true;
        }

        return false;
    }

    //--------------------------------------------------------------------------
    /**
     * 保存情報を読み込みます.<br>
     *
     * @return true=既存 false=なし
     */
    //--------------------------------------------------------------------------
    static boolean LoadInfo()
    {
        boolean ret = false;

        DataInputStream dis = null;

        try
        {
            // The file written by SaveInfo holds three big-endian ints and one checksum byte, 13
            // bytes in all.
            dis = new DataInputStream(new FileInputStream(GetSDDataPath() + INFO_FILE));

            DataInputStream in;
            byte checkSum = 0;
            // available() serves as the file size for the buffer.
            byte saveData[] = new byte[dis.available()];
            {
                dis.read(saveData);
                dis.close();
                // Sums the stored bytes as they are on disk, all but the last, wrapping modulo 256
                // in the byte.
                for (int i=0 ; i<saveData.length-1 ; i++)
                {
                    checkSum += saveData[i];
                }
                // The whole buffer, last byte included, goes through Encode before the fields are
                // parsed.
                Encode(saveData, 0);
                in = new DataInputStream(new ByteArrayInputStream(saveData));
            }

            try
            {
                // Any mismatch returns false through the finally below. Fields must match, in
                // order, the header, 205001, INFO_VERSION, then the checksum.
                if(in.readInt() != INFO_HEADER)
                {
                    return false;
                }
                if(in.readInt() != 205001)
                {
                    return false;
                }
                if(in.readInt() != INFO_VERSION)
                {
                    return false;
                }
                if(checkSum != in.readByte())
                {
                    return false;
                }
            }
            finally
            {
                in.close();
            }

            // Reached only when all four checks pass; any exception, such as a missing file,
            // leaves ret false.
            ret = true;
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                // dis was already closed after reading, and a second close or a null dis is
                // absorbed by this catch.
                dis.close();
            }
            catch (Exception e) {}
        }

        return ret;
    }

    //--------------------------------------------------------------------------
    /**
     * 保存情報を書き込みします.<br>
     */
    //--------------------------------------------------------------------------
    static void SaveInfo() throws Exception
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            // Builds a 12-byte body in memory: three ints in big-endian order.
            out = new DataOutputStream(byteStream);

            // 情報ヘッダ
            out.writeInt(INFO_HEADER);
            // アプリバージョン
            out.writeInt(205001);
            // 情報バージョン
            out.writeInt(INFO_VERSION);
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception e) {}
            try
            {
                byteStream.close();
            }
            catch (Exception e) {}
        }

        // Closing the streams above does not discard the bytes already written to byteStream.
        byte[] saveData = byteStream.toByteArray(); 
        Encode(saveData, 0);

        // Sum of the encoded bytes wrapped to a byte: bytes summing to 300 store 44.
        byte checkSum = 0;
        for(int i=0 ; i<saveData.length ; i++)
        {
            checkSum += saveData[i];
        }

        FileOutputStream os = null;
        try
        {
            // Overwrites any existing info file. Open or write errors reach the caller after the
            // stream is closed.
            os = new FileOutputStream(GetSDDataPath() + INFO_FILE);
            os.write(saveData);
            os.write(checkSum);
        }
        finally
        {
            try
            {
                os.close();
            }
            catch (Exception e) {}
        }
    }

    //--------------------------------------------------------------------------
    /**
     * リソースダウンロードを開始します.<br>
     *
     * @return 成功=true 失敗=false
     */
    //--------------------------------------------------------------------------
    public boolean DownloadResource()
    {
        // Chooses from the files on storage between going straight to AppActivity and offering the
        // download; the return value is always true.
        InitResourceDL();
        if (isSuccess_)
        {
            // 次のアプリを開始
            StartMainActivity();
        }
        else
        {
            ShowDownloadDialog();
        }

        return true;
    }

    //--------------------------------------------------------------------------
    /**
     * バイト列からエンディアンを考慮してintに変換します.<br>
     *
     * @param  data 取り出すバイト列
     * @param  idx 開始インデックス
     * @return 変換された値
     */
    //--------------------------------------------------------------------------
    private static int readLittleEndianInt(byte[] data, int idx)
    {
        // data[idx] is the lowest byte. The lower three bytes are masked to stop sign extension,
        // and the top byte needs no mask because its extra bits shift out: bytes 0x10, 0x27, 0, 0
        // give 0x2710 = 10000.
        return
        (
            (data[idx + 3] << 24) |
            ((data[idx + 2] & 0xff) << 16) |
            ((data[idx + 1] & 0xff) << 8)  |
            ((data[idx + 0] & 0xff) << 0 )
        );
    }

    //--------------------------------------------------------------------------
    static { System.loadLibrary("encrypt"); }
    /**
     * Native routine from the library loaded in the static block; if that library cannot load,
     * class initialization fails. Every call here passes mode 0 and then reads the same array.
     */
    private static native void Encode(byte[] save, int mode);
}
