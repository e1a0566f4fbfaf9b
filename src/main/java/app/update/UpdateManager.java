/*
 * Compares a server JSON response against the app's own version name and, when the remote version
 * is newer, keeps its download URL and version. showUpdateDialog then offers a download whose
 * confirm button queues the APK with the system DownloadManager into the public Downloads
 * directory. checkUpdate must succeed first, because it fills downloadUrl and apkName, which the
 * dialog, startDownload and installDownloaded all read. The id of the last queued download is kept
 * and exposed through getDownloadId.
 */
package app.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    private final static String xbikeDir = Environment.getExternalStorageDirectory().getPath() + "/xbike";
    private final static String apkPath = xbikeDir + "/bicyclexa.apk";

    private Dialog dialog;
    private Context context;
    private int progress;
    private String updateMessage = "有最新的软件包";
    private String extraPath = null;
    private String apkName = null;
    private DownloadManager manager = null;
    private long downloadId = 0;

    private ProgressBar progressBar = null;

    public UpdateManager(Context context) {
        setup(context, "", "");
    }

    private String serverUrl;

    private boolean pending = false;

    /**
     * Returns true when ver2 (remote) counts as newer than ver1 (local). An empty remote string,
     * or a different number of dot-separated parts, is treated as newer. Otherwise the parts are
     * compared numerically from left to right.
     */
    private boolean isNewerVersion(String ver1, String ver2) {


        if (ver2.isEmpty())
            return true;

        final String ver1Comp[] = ver1.split("\\.");
        final String ver2Comp[] = ver2.split("\\.");

        // Any part-count difference wins regardless of values, e.g. local "2.18.56" against remote
        // "2.18" returns true.
        if (ver2Comp.length != ver1Comp.length)
            return true;
        final int len = ver1Comp.length;
        for (int i = 0; i < len; i++) {
            int remotePart = Integer.parseInt(ver2Comp[i]); // 远程的
            int localPart = Integer.parseInt(ver1Comp[i]); // 本地的
            // The first nonzero difference decides, e.g. "2.18.56" against "2.19.0": 2-2=0, then
            // 19-18=1, so true. Identical versions fall through to false. A non-numeric part
            // throws NumberFormatException, which checkUpdate catches.
            int d = remotePart - localPart;
            if (d > 0)
                return true; // 远程版本高
            else if (d < 0)
                return false;
        }
        return false;
    }

    /**
     * Keeps the context used later for starting activities and fetching system services. The
     * constructor passes an empty host and path, so serverUrl is only the scheme prefix.
     */
    private void setup(Context context, String host, String path) {

        this.context = context;
        this.serverUrl = "http://" + host;
        final String uploadUrl = serverUrl + path;
    }

    /**
     * Silently returns if nothing exists at path. Otherwise it starts an activity for the file
     * with the package-archive MIME type.
     */
    private void installApk(String path) {
        File apkfile = new File(path);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    private String downloadUrl = null;
    private String latestVersion = null;



    /**
     * Message 1 pushes the progress field into progressBar when a bar is set, message 2 installs
     * from apkPath, and any other code is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressBar != null)
                        progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk(apkPath);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads "androidver" and, if it is newer than the local name, stores "androidurl", that
     * version and the fixed apkName, then returns true. A missing key or a non-numeric part is
     * logged and gives false, leaving values from an earlier success unchanged.
     */
    public boolean checkUpdate(JSONObject responseObj) {

        try {

            String verName = VersionUtil.getVersionName(context);

            Log.i("UpdateManager","Check version " + verName + "/" + responseObj.getString("androidver"));
            if (isNewerVersion(verName, responseObj.getString("androidver"))) {
                downloadUrl = responseObj.getString("androidurl");
                latestVersion = responseObj.getString("androidver");
                apkName = "bicyclexa.apk";

                return true;
            }


        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getApkName() {
        return apkName;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void installDownloaded() {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Resolves to Downloads/apkName, the same destination startDownload gives the
        // DownloadManager request.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getApkName())),
                "application/vnd.android.package-archive");

        // Needed because starting an activity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Builds the dialog on the passed context rather than the stored one, so the caller supplies a
     * context that can show windows.
     */
    public void showUpdateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMessage);

        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                String url = downloadUrl;
                Log.i("UpdateManager","To download " + url);

                // apkName serves as both the notification title and the file name inside
                // Downloads.
                startDownload(url, apkName, extraPath, apkName);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();

        dialog.show();
    }

    /**
     * Fetches the DownloadManager service once and reuses it. Each call overwrites downloadId with
     * the newest id, so only the last queued download is tracked.
     */
    public long enqueue(DownloadManager.Request request) {
        if (manager == null) {
            manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        downloadId = manager.enqueue(request);

        return downloadId;
    }

    /**
     * Queues url for download into Downloads/apkName, with a notification that stays after
     * completion. A URI the Request rejects, such as one without an http or https scheme, raises
     * IllegalArgumentException, which is logged; nothing is queued and downloadId keeps its old
     * value.
     */
    public void startDownload(String url, String title, String subPath, String apkName) {
        Uri uri = Uri.parse(url);
        try {

            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Makes sure the public Downloads directory exists before the request points its
            // destination there.
            file.mkdirs();

            DownloadManager.Request request = new DownloadManager.Request(uri);

            // 在通知栏中显示，默认就是显示的
            request.setTitle(title);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setShowRunningNotification(true);
            // 获取download的路径

            Log.i("UpdateManager","Download Path：" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "," + apkName);

            // Built from the apkName field rather than the parameter, so the two agree only when
            // checkUpdate set the same name.
            File mFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getApkName());

            // An existing file is deleted before enqueuing. The result of delete is ignored, so
            // the download is queued even if the delete fails.
            if (mFilePath.exists())
                mFilePath.delete();

            enqueue(request);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
