package com.galtenor.lbsdk;

/**
 * The game's callback for LebianSdk.queryUpdate.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
