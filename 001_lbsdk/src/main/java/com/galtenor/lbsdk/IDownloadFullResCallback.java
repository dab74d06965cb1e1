package com.galtenor.lbsdk;

/**
 * The game's callback for LebianSdk.downloadFullRes.
 */
public interface IDownloadFullResCallback {
    void onDownloadResult(int result);
}
