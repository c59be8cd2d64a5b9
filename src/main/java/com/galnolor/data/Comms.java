/*
 * Shares one Apache HttpClient connection manager for talking to the push server. Request paths
 * are appended to BASE_URL: GETs return the body and a result code in ServerResults, and POST
 * downloads stream the response into an app file, either inline or on a new thread that reports
 * back through a Handler. Failed calls raise a shared error counter under the instance lock, and
 * once it passes the tolerance, the next call for the connection manager rebuilds it. Static
 * helpers copy files and check a JSON success flag.
 */
package com.galnolor.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galnolor.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Comms {

    /**
     * Every path constant below is relative and is appended to this value by sendRequest,
     * downloadFile and downloadFileAsync. Because the field is not final, changing it redirects
     * all later calls.
     */
    public static String BASE_URL = "https://push.example/";

    public static final String INSTALL = "api/device/installed";

    public static final String REGISTER = "api/device/register";
    public static final String CHANGE_C2DM_TOKEN = "api/device/tokenchanged";
    public static final String GET_LOGO = "api/device/logo";

    public static final String SYNC_REGISTRATIONS = "api/device/registrations";
    public static final String SYNC_NOTIFICATIONS = "api/device/notifications";

    public static final String INFO_MSG_READ = "api/device/read";
    public static final String INFO_MSG_CONFIRM = "api/device/confirm";
    public static final String INFO_MSG_SURVEY = "api/device/survey";
    public static final String REPORT_LOCATION = "api/device/location";

    public static final String RESULT_CODE_KEY = "result_code";
    public static final String DATA_KEY = "data";

    /**
     * sendRawRequest sets SUCCESS, RESPONSE (non-200 status) or CONNECTION (exception). GENERAL is
     * only sent to download Handlers as the failure message code.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE_RESPONSE = 1;
    public static final int RESULT_FAILURE_CONNECTION = 2;
    public static final int RESULT_FAILURE_GENERAL = 10;

    public static final String APP_ID_ARG = "appID";
    public static final String APP_KEY_ARG = "appKey";

    public static final String SIZE_ARG = "size";
    public static final int MORE_COUNT = 25;

    private HttpParams mParams = new BasicHttpParams();
    private ClientConnectionManager mConnectionMgr;

    /**
     * Created lazily by getComms and reused for the life of the process, so the connection manager
     * and error counter are shared by all callers.
     */
    private static Comms mInstance;
    /**
     * READ_TIMEOUT and CONNECT_TIMEOUT are in milliseconds (30000 and 15000), and both are applied
     * as the socket read timeout of a single request.
     */
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    /**
     * Measured in seconds: connections idle longer than 30 s are closed before and after each
     * request.
     */
    private static final int IDLE_CONNECTION_TIMEOUT = 30;
    /**
     * The counter must exceed this value, so the fourth counted failure triggers a rebuild on the
     * next getConnMgr call.
     */
    private static final int ERROR_TOLERANCE = 3;

    /**
     * Read and written only while holding this instance's lock, either inside the synchronized
     * methods or in synchronized (this) blocks.
     */
    private int mNumErrors = 0;
    private Context mContext;
    private CredentialsProvider mCredentialsProvider;

    private Comms(Context c) {
        init(c);
    }

    /**
     * The first call builds the instance with the App context, and later calls only refresh
     * mContext. Because of that, the connection setup from init is kept.
     */
    public static Comms getComms() {
        if (mInstance == null) {
            mInstance = new Comms(App.getApp());
        } else {
            mInstance.mContext = App.getApp();
        }
        return mInstance;
    }

    /**
     * This rebuilds the scheme registry, credentials and connection manager from scratch. It runs
     * once from the constructor and again from getConnMgr after too many errors, which replaces
     * the previous manager.
     */
    private synchronized void init(Context c) {
        mContext = c;

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, true);

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // With one connection in total and one per route, the client can hold only one connection
        // at a time, so concurrent requests wait for the pool.
        HttpParams connectionParams = new BasicHttpParams();
        // Set max total connections
        connectionParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
        // Set max connections per host
        connectionParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
        connectionParams.setParameter("http.protocol.expect-continue", false);

        HttpProtocolParams.setVersion(connectionParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(connectionParams, "utf8");

        // Credentials are offered only when the server challenges from the matching host on any
        // port (-1). Clients built in the request methods pick them up through
        // setCredentialsProvider.
        mCredentialsProvider = new BasicCredentialsProvider();
        mCredentialsProvider.setCredentials(
                new AuthScope("service.example", -1),
                new UsernamePasswordCredentials("UserNameHere", "UserPasswordHere"));

        // The thread-safe manager lets the download thread and callers on other threads share the
        // single pooled connection.
        mConnectionMgr = new ThreadSafeClientConnManager(connectionParams, schemeRegistry);
    }

    /**
     * Holding the lock makes the check, the rebuild and the counter reset one step. For example,
     * after four failed requests mNumErrors is 4 > 3, so init runs and the count returns to 0.
     */
    private synchronized ClientConnectionManager getConnMgr() {
        if (mNumErrors > ERROR_TOLERANCE) {
            init(mContext);
            mNumErrors = 0;
        }
        return mConnectionMgr;
    }

    public ServerResults sendRequest(String item) {
        return sendRawRequest(BASE_URL + item);
    }

    /**
     * Takes a full URL, unlike sendRequest, and blocks until the GET completes or fails. The
     * result code is never left at its default, so callers can branch on it and read jsonData only
     * on success.
     */
    public ServerResults sendRawRequest(String item) {
        Log.i(App.PACKAGE_NAME + ".Comms.sendRawRequest", item);
        // Calling getConnMgr here, rather than reading the field, is what applies any pending
        // rebuild before the client below uses mConnectionMgr.
        getConnMgr().closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        ServerResults results = new ServerResults();
        HttpGet req = new HttpGet(item);
        HttpResponse response = null;
        // The 15 s socket timeout is set on this request only. mParams itself holds no timeouts.
        req.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECT_TIMEOUT);

        try {
            DefaultHttpClient client = new DefaultHttpClient(mConnectionMgr, mParams);
            client.setCredentialsProvider(mCredentialsProvider);
            response = client.execute(req);
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                Log.e(App.PACKAGE_NAME + "." + getClass().getName(), "ERROR CODE = " + code + ",\n req = " + item + ",\n response = " + response);
                // The entity is consumed so the single pooled connection is released for the next
                // request even though the body is discarded.
                EntityUtils.consume(response.getEntity());
                results.jsonData = "";
                results.resultCode = Comms.RESULT_FAILURE_RESPONSE;
            } else {
                results.jsonData = EntityUtils.toString(response.getEntity());
                results.resultCode = Comms.RESULT_SUCCESS;
                Log.i(App.PACKAGE_NAME + ".Comms.sendRawRequest", "response=" + results.jsonData);
            }
        } catch (Exception x) {
            // Any exception, including a timeout or a failed body read, is treated as a connection
            // failure.
            Log.e(App.PACKAGE_NAME + "." + getClass().getName(), "Exception = " + x + ",\n req = " + item + ",\n response = " + response);
            results.jsonData = "";
            results.resultCode = Comms.RESULT_FAILURE_CONNECTION;
            // Aborting releases the connection held by the failed request so the one-connection
            // pool is not left blocked.
            req.abort();
        } finally {
            getConnMgr().closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        }

        // Both response and connection failures count toward the tolerance here, unlike in
        // downloadFileRaw.
        if (results.resultCode != RESULT_SUCCESS) {
            synchronized (this) { mNumErrors++; }
        }

        return results;
    }

    public boolean downloadFile(String item, String target) {
        return downloadFileRaw(BASE_URL + item, target);
    }

    /**
     * Each call starts a new thread and returns at once. The completion Handler, if given,
     * receives RESULT_SUCCESS (0) or RESULT_FAILURE_GENERAL (10) as the message code.
     */
    public void downloadFileAsync(String item, String target, Handler completionHandler) {
        DownloadThread t = new DownloadThread(BASE_URL + item, target, completionHandler);
        new Thread(t).start();
    }

    /**
     * target is a bare file name inside the app's private files directory, not a path. The method
     * returns true only when the whole body was written, and the ServerResults object here serves
     * only for the error count.
     */
    private boolean downloadFileRaw(String item, String target) {
        getConnMgr().closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        ServerResults results = new ServerResults();

        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream os = null;

        boolean success = false;
        HttpPost req = new HttpPost(item);
        HttpResponse response = null;
        // Downloads use the longer 30 s read timeout, because file bodies take longer to stream
        // than JSON replies.
        req.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);

        try {
            DefaultHttpClient client = new DefaultHttpClient(mConnectionMgr, mParams);
            client.setCredentialsProvider(mCredentialsProvider);
            response = client.execute(req);
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                Log.e(App.PACKAGE_NAME + ".Comms", "ERROR CODE = " + code + ",\n req = " + item + ",\n response = " + response);
                EntityUtils.consume(response.getEntity());
                results.jsonData = "";
                results.resultCode = Comms.RESULT_FAILURE_RESPONSE;
            } else {
                is = response.getEntity().getContent();
                bis = new BufferedInputStream(is);
                byte[] buff = new byte[10240];
                int numRead = 0;
                // openFileOutput truncates any existing file of the same name, so a new download
                // replaces the old copy.
                os = App.getApp().getApplicationContext().openFileOutput(target, Context.MODE_WORLD_READABLE);
                // read returns -1 at end of stream, which ends the loop. The 10240-byte buffer
                // means, for example, that a 25000-byte body is written in at least three chunks.
                while ((numRead = bis.read(buff)) > 0) {
                    os.write(buff, 0, numRead);
                }
                results.resultCode = Comms.RESULT_SUCCESS;
                success = true;
            }
        } catch (Exception e) {
            Log.e(App.PACKAGE_NAME + ".Comms.downloadFile", "Problem downloading a file", e);
            // Removes a partly written file so a failed transfer does not leave a truncated copy
            // behind. A non-200 reply never opens the file, so it needs no cleanup.
            App.getApp().getApplicationContext().deleteFile(target);
            results.resultCode = Comms.RESULT_FAILURE_CONNECTION;
        } finally {

            // Streams are closed in wrapping order (buffer, raw stream, file). A failure while
            // closing is only logged and does not change the returned result.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception x) {
                Log.e(App.PACKAGE_NAME + ".Comms.downloadFile", "Problem closing streams", x);
            }
        }

        // Only failed transfers count towards the error tolerance, a missing file does not
        if (results.resultCode == RESULT_FAILURE_CONNECTION) {
            synchronized (this) { mNumErrors++; }
        }

        return success;
    }

    /**
     * Takes filesystem paths rather than app file names and overwrites dtFile. It returns false on
     * any IOException, such as a missing source, and true once every byte is copied.
     */
    public static boolean copyfile(String srFile,String dtFile){
        InputStream in = null;
        OutputStream out = null;
        try{
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            in = new FileInputStream(f1);
            out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            return true;
        } catch  (IOException e){
            Log.e(App.PACKAGE_NAME + ".Comms.copyFile", "Failed to copy file", e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException x) {
                Log.e(App.PACKAGE_NAME + ".Comms.copyFile", "Problem closing streams", x);
            }
        }
    }

    /**
     * Returns false only when the text is not a JSON object or when it has a "success" key whose
     * string value is not "true". For example, {"success":"false"} and "abc" give false, while {}
     * gives true.
     */
    public static boolean checkResult(String result) {
        boolean success = true;

        try {
            JSONObject temp = new JSONObject(result);
            if (temp.has("success") && !temp.getString("success").equals("true")) {
                success = false;
            }
        } catch (Exception x) {
            success = false;
            Log.e(App.PACKAGE_NAME + ".Comms.checkResult", "Result did not verify, result = " + result, x);
        }

        return success;
    }

    /**
     * Inner class, so instances are tied to the Comms object that creates them. The defaults are
     * replaced on every path of sendRawRequest.
     */
    public class ServerResults {
        public int resultCode = RESULT_SUCCESS;
        public String jsonData = "";
    }

    /**
     * Holds a URL that already includes BASE_URL, because downloadFileAsync builds it before
     * creating this runnable.
     */
    private class DownloadThread implements Runnable {

        private String mURL;
        private String mFilePath;
        private Handler mHandler;

        public DownloadThread(String url, String filePath, Handler handler) {
            mURL = url;
            mFilePath = filePath;
            mHandler = handler;
        }


        @Override
        public void run() {
            // Runs on the background thread, so the blocking download and its error counting
            // happen off the caller's thread.
            boolean result = downloadFileRaw(mURL, mFilePath);
            if (mHandler != null) {
                // The message is delivered on the Handler's own thread, which lets the caller
                // react there.
                mHandler.sendEmptyMessage(result ? RESULT_SUCCESS : RESULT_FAILURE_GENERAL);
            }
        }

    }
}
