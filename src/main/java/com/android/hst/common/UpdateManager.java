/*
 * Runs a two-step update flow across threads. queryVersionInfo fetches version data on a worker
 * thread into static fields and then signals a screen's handler; that screen then calls
 * checkUpdate on the UI thread, which reads the same static fields to offer the download.
 * showDownloadDialog streams the package on another worker thread, posts progress to the main
 * looper, and starts InstallAppActivity when the download completes. The static downloading flag
 * and the per-instance cancelDownload flag coordinate the UI thread with the download thread.
 */
package com.android.hst.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.activity.InstallAppActivity;
import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.SettingManagementActivity;
import com.android.yishua.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Checks the back end for a newer version of the app, offers it, downloads the package to the
 * place InstallAppActivity opens it from and starts InstallAppActivity.
 * Flag 1 is the check at login (LoginActivity's handler), flag 2 the check from the settings
 * menu (SettingManagementActivity's handler, or MainMenuActivity's for its settings page).
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String VERSION_URL = "https://pay.example/mpos/api/basemgr/getVersion";
    /** The file InstallAppActivity hands to the package installer. */
    private static final String SAVE_PATH = "/sdcard/mpos_app/";
    /**
     * download writes here, and SAVE_PATH is created first, because FileOutputStream cannot create
     * missing directories.
     */
    private static final String APK_FILE = SAVE_PATH + "MPOS.apk";

    private final Context context;
    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread
     * whichever thread built this object.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Shared: one screen's manager asks for the version, another screen's manager offers it.
    private static int newVersionCode = -1;
    private static String newVersionName = "";
    private static String downloadUrl = "";
    /**
     * Static so every instance sees a running download, and volatile because the download thread
     * clears it while checkUpdate reads it on the UI thread.
     */
    private static volatile boolean downloading = false;
    /**
     * Set by the dialog's cancel button on the UI thread and read by the download loop on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelDownload = false;
    /**
     * Built in showDownloadDialog; the progress runnables posted from download update these views.
     */
    private AlertDialog downloadDialog;
    private ProgressBar progressBar;
    private TextView percentText;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Asks the back end for its newest version off the UI thread. If it is newer than the
     * installed one, the caller's handler gets its UpdateAppToast and then calls checkUpdate.
     * With flag 2 the "checking" dialog is closed and the user is told when nothing is newer.
     */
    public void queryVersionInfo(final int flag, final Activity activity) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // false covers network errors, a non-200 status and a respCode other than "0000".
                boolean answered = fetchVersion();
                // isUpdate compares the static newVersionCode that fetchVersion has just stored.
                if (answered && isUpdate()) {
                    // Flag 1 signals LoginActivity's handler without closing a dialog. Any other
                    // flag picks the handler by the activity's type, and MainMenuActivity's is
                    // used for every activity that is not a SettingManagementActivity.
                    if (flag == 1) {
                        send(LoginActivity.UiHandler, LoginActivity.UpdateAppToast);
                    } else if (activity instanceof SettingManagementActivity) {
                        PosApplication.dialogToastDismiss(activity);
                        send(SettingManagementActivity.UiHandler,
                                SettingManagementActivity.UpdateAppToast);
                    } else {
                        PosApplication.dialogToastDismiss(activity);
                        send(MainMenuActivity.UiHandler, MainMenuActivity.UpdateAppToast);
                    }
                } else if (flag == 2) {
                    PosApplication.dialogToastDismiss(activity);
                    toast(answered ? R.string.is_the_latest_version
                            : R.string.unable_to_connect_to_the_server);
                }
            }
        }).start();
    }

    /** Offers the newer version found by queryVersionInfo; runs on the UI thread. */
    public void checkUpdate(int flag) {
        // A running download takes priority, so no second download is offered while one is in
        // progress.
        if (downloading) {
            toast(R.string.is_downloading);
        } else if (isUpdate()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.soft_update_title)
                    .setMessage(context.getString(R.string.soft_update_info) + " " + newVersionName)
                    .setPositiveButton(R.string.soft_update_updatebtn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The download starts only from the positive button; "later"
                                    // just closes the offer.
                                    showDownloadDialog();
                                }
                            })
                    .setNegativeButton(R.string.soft_update_later,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } else if (flag == 2) {
            // Only the settings check, flag 2, reports that nothing is newer.
            toast(R.string.soft_update_no);
        }
    }

    /** POSTs the login triplet to getVersion; true when the back end answered "0000". */
    private boolean fetchVersion() {
        HttpPost httpPost = new HttpPost(VERSION_URL);
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Sends the credentials held in PosApplication's static fields.
            nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
            nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
            nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            JSONObject json = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
            Log.e(TAG, "fetchVersion(), json == " + json);
            // optString returns "" for a missing respCode, so the check fails instead of throwing.
            if (!"0000".equals(json.optString("respCode"))) {
                return false;
            }
            // getInt and getString throw when versionCode or url is missing, and the catch below
            // turns that into false. versionName is optional.
            newVersionCode = json.getInt("versionCode");
            newVersionName = json.optString("versionName");
            downloadUrl = json.getString("url");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "fetchVersion(), " + e);
            return false;
        }
    }

    private boolean isUpdate() {
        try {
            // For example, installed 5 and server 6 gives true; server 5 gives false.
            int installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            return newVersionCode > installed;
        } catch (Exception e) {
            Log.e(TAG, "isUpdate(), " + e);
            return false;
        }
    }

    private void showDownloadDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
        percentText = (TextView) view.findViewById(R.id.precent_progress);
        downloadDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.soft_updating)
                .setView(view)
                .setNegativeButton(R.string.soft_update_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The loop stops before its next read. download then returns
                                // false, and because cancelDownload is true no error toast is
                                // shown.
                                cancelDownload = true;
                            }
                        }).create();
        downloadDialog.show();
        // Reset before each download so an earlier cancel does not stop this one. Both flags are
        // set on the UI thread before the worker starts.
        cancelDownload = false;
        downloading = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean done = download();
                // Cleared before anything else, so checkUpdate can offer the update again even if
                // this download failed.
                downloading = false;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Dialogs must be dismissed on the UI thread, so this is posted.
                        downloadDialog.dismiss();
                    }
                });
                if (done) {
                    Intent intent = new Intent(context, InstallAppActivity.class);
                    // Required because the context may not be an Activity, and starting an
                    // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (!cancelDownload) {
                    toast(R.string.unable_to_connect_to_the_server);
                }
            }
        }).start();
    }

    /** Writes the package to APK_FILE; false on an error or when the user cancelled. */
    private boolean download() {
        try {
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(
                    new HttpGet(downloadUrl));
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            HttpEntity entity = httpResponse.getEntity();
            // getContentLength returns a negative value when the length is unknown. The percentage
            // then stays 0.
            final long length = entity.getContentLength();
            new File(SAVE_PATH).mkdirs();
            InputStream in = entity.getContent();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(APK_FILE);
                byte[] buffer = new byte[4096];
                long count = 0;
                int read;
                // cancelDownload is checked before each read, so a cancel takes effect within one
                // 4096-byte chunk.
                while (!cancelDownload && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    // Computed in long, so count*100 cannot overflow int. For example, 500,000 of
                    // 2,000,000 bytes gives 25.
                    final int percent = length > 0 ? (int) (count * 100 / length) : 0;
                    // One UI update is posted per chunk read.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setProgress(percent);
                            percentText.setText(percent + "%");
                        }
                    });
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                in.close();
            }
            // true only when the stream reached its end without a cancel.
            return !cancelDownload;
        } catch (Exception e) {
            Log.e(TAG, "download(), " + e);
            return false;
        }
    }

    private void send(Handler handler, int what) {
        // Skips a null handler, so no message is sent when that screen's static handler is unset.
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private void toast(final int resId) {
        // Posted so worker threads can call toast; the toast itself is shown on the UI thread.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
