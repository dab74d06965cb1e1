/*
 * Handles crash-report intents by sending at most one report every fifteen minutes to an endpoint
 * chosen by region, using a timestamp kept in shared preferences to throttle. onHandleIntent picks
 * the endpoint from a setting read by reflection, reads channel and version metadata from the
 * package, and builds a text header plus query parameters. It passes these, with the report text
 * and tombstone path, to a LogUploadThread. That thread joins header, report and tombstone into
 * one byte array, gzips it and posts it as multipart form data, trying up to twice.
 */
package com.galtenor.lbsdk.debug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;

import com.galtenor.lbsdk.LBConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 处理报错的业务
 */

public class LBSdkCrashReportService extends IntentService {
    /**
     * Static endpoint written by onHandleIntent before each upload thread starts, and read by
     * uploadGzip when it builds the request URL.
     */
    private static String reportUrl;
    /**
     * With this action the report arrives as a parcelable and is turned into log text here; with
     * the next action the report text arrives ready-made and the crash is marked as running on the
     * VM.
     */
    public static final String ACTION_REPORT = "com.galtenor.lbsdk.debug.action.CRASH_REPORT";
    private static final String ACTION_REPORT_JAVA_CRASH = "com.galtenor.kxqp.platform.action.CRASH_REPORT";
    public static final String EXTRA_CRASHREPORT_ARG_REPORT = "extra.crashreport.arg.report";
    public static final String EXTRA_CRASHREPORT_ARG_TOMBSTONE = "extra.crashreport.arg.tombstone";
    private static final String EXTRA_CRASHREPORT_ARG_PKGNAME = "extra.crashreport.arg.pkgname";
    private static final String EXTRA_CRASHREPORT_ARG_PKGVERSION = "extra.crashreport.arg.pkgversion";
    public static final String EXTRA_CRASHREPORT_ARG_PROCESSNAME = "extra.crashreport.arg.processname";

    private static final Object lock = new Object();
    /**
     * In-memory copy of the last upload time; 0 means it has not been loaded from preferences yet.
     * Since the stored default is also 0, it is reloaded on each intent until a first upload has
     * happened.
     */
    private static long lastReportTime = 0;

