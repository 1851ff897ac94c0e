/*
 * Keeps the device awake while the activity lives and updates the app in place. On creation it
 * requests the version-check URL, parses the JSON reply into mCheckUrlBean, and on the UI thread
 * compares the server version with the installed versionCode. A newer version is downloaded either
 * at once or after the user confirms in a dialog. DownloadManager saves the APK to app-specific
 * storage, and UpdateRe installs it only when its package name and signatures match the running
 * app.
 */
package com.lordatra.aartext;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.mitazo.Logger;
import com.mitazo.api.IRequestCallBack;
import com.mitazo.api.okhttp.OkHttpRequestManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MitazoActivity {
    private static final int START = 1;
    private static final int START_DELAYED = 2;
    /**
     * Private "JZZT" preferences, where startDownload records the DownloadManager id under
     * "downloadId".
     */
    private SharedPreferences mJzztSp;
    private UpdateRe mUpdateRe;
    /**
     * Set by parseJson from the latest server reply. It stays null until a reply parses, and
     * isNeedUpdate returns early in that case.
     */
    private CheckUrlBean mCheckUrlBean;
    private PowerManager.WakeLock mWakeLock;
    private Context mContext;
    /**
     * Two-message loop. START acquires the wake lock and schedules START_DELAYED one minute (1000
     * * 60 ms) later, and START_DELAYED posts START again at once. The lock is therefore
     * re-acquired about every 60 seconds until onDestroy removes all messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    mWakeLock.acquire();
                    Logger.e(TAG, "start");
                    handler.sendEmptyMessageDelayed(START_DELAYED, 1000 * 60);
                    break;
                case START_DELAYED:
                    handler.sendEmptyMessage(START);
                    Logger.e(TAG, "start_delay");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mJzztSp = mContext.getSharedPreferences("JZZT", Context.MODE_PRIVATE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        // Not reference-counted: the loop acquires it every minute, onDestroy releases it once.
        mWakeLock.setReferenceCounted(false);
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(mContext,
                MobclickAgent.EScenarioType.E_UM_NORMAL);
        // The reply is handled in the request callback, which may start a download; its completion
        // is caught by the receiver registered just below.
        getCheckNewApp();

        mUpdateRe = new UpdateRe();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mUpdateRe, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);
        Logger.e(TAG,"onResume");
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        }
        // Clears any pending START or START_DELAYED before restarting, so returning to the
        // activity never runs two loops at once.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(START);
    }

    /**
     * Sends a GET to Contacts.checkUrl. On success it parses the body in the callback, then posts
     * the update decision to the UI thread because that step may show a dialog. A failure is only
     * logged, and since this runs only from onCreate, no further check happens until the activity
     * is created again.
     */
    private void getCheckNewApp() {
        OkHttpRequestManager.getInstance().get(Contacts.checkUrl, new IRequestCallBack() {
            @Override
            public void onSuccess(String response) {
                Logger.e(TAG,"response:"+response);
                parseJson(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isNeedUpdate();
                    }
                });
            }
            @Override
            public void onFailure(Throwable e) {
                Logger.e(TAG, "onFaile");
            }
        });
    }

    /**
     * Example: server version "5" against installed versionCode 4 gives 5 > 4. Flag "1" then
     * downloads without asking, and any other flag shows a dialog whose positive button starts the
     * download. An equal or lower version does nothing. A version string that is not an integer
     * makes Integer.valueOf throw NumberFormatException.
     */
    private void isNeedUpdate() {
        // 服务器未返回版本信息时不检查更新
        if (mCheckUrlBean == null || mCheckUrlBean.getInfo() == null) {
            return;
        }
        int verCode = getVerCode(mContext);
        if (Integer.valueOf(mCheckUrlBean.getInfo().getVersion()) > verCode) {
            if ("1".equals(mCheckUrlBean.getInfo().getFlag())) {
                startDownload();
            } else {
                new AlertDialog.Builder(this).setTitle("发现新版本").setMessage(mCheckUrlBean.getInfo().getContent()).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                }).setNegativeButton("取消", null).show();
            }
        }
    }

    /**
     * Downloads over Wi-Fi only, never while roaming, with a visible notification, into the app's
     * external Downloads directory under a fixed name. A file already at that path is deleted
     * first. The returned id is committed to preferences, and completion arrives as the broadcast
     * UpdateRe handles.
     */
    private void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mCheckUrlBean.getInfo().getDownloadUrl()));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("apk下载");
        request.setDescription("胶州展厅apk正在下载");
        request.setAllowedOverRoaming(false);
        File file = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/胶州展厅.apk");
        if (file != null && file.exists())
            file.delete();
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "胶州展厅.apk");
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);
        mJzztSp.edit().putLong("downloadId", downloadId).commit();
    }

    /**
     * Returns -1 when the package lookup fails, in which case any non-negative server version
     * counts as newer.
     */
    public static int getVerCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Builds a fresh bean and reads "info" only when "success" is "1". The "info" value is taken
     * as a string and parsed again as an object. A missing "flag" becomes 0 through optInt and is
     * stored as "0". Example: info {"version":"7","flag":1} yields version "7" and flag "1". If
     * the top-level parse throws, mCheckUrlBean keeps its previous value. If "info" fails to
     * parse, the new bean has no info and isNeedUpdate returns early.
     */
    private void parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            mCheckUrlBean = new CheckUrlBean();

            String message = jsonObject.optString("message");
            mCheckUrlBean.setMessage(message);
            String success = jsonObject.optString("success");
            mCheckUrlBean.setSuccess(success);
            if ("1".equals(success)) {
                String infor = jsonObject.optString("info");
                CheckUrlBean.InfoBean infoBean = new CheckUrlBean.InfoBean();

                JSONObject infoJson = new JSONObject(infor);
                String url = infoJson.optString("downloadUrl");
                infoBean.setDownloadUrl(url);
                String content = infoJson.optString("content");
                infoBean.setContent(content);
                String id = infoJson.optString("id");
                infoBean.setId(id);
                String version = infoJson.optString("version");
                infoBean.setVersion(version);
                int flag = infoJson.optInt("flag");
                infoBean.setFlag(flag + "");

                mCheckUrlBean.setInfo(infoBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the home screen instead of finishing, so the activity, its wake-lock loop and its
     * receiver stay alive.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the lock only if it is held, stops the loop by removing all handler messages, and
     * unregisters the download receiver.
     */
    @Override
    public void onDestroy() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(mUpdateRe!=null){
            unregisterReceiver(mUpdateRe);
            mUpdateRe=null;
        }
        super.onDestroy();
    }

    // 安装下载后的apk文件
    private void installApk(Context context) {

        // 获取下载文件
        File file = context
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/胶州展厅.apk");
        // Installs only when the file reads as an archive whose package name and signatures match
        // this app. The installer is opened with a file Uri.
        if (file != null && isSignedAsInstalled(context, file)) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri downloadFileUri = Uri.fromFile(file);
            installIntent.setDataAndType(downloadFileUri,
                    "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        } else {
            Logger.d("DownApkReceiver", "下载失败");
        }
    }

    // 下载的apk须与当前应用包名及签名一致
    private boolean isSignedAsInstalled(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // Returns false when the archive cannot be read, carries no signatures, or names a
        // different package.
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Compares the two signature sets, so order is ignored and duplicates collapse.
            // Installed {A} against archive {A} passes, and against archive {A, B} it fails.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 查看当前下载状态
     *
     * @param context
     * @param downloadApkId
     */
    private void checkDownloadStatus(Context context, long downloadApkId) {
        int status;
        // 查看下载状态
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadApkId);
        // Looks up the single download with this id. An id of -1 from a missing extra, or one
        // unknown to DownloadManager, gives an empty cursor, and then nothing happens.
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Only a successful download leads to installation. Running and failed states are
            // logged, and pending or paused states are ignored.
            switch (status) {
                case DownloadManager.STATUS_RUNNING:
                    // 下载中...
                    Logger.d("DownApkReceiver", "正在下载.....");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 下载完成
                    installApk(context);
                    break;
                case DownloadManager.STATUS_FAILED:
                    // 下载失败...
                    Logger.d("DownApkReceiver", "下载失败.....");
                    break;
            }
        }
        c.close();
    }

    /**
     * Handles ACTION_DOWNLOAD_COMPLETE while registered between onCreate and onDestroy. The id in
     * the intent, not the one saved in preferences, selects the download to inspect.
     */
    class UpdateRe extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断action是否为 下载完成的action
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                // 获取下载apk的id
                long downloadApkId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                checkDownloadStatus(context, downloadApkId);
            }
        }
    }
}
