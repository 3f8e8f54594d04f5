/*
 * Receives the result of a PackageInstaller session install and acts on its status. A pending
 * status launches the system confirmation screen carried in the intent, and success is only
 * logged. Every other status, including a missing one, is logged and reported, then falls back to
 * opening the cached APK in the system installer through a FileProvider URI. The same fallback
 * runs when the confirmation screen cannot be launched.
 */
package com.galvozo.mobile.util;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * PackageInstaller 会话安装结果回调。
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "Updater";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status reads as Integer.MIN_VALUE, which lands in the default failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent ui = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (ui != null) {
                    // A receiver's context is not an activity, so the confirmation screen needs a
                    // new task.
                    ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(ui);
                    } catch (Exception e) {
                        Log.e(TAG, "拉起安装确认框失败", e);
                        // 走兜底：调用系统安装器
                        fallbackToSystemInstaller(context);
                    }
                } else {
                    // extra_intent 缺失，直接走兜底
                    fallbackToSystemInstaller(context);
                }
                // This line is logged even when the fallback ran instead.
                Log.i(TAG, "会话安装：等待用户确认");
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i(TAG, "会话安装：成功");
                break;
            default:
                Log.e(TAG, "会话安装：失败 code=" + status + " msg=" + msg);
                Updater.report("会话安装失败", "code=" + status + " msg=" + msg);
                fallbackToSystemInstaller(context);
                break;
        }
    }

    /** 兜底：调用系统 ACTION_VIEW，让"系统安装器"接手 */
    private static void fallbackToSystemInstaller(Context context) {
        try {
            File apk = new File(context.getCacheDir(), "apk/yingyun-mobile.apk");
            // Files under 1 MiB (1048576 bytes) count as incomplete and are reported instead of
            // installed.
            if (!apk.exists() || apk.length() < 1024 * 1024) {
                Updater.report("兜底安装失败", "安装包不存在或过小：" + (apk.exists() ? apk.length() + "B" : "missing"));
                return;
            }
            // The authority is the package name plus .fileprovider. It must match a FileProvider
            // declared for the app, or getUriForFile throws into the catch below.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ClipData carries the URI so the read grant reaches the installer along with the
            // data.
            i.setClipData(ClipData.newRawUri("", uri));
            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            context.startActivity(i);
            Updater.report("会话失败转系统安装器", "size=" + apk.length());
        } catch (Exception e) {
            Log.e(TAG, "兜底调起安装器失败", e);
            Updater.report("兜底调起安装器失败", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