    /**
     * The name is given to the IntentService worker thread, which handles intents one at a time
     * off the main thread.
     */
    public LBSdkCrashReportService() {
        super("LBSdkCrashReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("excl_lb_crash", Context.MODE_PRIVATE);
        if(lastReportTime==0) {
            lastReportTime = prefs.getLong("last_report_time", 0);
        }
        Log.d("DEBUG   ", "onHandleIntent: intent "+intent);
        //切换上传地址
        int area = getGlobalSettingInt(this,"SELECTED_AREA",LBConfig.AREA_CN);
        // The default branch covers AREA_CN and any area value not listed, so reportUrl is set on
        // every path.
        switch (area){
            default:
                reportUrl = "http://log.reportsite-one.example/lbsdklog.php";
                break;
            case LBConfig.AREA_OVS:
                reportUrl = "http://log.reportsite-two.example/lbsdklog.php";
                break;
            case LBConfig.AREA_TW:
                reportUrl = "http://log.reportsite-two.example/lbsdklog.php";
                break;
            case LBConfig.AREA_SG:
                reportUrl = "http://logsg.reportsite-two.example/lbsdklog.php";
                break;
        }

        String pkgName = getPackageName();
        int mainCHID = -1;
        PackageInfo packageInfo = null;
        String sub = null;
        int vercode = 0;
        String vername = null;
        // Any failure here leaves packageInfo null, and the method then returns without reporting.
        try {
            packageInfo = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bundle = packageInfo.applicationInfo.metaData;
            if (bundle != null) {
                mainCHID = bundle.getInt("MainChId", 0);
                Object o = bundle.get("ClientChId");
                // When the key is missing, String.valueOf turns the null object into the text
                // "null", so subChId and cpmeta still get a value.
                sub = String.valueOf(o);
                vercode = bundle.getInt("LEBIAN_VERCODE", 0);
            }
            // A missing or non-positive metadata version code falls back to the manifest
            // versionCode.
            if (vercode <= 0) {
                vercode = packageInfo.versionCode;
            }
            vername = packageInfo.versionName;
        } catch (Exception e) {}
        if(packageInfo==null) return;

        CrashReport report = null;
        String tombstoneFile = null;
        String logFile = null;
        String tag = intent != null ? intent.getAction() : null;
        boolean vm = false;
        String processName = intent.getStringExtra(EXTRA_CRASHREPORT_ARG_PROCESSNAME);
        // Only these two actions are reported; any other action, or a null intent action, ends the
        // method at the else branch.
        if (TextUtils.equals(tag, ACTION_REPORT)) {
            report = intent.getParcelableExtra(EXTRA_CRASHREPORT_ARG_REPORT);
            tombstoneFile = intent.getStringExtra(EXTRA_CRASHREPORT_ARG_TOMBSTONE);
            logFile = LBSdkCrashHandlerManager.buildReport(processName, packageInfo, report);
        } else if (TextUtils.equals(tag, ACTION_REPORT_JAVA_CRASH)) {
            vm = true;
            logFile = intent.getStringExtra(EXTRA_CRASHREPORT_ARG_REPORT);
            tombstoneFile = intent.getStringExtra(EXTRA_CRASHREPORT_ARG_TOMBSTONE);
        } else {
            return;
        }

        // The window is 15*60*1000 = 900000 ms. For example, after an upload at 10:00:00, a crash
        // at 10:14:59 is dropped and one at 10:15:00 is sent. Dropped reports do not move the
        // timestamp, and the check runs after the report above has already been built.
        if((System.currentTimeMillis() - lastReportTime)<15 * 60 * 1000) {
            Log.w("DEBUG   ", "crash report is blocked due to block time");
            return;
        }
        lastReportTime = System.currentTimeMillis();
        // commit writes synchronously, so the throttle still holds if the process dies right after
        // this point.
        prefs.edit().putLong("last_report_time", lastReportTime).commit();

        //上报报错详情
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, false);
        printWriter.println("---------------------------------------- HEADER ----------------------------------------");
        printWriter.println("mainChId:"+mainCHID);
        printWriter.println("subChId:"+sub);
        printWriter.println("runningOnVm:"+vm);

        // These entries become URL query parameters in uploadGzip; null values such as a missing
        // versionName are sent as empty strings.
        Map<String,String> templateHead = new HashMap<>();
        templateHead.put("chid", String.valueOf(mainCHID));
        templateHead.put("cpmeta", sub);
        templateHead.put("vc", String.valueOf(vercode));
        templateHead.put("vn", vername);
        // Type 1 is an ordinary process crash, 2 a crash reported by the VM action, and 3 a
        // process whose name contains one of the three suffixes.
        int type = 1;
        if (vm) {
            type = 2;
            // The VM's own version is read from the archive found by getCurrentPackageInfo; uvc
            // and uvn are only added when that archive can be parsed.
            PackageInfo vmInfo = getCurrentPackageInfo();
            if (vmInfo != null) {
                int vercode2 = 0;
                Bundle bundle = vmInfo.applicationInfo.metaData;
                if (bundle != null) {
                    vercode2 = bundle.getInt("LEBIAN_VERCODE", 0);
                }
                if (vercode2 <= 0) {
                    vercode2 = vmInfo.versionCode;
                }
                templateHead.put("uvc", String.valueOf(vercode2));
                templateHead.put("uvn", vmInfo.versionName);
            }
        } else if (processName.contains(":lebian") || processName.contains(":lbcore") || processName.contains(":lbmain")) {
            type = 3;
        }
        templateHead.put("type",String.valueOf(type));
        // Diagnostic lines only; an exception here skips the remaining lines of this block, but
        // the upload still goes ahead.
        try {
            SharedPreferences prefs2 = getSharedPreferences("lebian_base", Context.MODE_PRIVATE);
            int newmain = prefs2.getInt("newmain", -1);
            int newvm = prefs2.getInt("newvm", -1);
            int defmain = prefs2.getInt("defmain", -1);
            int defvm = prefs2.getInt("defvm", -1);
            printWriter.println("newmain:" + newmain);
            printWriter.println("newvm:" + newvm);
            printWriter.println("defmain:" + defmain);
            printWriter.println("defvm:" + defvm);

            File apk = new File(getPackageResourcePath());
            // The modification time of the installed APK file stands in for the install time in
            // the header.
            long inst = apk.lastModified();
            printWriter.println("inst:  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(inst)));

            String path = getApplicationInfo().dataDir;
            File dir = new File(path + "/.lebiansdk/");
            File fileLBSdkJar = new File(dir, "lbsdk.jar");
            File fileLbvmrtJar = new File(dir, "lbvmrt.jar");

            if (fileLBSdkJar.exists()) {
                printWriter.println("maints:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileLBSdkJar.lastModified())));
            }
            if (fileLbvmrtJar.exists()) {
                printWriter.println("vmts:  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileLbvmrtJar.lastModified())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The blank lines separate the header from the report text that LogUploadThread appends
        // right after it.
        printWriter.print("\n\n");
        String header = writer.toString();
        // Upload file name from the current wall-clock time, for example 14:03:07 gives
        // "140307.log".
        String extra = new SimpleDateFormat("HHmmss").format(new Date(System.currentTimeMillis())) + ".log";
        // The upload runs on its own thread, so this method returns, and the service may stop,
        // before the POST completes.
        new LogUploadThread(extra, header, logFile, tombstoneFile, templateHead).start();
    }

    /**
     * Reads a file path from preferences, loads that XML file as UTF-8 text, and parses each ginfo
     * element's savepath attribute as an APK archive. It returns null when no path is stored or
     * the file is empty. If several ginfo elements point at existing files, the last one parsed
     * wins.
     */
    private PackageInfo getCurrentPackageInfo() {
        SharedPreferences prefs = this.getSharedPreferences("excl_lb_extractInfo", Context.MODE_PRIVATE);
        String configFilePath = prefs.getString("current", null);
        PackageInfo packInfo = null;
        if (configFilePath == null) {
            return null;
        }
        File configFile = new File(configFilePath);
        if (configFile.exists()) {
            Log.d("DEBUG   ", "parseLocalConfig:" + configFilePath);
            ByteArrayInputStream inputStream = null;

            StringBuilder buffer = new StringBuilder();
            try {
                InputStream fileStream = new FileInputStream(configFile);
                InputStreamReader reader = new InputStreamReader(fileStream, "UTF-8");
                char[] chars = new char[1024];
                int n;
                // Reads in 1024-char chunks until the reader reports end of stream.
                while ((n = reader.read(chars)) > 0) {
                    buffer.append(chars, 0, n);
                }
                fileStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String dataStr = buffer.toString();
            if (dataStr == null || dataStr.length() == 0) {
                return null;
            }
            try {
                if (dataStr == null || dataStr.trim().equals("")) {
                    inputStream = null;
                } else {
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the encoding given to the parser below.
                    inputStream = new ByteArrayInputStream(dataStr.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            try {
                parser.setInput(inputStream, "UTF-8");   //设置输入流，指定编码方式，其中inputStream是要解析的xml文件流
                int eventType = parser.getEventType();  //产生第一个事件
                // Only START_TAG events do any work; every other event just advances the parser.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            //开始解析文档
                            break;

                        case XmlPullParser.START_TAG:
                            //开始解析节点
                            if (parser.getName().equalsIgnoreCase("ginfo")) {
                                String hostPackageFilePath = parser.getAttributeValue(null, "savepath");
                                if (hostPackageFilePath != null && new File(hostPackageFilePath).exists()) {
                                    // getPackageArchiveInfo reads the APK file directly, so the
                                    // archive does not need to be installed; it yields null if the
                                    // file cannot be parsed.
                                    packInfo = getPackageManager().getPackageArchiveInfo(hostPackageFilePath, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            //解析内容
                            break;
                        case XmlPullParser.END_TAG:
                            //代表一个标签末尾
                            break;
                    }
                    //用来获得下一个event 的类型
                    eventType = parser.next();
                }

                inputStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packInfo;
    }

    /**
     * Builds the upload body in this order: header text, report text, tombstone file contents,
     * then hands it to uploadWithRetry.
     */
    class LogUploadThread extends UploadThread {
        private final String fileName;
        private final String logContent;
        private final String report;
        private final String tombstone;
        /**
         * The first path argument is stored as report and written as literal text through
         * copyString; only the second is opened as a file.
         */
        LogUploadThread (String fileName, String logContent, String uploadedFilePath, String uploadedFilePath2, Map<String, String> params) {
            super("LogUploadThread**" + fileName, params);
            this.fileName = fileName;
            this.logContent = logContent;
            this.report = uploadedFilePath;
            this.tombstone = uploadedFilePath2;
        }
        @Override
        public void run() {
            byte[] data = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                if (logContent != null) {
                    copyString(stream, logContent);
                }
                if (report != null) {
                    copyString(stream, report);
                }
                if (tombstone != null) {
                    copyFile(stream, tombstone);
                }
                stream.flush();
                data = stream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
            // data stays null only if building the body threw; a body with all three parts empty
            // is still non-null and is rejected by uploadWithRetry instead.
            if (data == null) {
                return;
            }
            uploadWithRetry(fileName, data, "thread " + this.getName());
        }
    }

    /**
     * Holds the query parameters and supplies the upload and copy helpers shared by
     * LogUploadThread.
     */
    class UploadThread extends Thread {
        private Map<String, String> params = null;
        UploadThread (String name, Map<String, String> params) {
            super(name);
            this.params = params;
        }

        /**
         * Makes two attempts back to back with no delay. An exception from either attempt is
         * swallowed, and the result is true as soon as one attempt completes without throwing.
         */
        boolean uploadWithRetry(String fileName, byte[] data, String prefix) {
            if (data == null || data.length <= 0) {
                return false;
            }
            for (int i = 0; i < 2; i++) {
                try {
                    uploadGzip(fileName, data);
                    return true;
                } catch (Exception e) {}
            }
            return false;
        }

        private void uploadGzip(String fileName, byte[] data) throws Exception {
            // If gzipping fails, the original bytes are sent as they are and the gzip query
            // parameter is set to 0 so the server can tell.
            boolean gzip = true;
            if (gzip) {
                GZIPOutputStream gzipStream = null;
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    gzipStream = new GZIPOutputStream(stream);
                    gzipStream.write(data, 0, data.length);
                    gzipStream.finish();
                    data = stream.toByteArray();
                } catch (Exception e) {
                    gzip = false;
                    e.printStackTrace();
                } finally {
                    try {
                        if (gzipStream != null) {
                            gzipStream.close();
                        }
                    } catch (Exception e) {}
                }
            }

            StringBuilder serverUrl = new StringBuilder(reportUrl);
            try {
                // Spaces are removed before encoding, so the model part has none to convert. For
                // parameter values, URLEncoder turns a space into '+', and the replaceAll turns
                // that into %20; for example "a b" becomes "a+b", then "a%20b".
                serverUrl.append("?model=" + URLEncoder.encode((Build.BRAND + "_" + Build.MODEL).replace(" ", ""), "UTF-8").replaceAll("\\+", "%20"));
                if (params != null) {
                    Iterator<Entry<String, String>> entries = params.entrySet().iterator();
                    while (entries.hasNext()) {
                        Entry<String, String> entry = entries.next();
                        String name = entry.getKey();
                        String value = entry.getValue();
                        serverUrl.append("&" + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8").replaceAll("\\+", "%20"));
                    }
                }
                serverUrl.append("&sdkint=" + URLEncoder.encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8").replaceAll("\\+", "%20"));
                serverUrl.append("&release=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20"));
                serverUrl.append("&pkg=" + URLEncoder.encode(getPackageName(), "UTF-8").replaceAll("\\+", "%20"));
                serverUrl.append("&gzip=" + URLEncoder.encode(gzip ? "1" : "0", "UTF-8").replaceAll("\\+", "%20"));
            } catch (Exception e) {}
            URL url = null;
            DataOutputStream dos = null;
            HttpURLConnection con = null;
            // From here on, network errors are not caught and reach uploadWithRetry, which counts
            // them as a failed attempt.
            url = new URL(serverUrl.toString());
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(6000);
            // Chunked mode streams the body in 4096-byte chunks, so no Content-Length needs to be
            // known before writing.
            con.setChunkedStreamingMode(4096);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            // The boundary declared here must match the delimiter lines written below: an opening
            // "--" plus boundary, and a closing one with a trailing "--".
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=**" + "UploadThread" + "**");

            dos = new DataOutputStream(con.getOutputStream());
            dos.writeBytes("--" + "**" + "UploadThread" + "**" + "\r\n");
            // The server receives the body as a single form field named uploadedfile, carrying the
            // HHmmss.log file name.
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.write(data, 0, data.length);
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "**" + "UploadThread" + "**" + "--" + "\r\n");
            dos.flush();

            // Reading the response code makes the request complete. The code itself is not
            // checked, so any HTTP status counts as a successful attempt.
            int responseCode = con.getResponseCode();
            String responseMsg = con.getResponseMessage();
            try {
                con.disconnect();
                dos.close();
            } catch (Exception e) {}
        }

        /**
         * Writes the string through StringBufferInputStream in 4096-byte chunks and returns the
         * number of bytes written; a null or empty string writes nothing and returns 0.
         */
        int copyString(OutputStream stream, String str) throws IOException {
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            int bytes = 0;
            int BUF_SIZE = 4096;
            byte[] buffer = new byte[BUF_SIZE];
            StringBufferInputStream inputStream = new StringBufferInputStream(str);
            int n = inputStream.read(buffer, 0, BUF_SIZE);
            while (n > 0) {
                stream.write(buffer, 0, n);
                bytes += n;
                n = inputStream.read(buffer, 0, BUF_SIZE);
            }
            inputStream.close();
            return bytes;
        }

        /**
         * Streams the file in 4096-byte chunks and returns the byte count; an empty path or a
         * missing file returns 0 without writing anything.
         */
        int copyFile(OutputStream outputStream, String path) throws IOException {
            if (TextUtils.isEmpty(path)) {
                return 0;
            }
            File file = new File(path);
            if(!file.exists()) {
                return 0;
            }
            int bytes = 0;
            int BUF_SIZE = 4096;
            byte[] buffer = new byte[BUF_SIZE];
            FileInputStream inputStream = new FileInputStream(new File(path));
            int n = inputStream.read(buffer, 0, BUF_SIZE);

            while (n > 0) {
                outputStream.write(buffer, 0, n);
                bytes += n;
                n = inputStream.read(buffer, 0, BUF_SIZE);
            }

            inputStream.close();
            return bytes;
        }
    }

    /**
     * Reads a public static int field by reflection, trying the first class name and falling back
     * to the second if loading the first throws. Any failure, including a missing field, returns
     * def. In onHandleIntent that default is AREA_CN, which selects the default endpoint.
     */
    private int getGlobalSettingInt(Context context,String field,int def){
        int i = def;
        try {
            Class<?> settingsClass = null;
            try{
                settingsClass = Class.forName("com.galtenor.open.GlobalSettings", false,
                        context.getApplicationContext().getClassLoader());
            }catch (Exception e){
                settingsClass = Class.forName("com.lovelyfonts.open.GlobalSettings", false,
                        context.getApplicationContext().getClassLoader());
            }
            Field settingsField = settingsClass.getField(field);
            i = settingsField.getInt(null);
        }catch (Exception e){

        }
        return i;
    }

}
