/*
 * Holds the values kept from one config entry: where to save it, its config path, new md5,
 * force-update mark, install and pre-download flags, and expansion save path. The other
 * constructor arguments are accepted in the parser's order and not stored.
 */
package com.galtenor.lbsdk.base;

/**
 * One "ginfo" element of a game's config, as VersionManager.parseLocalConfig reads it.
 */
public class ExtractInfo {
    public final String savePath;
    public final String cfgPath;
    public final String nmd5;
    /** gfup */
    public final String forceUpdate;
    public final boolean isInstall;
    public final boolean preDownload;
    /** expsavepath */
    public final String expanSavePath;

    /**
     * The parameter order follows the order the parser passes the entry's attributes. Many
     * neighbours are Strings, so swapping two still compiles but stores the wrong value.
     */
    public ExtractInfo(String gameId, String gameLib, String gameName, String url, String savePath,
            String cfgPath, long size, String version, String upLevel, String metaVersion,
            String forceUpdate, int hasPatch, String omd5, String nmd5, String dmd5,
            boolean addToList, int flag, String ntfTitle, String ntfMsg, boolean isInstall,
            boolean preDownload, String expOmd5, String expDmd5, String expNmd5, long expSize,
            String expUrl, String expanSavePath, int hasExpPatch) {
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.nmd5 = nmd5;
        this.forceUpdate = forceUpdate;
        this.isInstall = isInstall;
        this.preDownload = preDownload;
        this.expanSavePath = expanSavePath;
    }
}
