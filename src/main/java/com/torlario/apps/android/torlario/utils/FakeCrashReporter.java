/*
 * Sends an exception report as a form-encoded POST. reportException builds, on the caller's
 * thread, a body of three URL-encoded fields: the extra message, the exception message and a
 * formatted stack trace. A new thread then posts that body with basic authentication through
 * HttpHelper. Every encoding or network failure is swallowed, so the caller never learns whether
 * the report arrived.
 */
package com.torlario.apps.android.torlario.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;

public class FakeCrashReporter {

    /**
     * Null becomes an empty string. UTF-8 is always supported, so the final raw return is not
     * reached in practice. Example: "a b&c" becomes "a+b%26c".
     */
    public static final String safeEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // Ignore this...
        }
        return value;
    }

    /**
     * e must be non-null; a null e.getMessage() becomes an empty value through safeEncode.
     */
    public static void reportException(String message, Exception e) {
        final StringBuilder tmp = new StringBuilder();

        tmp.append(safeEncode("extraMessage"));
        tmp.append("=");
        tmp.append(safeEncode(message));
        tmp.append("&");
        tmp.append(safeEncode("exceptionMessage"));
        tmp.append("=");
        tmp.append(safeEncode(e.getMessage()));
        tmp.append("&");
        tmp.append(safeEncode("stackTrace"));
        tmp.append("=");

        // Each frame becomes "Class.method(File.java:42)" plus a newline. The whole trace is
        // encoded as one value, so its newlines and punctuation are percent-escaped. A missing
        // file name prints as null, and a missing line number as a negative value.
        final StackTraceElement[] stackTraceElements = e.getStackTrace();
        if (stackTraceElements != null && stackTraceElements.length != 0) {
            StringBuilder stackTraces = new StringBuilder();
            for (int i = 0; i < stackTraceElements.length; i++) {
                StackTraceElement stackTraceElement = stackTraceElements[i];
                String filename = stackTraceElement.getFileName();
                String classname = stackTraceElement.getClassName();
                int line = stackTraceElement.getLineNumber();
                String methodname = stackTraceElement.getMethodName();
                stackTraces.append(classname);
                stackTraces.append(".");
                stackTraces.append(methodname);
                stackTraces.append("(");
                stackTraces.append(filename);
                stackTraces.append(":");
                stackTraces.append(line);
                stackTraces.append(")\n");
            }
            tmp.append(safeEncode(stackTraces.toString()));
        } else {
            // An empty or absent stack trace still sends the field, with a fixed marker value.
            tmp.append(safeEncode("NO_STACK_TRACE"));
        }

        // tmp is final so this anonymous thread can read it; posting here keeps the network call
        // off the caller's thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                HttpPost httpPost = new HttpPost("https://api.example/crashes");
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("CRASH_REPORT_USERNAME", "CRASH_REPORT_PASSWORD");
                // Builds a basic Authorization header from the credentials in UTF-8; false selects
                // the server header rather than the proxy one.
                httpPost.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
                httpPost.setHeader("User-Agent", "Android");
                httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

                try {
                    StringEntity body = new StringEntity(tmp.toString(), "UTF-8");
                    httpPost.setEntity(body);
                    try {
                        // The response is not inspected; failures in the inner and outer try are
                        // dropped without any trace.
                        HttpHelper.getInstance().execute(httpPost);
                    } catch (ClientProtocolException cpe) {
                    } catch (IOException ioe) {
                    }
                } catch (UnsupportedEncodingException uee) {
                }
            }
        };
        t.start();
    }
}
