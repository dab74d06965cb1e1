/*
 * Captures an uncaught Java exception as a Parcelable so it can travel in an Intent to the report
 * service. It keeps the exception's class and message, the top stack frame's file, class, method
 * and line, and the whole trace as text. The Throwable constructor fills it; writeToParcel and the
 * private Parcel constructor carry the eight fields across processes in one fixed order.
 */
package com.galtenor.lbsdk.debug;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A crash as the report service receives it: the exception and its throwing frame.
 */
public class CrashReport implements Parcelable {
    public static final int TYPE_JAVA = 1;
    public static final int TYPE_NATIVE = 2;

    public String exceptionClassName;
    public String exceptionMessage;
    public String throwFileName;
    public String throwClassName;
    public String throwMethodName;
    public int throwLineNumber;
    public String stackTrace;
    public int crashType;

    public CrashReport(Throwable ex) {
        crashType = TYPE_JAVA;
        exceptionClassName = ex.getClass().getName();
        exceptionMessage = ex.getMessage();
        StackTraceElement[] trace = ex.getStackTrace();
        // A throwable with an empty trace leaves the four throw fields null and the line number 0.
        if (trace != null && trace.length > 0) {
            throwFileName = trace[0].getFileName();
            throwClassName = trace[0].getClassName();
            throwMethodName = trace[0].getMethodName();
            throwLineNumber = trace[0].getLineNumber();
        }
        // The full text, with causes, is kept besides the top frame alone.
        stackTrace = Log.getStackTraceString(ex);
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, the line number, the trace
     * text, then crashType. A new field must go at the same place in both.
     */
    private CrashReport(Parcel in) {
        exceptionClassName = in.readString();
        exceptionMessage = in.readString();
        throwFileName = in.readString();
        throwClassName = in.readString();
        throwMethodName = in.readString();
        throwLineNumber = in.readInt();
        stackTrace = in.readString();
        crashType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(exceptionClassName);
        out.writeString(exceptionMessage);
        out.writeString(throwFileName);
        out.writeString(throwClassName);
        out.writeString(throwMethodName);
        out.writeInt(throwLineNumber);
        out.writeString(stackTrace);
        out.writeInt(crashType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel machinery finds this static CREATOR by name to rebuild the report on the
     * receiving side.
     */
    public static final Creator<CrashReport> CREATOR = new Creator<CrashReport>() {
        @Override
        public CrashReport createFromParcel(Parcel in) {
            return new CrashReport(in);
        }

        @Override
        public CrashReport[] newArray(int size) {
            return new CrashReport[size];
        }
    };
}
