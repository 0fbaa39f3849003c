/*
 * Drives network measurement runs on a rooted Android device from one screen. Start reads the
 * chosen mode and its options from the default shared preferences, logs them, binds a location
 * service and then launches one background task or service for that mode. Stop clears the run
 * flags, sends stop actions to the services and ends iperf3. The background tasks start tcpdump
 * captures through su, then generate traffic with pings, iperf3, HTTP downloads, uploads or a
 * custom UDP exchange, and append results to timestamped files in the app's folder on external
 * storage. The Boolean fields on the activity are shared between the UI thread and those loops:
 * most loops end only after their flag is cleared, because none of the tasks except the download
 * is ever cancelled.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed by askForPermissions and checked in onRequestPermissionsResult. A result
     * that arrives with any other code is ignored.
     */
    private static final int MULTIPLE_PERMISSION_REQUEST = 19;
	/**
	 * Handle to the su process from the most recent startTCPDUMP. Each new capture replaces it, so
	 * killTCPDUMP can only destroy the latest one. startTCPDUMP compensates by running killall
	 * tcpdump before it starts a new capture.
	 */
	Process            processTCPDUMP;
    ProgressDialog     mProgressDialog;
    /**
     * Holds the iperf3 client started by UDPTCPPING or UDPHighbandwidthTest. Stop and onDestroy
     * destroy it and then also run pkill iperf3 through su.
     */
    Process            processUDPdownlink;
    Process            processUDPuplink;
    /**
     * Created in onRequestPermissionsResult only after every permission is granted. Until then it
     * is null, and writeToTaskLog drops what it is given.
     */
    File               fileTaskLog;
    /**
     * Run flags. Each is set when its mode starts and polled by that mode's background loop.
     * Clearing it, from Stop, onDestroy or a task callback, is how those loops are told to end.
     */
    Boolean            isDownloadTaskRunning = false;
    Boolean            isPingRunning         = false;
    Boolean            isSpeechToTextRunning = false;
	Boolean isFileUploading = false;
	/**
	 * Shared by the three iperf3 and UDP modes. UDPbandwidthTest also clears it itself on a
	 * receive timeout and in onPostExecute, so a later Stop can find it already false.
	 */
	Boolean isUdpRunning=false;
	Boolean            isLiveStreamingRunning = false;
	Boolean            isUdpUplinkRunning = false;
	Boolean            isCustomizeServiceRunning = false;
	/**
	 * Set on the first Customized start and never cleared. Later starts therefore keep the
	 * existing registration, and onDestroy unregisters it once.
	 */
	private boolean    isCustomizedReceiverRegistered = false;

    /**
     * Output pair assigned afresh by each UDPbandwidthTest run. writeToUdpAllRcv and
     * writeToUdpAckRtt append to whichever pair is current.
     */
    File  file_udp_all;
    File  file_udp_ack_rtt;
    /**
     * Replaced on every Start after the previous connection has been unbound. onDestroy unbinds
     * the last one.
     */
    private ServiceConnection serviceConnection;
    /**
     * Stays null until the binding from Start connects. This is why every removeUpdates call
     * checks it, together with its locationManager, first.
     */
    private LocationService   locationService;
    /**
     * Read from preferences in buttonStartOnClick before bindService. onServiceConnected later
     * uses it as the minimum time between location updates, in milliseconds.
     */
    private int               iLocationMinInterval;
    private static final int TIMER_APPLICATION_PROTECT = 10000;
    /**
     * Timeout in milliseconds given to InetAddress.isReachable in every ping loop. Each probe can
     * block for up to this long on top of the interval sleep. For example, with a 500 ms interval
     * one probe starts every 0.5 to 1.5 seconds.
     */
    private static final int TIMER_CHECK_REACHABILITY  = 1000;
    /**
     * Holds the result of the last bindService call. Stop sets it to false without unbinding.
     */
    private boolean           serviceisBound = false;
    /**
     * The instance passed to requestLocationUpdates. removeUpdates must receive this same object,
     * or the updates keep coming.
     */
    private MyLocationListener listener;

	
    /**
     * Sets up the screen, asks for permissions and makes sure tcpdump is installed before any run
     * can start a capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The permission dialog returns asynchronously. The task log and the storage folder are
        // set up only when the answer reaches onRequestPermissionsResult.
        askForPermissions();
        // Runs su commands synchronously on the UI thread at every launch. When tcpdump is absent
        // it installs the bundled binary into /system/bin.
        copyTcpdumpBinary();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Ends everything Start may have launched, because the background loops outlive the activity
     * unless their flags are cleared.
     */
    @Override
    protected void onDestroy() {
        Log.i(getString(R.string.app_name), "MainActivity onDestroy().");
        // The tasks are never cancelled, so clearing these flags is what lets their polling loops
        // exit at their next check.
        isSpeechToTextRunning = false;
		isFileUploading = false;
        isPingRunning         = false;
        isDownloadTaskRunning = false;
		if (isLiveStreamingRunning) {
			isLiveStreamingRunning = false;
			// A service is stopped by delivering a stop action through startService rather than
			// through stopService. The service therefore receives the request as a command
			// carrying that action.
			Intent live_streaming_service_intent = new Intent(this, LiveStreamingService.class);
			live_streaming_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_live_streaming_service");
			startService(live_streaming_service_intent);
		}
		if (isUdpUplinkRunning) {
			isUdpUplinkRunning = false;
			Intent udpuplink_service_intent = new Intent(this, UdpUplinkService.class);
			udpuplink_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_udp_uplink_service");
			startService(udpuplink_service_intent);
		}
		if (isCustomizeServiceRunning) {
			isCustomizeServiceRunning = false;
			isUdpUplinkRunning = false;
			Intent customized_service_intent = new Intent(this, CustomizeService.class);
			customized_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_customized_service");
			startService(customized_service_intent);
		}
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the call is guarded by the registration flag.
		if (isCustomizedReceiverRegistered) {
			unregisterReceiver(CustomizedServicebroadcastReceiver);
		}

        super.onDestroy();
        // Only the capture from the latest startTCPDUMP is destroyed here.
        killTCPDUMP();

        if(serviceConnection!=null)
        {
            unbindService(serviceConnection);
            serviceisBound = false;
        }
        if(locationService!=null && locationService.locationManager!=null)
        {
            // Uses the same listener instance that onServiceConnected registered, so both the
            // network and the GPS subscriptions are removed.
            locationService.locationManager.removeUpdates(listener);
        }
        if(serviceConnection!=null && serviceisBound==true)
        {
            unbindService(serviceConnection);
        }

        if(processUDPuplink!=null)
        {
            processUDPuplink.destroy();
        }
        if(processUDPdownlink!=null)
        {
            processUDPdownlink.destroy();
        }

        // Runs through su without waiting for it. It also ends iperf3 instances whose Process
        // handles are not held, for example those from earlier runs.
        executeCommandViaSuAsyncProcess("pkill iperf3");

    }

    /**
     * Asks for all six permissions in one dialog. The answer comes back in
     * onRequestPermissionsResult under the same request code.
     */
    private void askForPermissions() {
        ActivityCompat.requestPermissions(MainActivity.this,
                                          new String[]{READ_EXTERNAL_STORAGE,
                                                       WRITE_EXTERNAL_STORAGE,
                                                       INTERNET,
                                                       ACCESS_FINE_LOCATION,
                                                       ACCESS_COARSE_LOCATION,
                                                       CHANGE_WIFI_STATE},
                                          MainActivity.MULTIPLE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        if (requestCode == MainActivity.MULTIPLE_PERMISSION_REQUEST) {
            // A single denied permission is enough to take the else branch, and in that case no
            // task log is created.
            if (hasAllPermissionsGranted(grantResults)) {
                TextView textview_main = findViewById(R.id.textviewMain);
                // Scrolling is enabled once here, so that the scrollTo calls in addMessage take
                // effect.
                textview_main.setMovementMethod(new ScrollingMovementMethod());
                addMessage(textview_main, "App Permission Granted.\n");

                // The folder is named after the app and sits on external storage. The result of
                // mkdirs is not checked, and a failure shows up later as a failed createNewFile.
                File root        = new File(Environment.getExternalStorageDirectory(),
                                            getString(R.string.app_name));
                if (!root.exists()) {
                    root.mkdirs();
                }
                // The pattern gives a 14-digit name of year, month, day, hour, minute and second.
                // A second grant within the same second would therefore map to the same file.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date             date      = new Date();
                String           time_str  = formatter.format(date);
                fileTaskLog = new File(root,
                                       getString(R.string.app_name) + "_" + time_str + ".txt");

                try {
                    // createNewFile returns false when the file already exists. writeToTaskLog
                    // appends in either case.
                    fileTaskLog.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                // Wi-Fi is turned off once the permissions are granted, so measurement traffic
                // from then on cannot use Wi-Fi.
                wifi.setWifiEnabled(false);
            } else {
                TextView textview_main = findViewById(R.id.textviewMain);
                addMessage(textview_main,
                           "\nPermission Denied.\nPlease go to settings to grant permission for this ApplicationToGo and restart.\n");
            }
        }
    }

    /**
     * Returns false at the first denied result. An empty array passes the loop and returns true.
     */
    private boolean hasAllPermissionsGranted(@NonNull final int[] grantResults) {
        for (final int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends text and keeps the newest line in view. Every status line on screen goes through
     * here, and each call must come from the UI thread.
     */
    private void addMessage(TextView adt, String text) {
        adt.append(text);

        // Before the first layout pass the TextView has no Layout. The text is then appended but
        // not scrolled.
        if (adt.getLayout() == null) {
            return;
        }

        // getLineTop(lineCount) is the pixel bottom of the last line. For example, 50 lines of 20
        // px each give 1000, and with a 600 px view the scroll amount is 400, so the last 30 lines
        // are shown.
        int scrollAmount = adt.getLayout().getLineTop(adt.getLineCount()) - adt.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0) {
            adt.scrollTo(0, scrollAmount);
        } else {
            adt.scrollTo(0, 0);
        }
    }

    /**
     * Sends a broadcast carrying msg as the CustomMsg extra to any receiver registered for the
     * tag-based action. MyLocationListener calls this after each accepted fix.
     */
    void request_to_insert_custom_msg(String msg)
    {
        Intent intent=new Intent();
        intent.setAction(getString(R.string.tag)+".MainService.InsertCustomMsg");
        intent.putExtra("CustomMsg",msg);
        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * Opens the file in append mode for every message. Without fileTaskLog, which is set only
     * after all permissions are granted, the message is dropped, as it is on an IOException, which
     * is logged.
     */
    public void writeToTaskLog(String msg) {
        if (fileTaskLog == null) {
            return;
        }
        try {
            FileOutputStream fOut         = new FileOutputStream(fileTaskLog, true);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.append(msg);
            osw.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Appends one "ack_seq ack_timestamp" record. It opens and closes the file on every call, and
     * only UDPbandwidthTest calls it, after assigning file_udp_ack_rtt.
     */
    public void writeToUdpAckRtt(String msg) {
        try {
            FileOutputStream fOut = new FileOutputStream(file_udp_ack_rtt, true);
            OutputStreamWriter osw   = new OutputStreamWriter(fOut);
            osw.append(msg);
            osw.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Appends one "send_seq send_timestamp receive_timestamp" record to file_udp_all, using the
     * same open-per-call pattern.
     */
    public void writeToUdpAllRcv(String msg) {
        try {
            FileOutputStream  fOut = new FileOutputStream(file_udp_all, true);
            OutputStreamWriter osw   = new OutputStreamWriter(fOut);
            osw.append(msg);
            osw.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        // The about item does nothing, but returning true marks it as handled.
        if (item_id == R.id.about) {
            return true;
        } else if (item_id == R.id.restart) {
            // The restart command sends the currently configured downlink and uplink ports, in
            // that order.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                    MainActivity.this);
            String udp_uplink_port   = sharedPref.getString("option_udp_uplink_port",
                                                            getString(R.string.default_udp_uplink_port));
            String udp_downlink_port = sharedPref.getString("option_udp_downlink_port",
                                                            getString(R.string.default_udp_downlink_port));
            // send the restart command with the UDP ports to the server
            TCP_Socket tcp_socket = new TCP_Socket("restart " + udp_downlink_port + " " + udp_uplink_port);
            Log.v("app2go", "restart " + udp_downlink_port + " " + udp_uplink_port);
            // Sends "restart <downlink port> <uplink port>" to the control server on a background
            // thread. Not on the serial executor, which a running task such as the pings can hold.
            tcp_socket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else if (item_id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts one download round. DownloadTask.onPostExecute calls this method again, so rounds
     * keep repeating until the dialog is cancelled.
     */
    private void runBandwidthAndTCPDUMP() {
        // A Start while downloads run leaves them running: only the UI thread, which calls this,
        // clears the flag, so waiting here for it would never end.
        if (isDownloadTaskRunning == true) {
            return;
        }
        // The flag is claimed before the task starts, and DownloadTask.onPostExecute clears it
        // just before it calls back into this method.
        isDownloadTaskRunning = true;

        final SharedPreferences sharedPref      = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.this);
        String                  fileDownloadUrl = sharedPref.getString(
                "option_download_file_url",
                getString(R.string.default_option_download_file_url));

        // A new dialog is created for each round. DownloadTask.onPreExecute shows it and
        // onPostExecute dismisses it.
        mProgressDialog = new ProgressDialog(MainActivity.this);
        mProgressDialog.setMessage(
                "A file from remote server is being downloaded, touch the screen to stop\n" + fileDownloadUrl);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A touch outside the dialog or Back cancels it, which runs the listener below.
        mProgressDialog.setCancelable(true);


        final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
        // execute runs onPreExecute synchronously on this thread, which shows the dialog. The
        // cancel listener is attached straight afterwards, still on the UI thread, so a cancel
        // cannot arrive before it is in place.
        downloadTask.execute(fileDownloadUrl);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) makes isCancelled true, which the read loop checks for each chunk.
                // AsyncTask then calls onCancelled instead of onPostExecute, so no new round is
                // chained.
                downloadTask.cancel(true);
                killTCPDUMP();
                TextView textview_main = findViewById(R.id.textviewMain);
                addMessage(textview_main,
                           "Stopped.\nPlease go back to MILab APP to finish this round of experiment.\n");
                isDownloadTaskRunning = false;
            }
        });
    }

    /**
     * Same check-then-claim pattern as the download. Because isPingRunning is already false after
     * a stop, a new run starts at once.
     */
    private void runPingAndTCPDUMP() {
        if (isPingRunning == true) {
            return;
        }
        isPingRunning = true;
        // Runs on the default serial executor. While this task loops, other execute() calls wait
        // behind it, which is why TCP_Socket uses the thread pool instead.
        new PingTraffic(this).execute();
    }
    /**
     * Starts the custom UDP downlink exchange. The flag is set before execute so that the task's
     * loops see it true from their first check.
     */
    private void runUDPAndTCPDUMP() {
        copyIperfBinary();
        isUdpRunning = true;
        new UDPbandwidthTest(this).execute();
    }

	/**
	 * Starts an iperf3 downlink plus a background reachability probe, and streams iperf3's output
	 * to the screen until isUdpRunning is cleared.
	 */
	private void runHighUDPAndTCPDUMP()
	{
        copyIperfBinary();
        isUdpRunning = true;
        new UDPHighbandwidthTest(this).execute();
	}
    /**
     * Starts an iperf3 downlink plus reachability probes. The task returns as soon as iperf3 is
     * launched, and Stop later ends iperf3 with pkill.
     */
    private void runUDPTCPPING() {
        copyIperfBinary();
        isUdpRunning = true;
        new UDPTCPPING(this).execute();
    }
    /**
     * The flag keeps SpeechToText sending requests until Stop or onDestroy clears it.
     */
    private void runSpeechToText() {
        Log.v("speech to text","speech to text runned");
        isSpeechToTextRunning = true;
        new SpeechToText(this).execute();
    }

	/**
	 * The flag keeps FileUpload uploading back to back until Stop or onDestroy clears it.
	 */
	private void runFileUpload() {
		isFileUploading = true;
		new  FileUpload(this).execute();
	}
    /**
     * Formats the default zone's current offset, daylight saving included. For example, 19800000
     * ms gives hours 5 and minutes 330 % 60 = 30, so "GMT +05:30". For -12600000 ms, abs gives 3
     * and 30, so "GMT -03:30".
     */
    public String getCurrentTimezoneOffset() {

        TimeZone tz        = TimeZone.getDefault();
        Calendar cal       = GregorianCalendar.getInstance(tz);
        int      offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
                                      Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "GMT +" : "GMT -") + offset;

        return offset;
    }

    /**
     * Reads every option, logs them, rebinds the location service and then starts exactly one mode
     * chosen by the application preference. Pressing it while a mode runs reaches the same code
     * again.
     */
    public void buttonStartOnClick(View v) {

        //Read preferences of options
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.this);
        String            application             = sharedPref.getString(
                "option_application",
                getString(R.string.default_option_application));
        String            download_file_url       = sharedPref.getString(
                "option_download_file_url",
                getString(R.string.default_option_download_file_url));
        // A non-numeric stored value throws NumberFormatException here, before anything is logged
        // or started.
        int               iPingInterval           = Integer.valueOf(sharedPref.getString(
                "option_ping_interval",
                getString(R.string.default_option_ping_interval)));
        String            strPingTarget           = sharedPref.getString("option_ping_target",
                                                                         getString(R.string.default_option_ping_target));
        SimpleDateFormat  formatter_current_time  = new SimpleDateFormat("yyyyMMddHHmmss");
        String            udp_server              = sharedPref.getString("option_udp_server",
                                                                         getString(R.string.default_udp_server));
        String            udp_downlink_port       = sharedPref.getString("option_udp_downlink_port",
                                                                         getString(R.string.default_udp_downlink_port));
        String            udp_bandwidth           = sharedPref.getString(
                "option_udp_bandwidth",
                "3");
        iLocationMinInterval = Integer.valueOf(sharedPref.getString(
                "option_location_min_interval",
                getString(R.string.default_option_location_min_interval)));
      // Uses the same 14-digit pattern as the task log name, so the start record can be matched to
      // its file.
      String      current_time_str        = formatter_current_time.format(new Date());
        String      str_timezoneoffset      = "[start app] timezoneinfo " + getCurrentTimezoneOffset();
        String            file_upload_size        = sharedPref.getString("option_file_upload_size",
                                                                         getString(R.string.default_option_file_upload_size));
        String            file_upload_server      = sharedPref.getString("option_file_upload_server",
                                                                         getString(R.string.default_option_file_upload_server));
        String            udp_uplink_port         = sharedPref.getString("option_udp_uplink_port",
                                                                         getString(R.string.default_udp_uplink_port));
        String            udp_uplink_bandwidth         = sharedPref.getString("option_udp_uplink_bandwidth",
                                                                         getString(R.string.default_udp_uplink_bandwidth));

        // When the preference is unset the set defaults to {"udp"}. The array is used only for the
        // log line.
        Set<String> set = sharedPref.getStringSet("option_customize_preference", Collections.singleton("udp"));
        String[] customize_array = set.toArray(new String[0]);


        //Write to log file the options
          writeToTaskLog(str_timezoneoffset+"\n");
        // One tab-separated line per Start records the options this run uses.
        writeToTaskLog(current_time_str
                               + "\t" + "start app"
                               + "\tApplication:" + application
                               + "\tCustomize:" +Arrays.toString(customize_array)
                               + "\tDownloadFileUrl:" + download_file_url
                               +"\tfile_upload_server"+file_upload_server
                               +"\tfile_upload_size"+file_upload_size
                               + "\tPingInterval:" + String.valueOf(iPingInterval)
                               + "\tPingTarget:" + strPingTarget
                               + "\tLocationMinInterval:" + String.valueOf(iLocationMinInterval)
                               + "UDPServerL" + udp_server
                               + " UDPbandwidth:" + udp_bandwidth
                               + " UDPDownlinkPort:" + udp_downlink_port
                               + "udp_uplink_port:" + udp_uplink_port
                               + "\tudp_uplink_bandwidth"+udp_uplink_bandwidth
                               + "\n");

        //Setup location listener, only save GPS location locally.
        // An earlier Start's binding is released before this one's.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // Both callbacks arrive on the main thread at some point after bindService returns. Until
        // then locationService and listener keep their previous values.
        serviceConnection = new ServiceConnection() {
            // The location permissions are requested in askForPermissions. If they were denied,
            // these calls throw SecurityException, and the run goes on without locations.
            @SuppressLint("MissingPermission")
            @Override
            public void onServiceConnected(final ComponentName name,
                                           final IBinder service) {
                // A fresh listener is created for each connection, and this instance is the one
                // Stop and onDestroy later pass to removeUpdates.
                listener = new MyLocationListener();
                locationService = ((LocationService.LocalBinder) service).getService();
                try {
                    // Both providers feed one listener, and MyLocationListener keeps only fixes
                    // that beat the previous best. A minimum distance of 0 means only the time
                    // interval limits updates.
                    locationService.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                                           iLocationMinInterval,
                                                                           0.0f,
                                                                           listener);
                    locationService.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                                           iLocationMinInterval,
                                                                           0.0f,
                                                                           listener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
            }
        };

        TextView textview_main      = findViewById(R.id.textviewMain);
        Intent   location_service_intent = new Intent(this, LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. The result is kept as
        // the bound flag.
        serviceisBound = bindService(location_service_intent, serviceConnection, Context.BIND_AUTO_CREATE);
        addMessage(textview_main, "Bind background location Service.\n");
        addMessage(textview_main, str_timezoneoffset);
        // This mode gets a longer banner that shows bandwidth, server and port.
        if (application.equals("UDP Downlink(1M~5M)") == true) {
            addMessage(textview_main,
                       "\n\n\n\n\n\n\n\nStart App: UDP Downlink,"+udp_bandwidth+"Mbps,"+udp_server+","+udp_downlink_port+"......\n");
        } else {
            addMessage(textview_main, "\n\n\n\n\n\n\n\nStart App: " + application + "......\n");
        }

        // The display name is mapped to an id and the id to an action. A name not listed maps to
        // -1, which matches no case, so nothing starts, even though the log line and the location
        // binding already happened.
        int application_id = 0;
        switch (application) {
        case "Ping":
            application_id = 0;
            break;
        case "File Download":
            application_id = 1;
            break;
        case "Speech to Text":
            application_id = 5;
            break;
		case "File upload":
			application_id = 6;
			break;
			case "LiveStreaming":
				application_id=7;
				break;
			case "Udp Uplink":
				application_id=8;
				break;
				case "Customized":
					application_id=9;
					break;
            case "UDP Downlink(1M~5M)":
                application_id = 4;
                break;
            case "UDP Downlink File Download And Ping":
                application_id = 3;
                break;
            case "UDP Downlink And Ping":
                application_id = 2;
                break;
            default:
                application_id = -1;
                break;
        }
        switch (application_id) {
        case 0:
            runPingAndTCPDUMP();
            break;
        case 1:
            runBandwidthAndTCPDUMP();
            break;
		case 2:
			runHighUDPAndTCPDUMP();
            break;
		case 3:
            runUDPTCPPING();
        case 4:
            runUDPAndTCPDUMP();
            break;
            case 5:
                runSpeechToText();
                break;
			case 6:
				runFileUpload();
				break;
				case 7:
					// The flag tells Stop and onDestroy to send this service its stop action.
					isLiveStreamingRunning = true;
					Intent live_streaming_service_intent=new Intent(this,LiveStreamingService.class);
					live_streaming_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_start_live_streaming_service");
					startService(live_streaming_service_intent);
					break;
			case 8:
				isUdpUplinkRunning = true;
				Intent udpuplink_service_intent=new Intent(this,UdpUplinkService.class);
				udpuplink_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_start_udp_uplink_service");
				startService(udpuplink_service_intent);
				break;
				case 9:
					isCustomizeServiceRunning = true;
					IntentFilter filter=new IntentFilter();
					filter.addAction("edu.gallavan.cs.mssn.applicationonthego.action_customized_broadcast");
					// The receiver is registered only once, however many times Customized is
					// started.
					if (!isCustomizedReceiverRegistered) {
						this.registerReceiver(CustomizedServicebroadcastReceiver,filter);
						isCustomizedReceiverRegistered = true;
					}
					Intent customized_service_intent=new Intent(this,CustomizeService.class);
					customized_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_start_customized_service");
					startService(customized_service_intent);
					break;
        }
    }



    /**
     * Ends the current mode. Loops stop at their next flag check, services get stop actions, and
     * iperf3 is destroyed and then killed through su.
     */
    public void buttonStopOnClick(View v) {


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.this);
        String            application             = sharedPref.getString(
                "option_application",
                getString(R.string.default_option_application));


        switch (application) {
            // Only for the UDP Downlink mode while it runs, a modal dialog covers the final flush.
            // UDPbandwidthTest cancels it once the queued records are written, or in
            // onPostExecute.
            case "UDP Downlink(1M~5M)":
                if(isUdpRunning==true) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                    mProgressDialog.setMessage("writing udp data to file\n");
                    mProgressDialog.show();
                    mProgressDialog.setCancelable(false);
                }
                break;
        }

        // Location updates stop here, before the run flags are cleared.
        if (locationService != null && locationService.locationManager != null) {
            locationService.locationManager.removeUpdates(listener);
        }
        // Only the flag is cleared; the service stays bound until the next Start or onDestroy.
        serviceisBound=false;
        TextView textview_main = findViewById(R.id.textviewMain);
        addMessage(textview_main, "Unbind background location service.\n");
        // Clearing these lets each polling loop exit at its next check. A loop blocked in sleep, a
        // request or a receive finishes that step first.
        isPingRunning         = false;
        isDownloadTaskRunning = false;
        isSpeechToTextRunning = false;
		isFileUploading = false;
		isUdpRunning = false;
		if (isLiveStreamingRunning) {
			isLiveStreamingRunning = false;
			Intent live_streaming_service_intent = new Intent(this, LiveStreamingService.class);
			live_streaming_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_live_streaming_service");
			startService(live_streaming_service_intent);
		}
		if (isUdpUplinkRunning) {
			isUdpUplinkRunning = false;
			Intent udpuplink_service_intent = new Intent(this, UdpUplinkService.class);
			udpuplink_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_udp_uplink_service");
			startService(udpuplink_service_intent);
		}
		if (isCustomizeServiceRunning) {
			isCustomizeServiceRunning = false;
			isUdpUplinkRunning = false;
			Intent customized_service_intent = new Intent(this, CustomizeService.class);
			customized_service_intent.setAction("edu.gallavan.cs.mssn.applicationonthego.action_stop_customized_service");
			startService(customized_service_intent);
		}
		if(processUDPuplink!=null)
		{
			processUDPuplink.destroy();
		}
		if(processUDPdownlink!=null)
		{
			processUDPdownlink.destroy();
		}

		// Run through su and not awaited, so it also ends iperf3 processes that are not held in
		// the fields above.
		executeCommandViaSuAsyncProcess("pkill iperf3");
    }

    /**
     * Starts su -c with the whole command as one argument, so the shell interprets redirections
     * and quoting. It returns without waiting and without reading output, or returns null when the
     * exec fails.
     */
    private Process executeCommandViaSuAsyncProcess(String cmd) {
        try {
            return Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s'. Preference values inserted into the
     * iperf3 command line pass through here.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs a command through su, waits for it to exit and then returns its standard output. It
     * returns "" on failure or when there is no output, and standard error is not read. Callers
     * test the result with contains to see whether a file exists.
     */
    private static String executeCommandViaSu(String command) {
        String output = "";
        try {
            Process         su = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            su.waitFor();
            InputStream      is   = su.getInputStream();
            byte[]           buff = new byte[1024];
            int              read = 0;
            // Each chunk of up to 1024 bytes is decoded on its own with the default charset and
            // appended.
            while ((read = is.read(buff)) > 0) { output += new String(buff, 0, read); }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Starts a new capture written to a file with a millisecond timestamp in the app folder. Tasks
     * call it from background threads at the start of each run.
     */
    private void startTCPDUMP() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS");
        Date             date      = new Date();
        String time_string = formatter.format(date);
        File dir = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name));
        if (!dir.exists()) {
            dir.mkdirs();
            Log.i(getString(R.string.app_name), dir.getAbsolutePath()+" is created");
        }
        File fileTCPDUMP=new File(dir, "tcpdump_"+time_string+".pcap");
        // Runs synchronously, so any earlier capture is gone before the new one starts, and only
        // one tcpdump writes at a time.
        executeCommandViaSu("killall tcpdump");
        // -i any captures on all interfaces. -s 96 keeps the first 96 bytes of each packet. -C 15
        // starts a new numbered file after about 15 million bytes.
        processTCPDUMP = executeCommandViaSuAsyncProcess(
                "tcpdump -i any -s 96 -C 15 -w " + fileTCPDUMP.getAbsolutePath());
    }
    /**
     * Destroys the handle from the latest startTCPDUMP. The field keeps the destroyed process, so
     * calling this twice is harmless.
     */
    private void killTCPDUMP()
    {
        if (processTCPDUMP != null) {
            processTCPDUMP.destroy();
        }
    }
    /**
     * Installs the bundled iperf3 into the app's private files directory when ls does not print
     * its path. Every UDP mode start calls it.
     */
    private void copyIperfBinary()
    {

        String filecheck_result = executeCommandViaSu(
                "ls /data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3");
        // When the file is missing, ls prints only to standard error, which is not read, so the
        // result is empty and the copy runs.
        if (filecheck_result.contains("iperf3")) {
            Log.v("app2go",
                    "/data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3 exists");
        } else {
            Log.v("app2go",
                    "/data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3 not exists");
            try {
                InputStream  in  = getResources().openRawResource(R.raw.iperf3);
                FileOutputStream out = openFileOutput("iperf3", MODE_PRIVATE);
                byte[]           buff  = new byte[1024];
                int              read  = 0;
                // Streams the raw resource in 1 KB chunks. An IOException is logged and the chmod
                // still runs.
                while ((read = in.read(buff)) > 0) { out.write(buff, 0, read); }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only su can mark the private copy executable for the su-run commands.
            executeCommandViaSu(
                    "chmod a+x /data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3");
            executeCommandViaSu("mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files");
            executeCommandViaSu(
                    "touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX");
        }
    }
    /**
     * Installs the bundled tcpdump into /system/bin when ls does not find it there. onCreate calls
     * it on each launch.
     */
    private void copyTcpdumpBinary() {

        String filecheck_result = executeCommandViaSu("ls /system/bin/tcpdump");
        if (filecheck_result.contains("tcpdump")) {
            Log.v("app2go", "tcpdump exists");
        } else {
            Log.v("app2go", "tcpdump not exists");
            try {
                InputStream  in  = getResources().openRawResource(R.raw.tcpdump);
                FileOutputStream out = openFileOutput("tcpdump", MODE_PRIVATE);
                byte[]           buff  = new byte[1024];
                int              read  = 0;
                while ((read = in.read(buff)) > 0) { out.write(buff, 0, read); }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // /system is normally mounted read-only. The copy and the chmod need it writable, and
            // the last step restores read-only.
            executeCommandViaSu("mount -o rw,remount /system");
            executeCommandViaSu("cp /data/data/edu.gallavan.cs.mssn.applicationonthego/files/tcpdump /system/bin/tcpdump");
            executeCommandViaSu("chmod a+x /system/bin/tcpdump");
            executeCommandViaSu("mount -o ro,remount /system");
        }
    }

	/**
	 * Shows status text broadcast by the customized service. It is registered when the Customized
	 * mode first starts, and released in onDestroy.
	 */
	BroadcastReceiver CustomizedServicebroadcastReceiver=new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context,Intent intent)
		{

			// The text arrives in the ProcessStatus extra of the customized broadcast.
			String s=intent.getStringExtra("ProcessStatus");
			// Messages containing ORDER or order are dropped and not shown.
			if(s.contains("ORDER")||s.contains("order")){
			}
			else
			{
				TextView textview_main = findViewById(R.id.textviewMain);
				addMessage(textview_main, s);
				// Past 300 lines the view is reset to a single notice, so it does not keep
				// growing.
				if(textview_main.getLineCount()>300)
				{
					textview_main.setText("clear textview after reach 300 lines");
				}
			}

		}
	};

	/**
	 * Times repeated uploads of a fixed 5 KB file under a tcpdump capture until isFileUploading is
	 * cleared. Each upload's timing is written to its own delay file.
	 */
	private class FileUpload extends AsyncTask<Void,String,Void>
	{
		public Process localPingProcess;
		OkHttpClient client = new OkHttpClient();
		private Context context;
		public FileUpload(Context _context)
		{
			context=_context;
		}

		/**
		 * Sends a synchronous multipart POST with the file in the userfile field. A failure is
		 * logged and not retried. On success, reading the body as a string also closes it.
		 */
		public void uploadFile(File file) {
			Log.v("test","file upload running");
					final MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
					RequestBody requestBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart("userfile", file.getName(),
									RequestBody.create(mediaType, file))
							.build();
					Request request = new Request.Builder()
							.url("http://measure.example/index.php")
							.post(requestBody)
							.build();
					Response response = null;
					try {
						response = client.newCall(request).execute();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A null response means execute threw an IOException.
					if (response == null || !response.isSuccessful()) {
						Log.w("test", "Unable to upload to server.");
						if (response != null) {
							response.close();
						}
					} else {
						Log.v("test", "Upload was successful.");
						try {
							Log.v("test", response.body().string()+"\n"+response.toString());
						}catch (Exception e)
						{
							Log.v("fileupload",e.toString());
						}
					}
		}
		/**
		 * Writes one line per upload to upload-file-delay_<timestamp>.txt. For example, "5KB.txt
		 * count is3,duration 250,<start>,<end>" records the fourth upload, which took 250 ms.
		 */
		public void doUpload()
		{
			File root        = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name));

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date             date      = new Date();
			String           time_str  = formatter.format(date);
			File file_upload_delay = new File(root,
					"upload-file-delay_" + time_str + ".txt");

			FileOutputStream fout_file_upload_delay = null;
			try {
				fout_file_upload_delay = new FileOutputStream(file_upload_delay);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int count=0;
			// The uploads run back to back with no pause. A Stop takes effect only after the
			// current upload returns.
			while(isFileUploading==true)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				long startTime=System.currentTimeMillis();
				String start_time_str = sdf.format(Calendar.getInstance().getTime());
				uploadFile(new File("/sdcard/app2go-upload-file/5KB.txt"));
				// The duration covers only uploadFile, measured with currentTimeMillis. The start
				// and end fields are wall-clock times with milliseconds.
				String result = "5KB.txt count is"+count+",duration "+  (System.currentTimeMillis() - startTime) +","+start_time_str+","+sdf.format(Calendar.getInstance().getTime())+ "\n";
				Log.v("fileupload",result);
				try {
					fout_file_upload_delay.write(result.getBytes());
				} catch (Exception e) {

					e.printStackTrace();
				}
				count++;
			}
		}
		public void doConstantPing()
		{

				localPingProcess = executeCommandViaSuAsyncProcess("ping -i 0.005 -s 1300 measure.example >/sdcard/ApplicationOnTheGo/ping_delay.txt");
				while (isFileUploading == true)
				{
					Log.v("file_upload","wait 3 seconds for stop");
					try {
						Thread.sleep(3000);
					}catch (Exception e)
					{

					}
				}
				Log.v("file_upload","destroy ping");
				localPingProcess.destroy();
				executeCommandViaSu("killall ping");
		}


		@Override
		protected Void doInBackground(Void... voids)
		{
			// The capture spans the whole upload loop, and killTCPDUMP runs once the loop sees the
			// cleared flag.
			startTCPDUMP();
			doUpload();
			killTCPDUMP();
			return null;
		}
	}

    /**
     * Repeatedly posts a stored JSON request to the speech recognition endpoint and logs each
     * round trip's duration to a timestamped file until isSpeechToTextRunning is cleared.
     */
    private class SpeechToText extends AsyncTask<Void,String,Void>
    {

        /**
         * Reads line by line and appends "\n" after each line, so the result always ends with a
         * newline even when the input does not.
         */
        public String convertStreamToString(InputStream is) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }

        public String getStringFromFile (String filePath) throws Exception {
            File fl = new File(filePath);
            FileInputStream fin = new FileInputStream(fl);
            String ret = convertStreamToString(fin);
            //Make sure you close all streams.
            fin.close();
            return ret;
        }

        /**
         * The request runs on a new thread, but join blocks the caller until it finishes, so each
         * call is synchronous for doInBackground. Errors are only printed.
         */
        public void sendPost() {
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://speech.googleapis.com/v1/speech:recognize?key=YOUR_API_KEY");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
                        connection.setRequestProperty("Accept","application/json");
                        connection.setRequestProperty("Connection", "close"); // Make sure to close the connection after use
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        // The request body is read from a JSON file at the root of external
                        // storage on every call.
                        String requestJson = getStringFromFile(Environment.getExternalStorageDirectory()+"/request-1534370201.json");
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(requestJson);
                        wr.flush();
                        wr.close();

                        // The whole reply is read before disconnecting, so the timed call includes
                        // receiving the full response.
                        InputStream in = connection.getInputStream();

                        StringBuffer buffer = new StringBuffer();
                        try {
                            int inputStreamData = in.read();
                            while (inputStreamData != -1) {
                                char current = (char) inputStreamData;
                                inputStreamData = in.read();
                                buffer.append(current);
                            }
                        } finally {
                            in.close();
                        }

                        connection.disconnect();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private Context context;

        public SpeechToText(Context _context)
        {
            context=_context;
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date             date      = new Date();
            String           time_str  = formatter.format(date);
            File root        = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
            File file_speech_to_text_delay = new File(root,"speech-to-text-delay_" + time_str + ".txt");
            FileOutputStream fout_file_speech_to_text_delay = null;
            try {
                fout_file_speech_to_text_delay = new FileOutputStream(file_speech_to_text_delay);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            int count = 0;
            // A single capture covers all the requests of this run.
            startTCPDUMP();
            while (isSpeechToTextRunning == true) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String startTime=sdf.format(Calendar.getInstance().getTime());
                // A single blocking ping to the speech host runs through su before each request.
                // It finishes before t1 is taken, so it is not counted in the duration.
                executeCommandViaSu("ping -c 1 speech.googleapis.com");


                long t1=System.currentTimeMillis();
                sendPost();
                count++;
                // Each record holds the count, the duration in ms of sendPost, and the start and
                // end wall-clock times.
                String result = "count is"+count+",duration "+  (System.currentTimeMillis() - t1) +","+startTime+","+sdf.format(Calendar.getInstance().getTime())+ "\n";
                Log.v("log",result);
                try {
                    fout_file_speech_to_text_delay.write(result.getBytes());
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            return null;
        }


    }
    /**
     * Starts a capture, a background reachability-probe thread and an iperf3 UDP downlink through
     * su. It returns as soon as iperf3 is launched, and Stop later ends the probes and iperf3.
     */
    private class UDPTCPPING extends AsyncTask<Void, String, Void> {
        private Context context;

        class         Delayresult {
            public long send_seq;
            public long send_timestamp;
            public long receive_timestamp;
            public long ack_seq;
            public long ack_timestamp;
        }

        private LinkedList<Delayresult> send_data      = new LinkedList<Delayresult>();
        private LinkedList<Delayresult> ack_data       = new LinkedList<Delayresult>();
        private long                    send_seq;
        private long                    send_timestamp;
        private long                    ack_seq;
        private long                    ack_timestamp;
        private ReentrantLock           local_lock = new ReentrantLock();
        private long                    total_count;

        public UDPTCPPING(Context _context) {
            context = _context;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            startTCPDUMP();
            // Set here so that the probe thread below runs until Stop or onDestroy clears it.
            isPingRunning = true;
            new Thread() {
                @Override
                public void run() {

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                            context);
                    int               iPingInterval      = Integer.valueOf(sharedPref.getString(
                            "option_ping_interval",
                            getString(R.string.default_option_ping_interval)));
                    String            strPingTarget      = sharedPref.getString("option_ping_target",
                                                                                getString(R.string.default_option_ping_target));

                    while (isPingRunning == true) {
                        try {
                            Thread.sleep(iPingInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            Log.v("app2go", "start ping");
                            InetAddress address = InetAddress.getByName(
                                    strPingTarget);
                            // The result is not used. The probe exists only to produce background
                            // traffic.
                            address.isReachable(TIMER_CHECK_REACHABILITY);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();



            SharedPreferences shared_Preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            // -c and -p select the server and port, -u -b sets a UDP target rate, -R makes the
            // server send, -t 86400 runs for a day, and -l sets 1200-byte datagrams. A bandwidth
            // of 5 becomes '5'M, which the shell joins into 5M.
            String udpbandwidthtest_string="/data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3 -c "+shellQuote(shared_Preferences.getString("option_udp_server",
                    getString(R.string.default_udp_server))) +" -p "+shellQuote(shared_Preferences.getString("option_udp_downlink_port",
                    getString(R.string.default_udp_downlink_port))) +" -u -b "+shellQuote(shared_Preferences.getString("option_udp_bandwidth", "100"))+"M -R -t 86400 -l 1200B";
            Log.i(getString(R.string.app_name), udpbandwidthtest_string);
            processUDPdownlink = executeCommandViaSuAsyncProcess(udpbandwidthtest_string);
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            TextView textview_main=findViewById(R.id.textviewMain);
            addMessage(textview_main,values[0]+"\n");
        }
    }

    /**
     * Like UDPTCPPING, but each probe's result goes to the task log, and iperf3's output is
     * streamed to the screen while isUdpRunning stays true.
     */
    private class UDPHighbandwidthTest extends AsyncTask<Void, String, Void> {
        private Context context;

        class         Delayresult {
            public long send_seq;
            public long send_timestamp;
            public long receive_timestamp;
            public long ack_seq;
            public long ack_timestamp;
        }

        private LinkedList<Delayresult> send_data      = new LinkedList<Delayresult>();
        private LinkedList<Delayresult> ack_data       = new LinkedList<Delayresult>();
        private long                    send_seq;
        private long                    send_timestamp;
        private long                    ack_seq;
        private long                    ack_timestamp;
        private ReentrantLock           local_lock = new ReentrantLock();
        private long                    total_count;

        public UDPHighbandwidthTest(Context _context) {
            context = _context;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            startTCPDUMP();
            isPingRunning = true;
            //start ping thread
            new Thread() {
                @Override
                public void run() {

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                            context);
                    int               iPingInterval      = Integer.valueOf(sharedPref.getString(
                            "option_ping_interval",
                            getString(R.string.default_option_ping_interval)));
                    String            strPingTarget      = sharedPref.getString("option_ping_target",
                                                                                getString(R.string.default_option_ping_target));
                    Log.v("app2go","start ping in udp and ping");
                    while (isPingRunning == true) {
                        try {
                            Thread.sleep(iPingInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {

                            InetAddress address                    = InetAddress.getByName(
                                    strPingTarget);
                            // Blocks for up to one second. The result, reachable or not, is
                            // written as a timestamped [result] line.
                            boolean     isReachable                = address.isReachable(
                                    TIMER_CHECK_REACHABILITY);
                            String log_str="";
                            if (isReachable==true) {
                                log_str = "Background traffic: " + strPingTarget+" is reachable";
                            }
                            else
                            {
                                log_str="Background traffic: " + strPingTarget+" is not reachable";
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String             date_str=sdf.format(new Date());
                            writeToTaskLog(date_str + "\t" + "[result]" + "\t" + log_str + "\n");


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

            //start iperf3 UDP downlink
            SharedPreferences shared_Preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            String udp_server=shared_Preferences.getString("option_udp_server",
                    getString(R.string.default_udp_server));
            String udp_downlink_port=shared_Preferences.getString("option_udp_downlink_port",
                    getString(R.string.default_udp_downlink_port));
            String udp_bandwidth=shared_Preferences.getString("option_udp_bandwidth", "100");

            Log.v("app2go","start iperf3 in udp and ping");
            String udpbandwidthtest_string="/data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3 -c "+shellQuote(udp_server)+" -p "+shellQuote(udp_downlink_port) +" -u -b "+shellQuote(udp_bandwidth)+"M -R -t 86400 -l 1200B";
            Log.v(getString(R.string.app_name), udpbandwidthtest_string);
            processUDPdownlink = executeCommandViaSuAsyncProcess(udpbandwidthtest_string);
            // The inner loop forwards iperf3's standard output as chunks of up to 1024 bytes, and
            // the outer loop repeats while Stop has not cleared isUdpRunning.
            while (isUdpRunning == true) {
                try {
                    InputStream in = processUDPdownlink.getInputStream();
                    byte[]      buffer = new byte[1024];

                    int read = 0;
                    while ((read = in.read(buffer)) > 0) {
                        publishProgress(new String(buffer, 0, read));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            TextView textview_main = findViewById(R.id.textviewMain);
            addMessage(textview_main, values[0]+"\n");
            // The same 300-line reset keeps the continuous iperf3 output from growing the view
            // without bound.
            if(textview_main.getLineCount()>300)
            {
                textview_main.setText("clear textview after reach 300 lines");
            }
        }

    }
    /**
     * Runs a custom UDP downlink exchange with the server. A start packet asks for a bandwidth,
     * each data packet is answered with an ack, and timings are queued for a writer thread, while
     * a probe thread adds background traffic. Throughput is shown every 10 seconds.
     */
    private class UDPbandwidthTest extends AsyncTask<Void, String, Void> {
        private Context context;

        class         Delayresult {
            public long send_seq;
            public long send_timestamp;
            public long receive_timestamp;
            public long ack_seq;
            public long ack_timestamp;
        }

        private LinkedList<Delayresult> send_data      = new LinkedList<Delayresult>();
        private LinkedList<Delayresult> ack_data       = new LinkedList<Delayresult>();
        private long                    send_seq;
        private long                    send_timestamp;
        private long                    ack_seq;
        private long                    ack_timestamp;
        private ReentrantLock           local_lock = new ReentrantLock();
        private long                    total_count;

        public UDPbandwidthTest(Context _context) {
            context = _context;
        }
        /**
         * Big-endian, since ByteBuffer defaults to that order. For example, 1 becomes {0,0,0,1}.
         */
        public byte[] int2bytearray(int src) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(src);
            return buffer.array();
        }

        public byte[] long2bytearray(long src) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(src);
            return buffer.array();
        }
        public byte[] double2bytearray(double src)
        {
            byte[] data = new byte[8];
            ByteBuffer.wrap(data).putDouble(src);
            return data;
        }
        public double toDouble(byte[] bytes) {
            return ByteBuffer.wrap(bytes).getDouble();
        }
        /**
         * Big-endian decode of eight bytes, with each byte masked so that its sign does not
         * spread. For example, byte 6 = 0x01 and byte 7 = (byte)0x80 give 256 + 128 = 384, where
         * an unmasked -128 would be wrong.
         */
        public long bytesToLong(byte[] bytes)
        {
            return
                    (((long)bytes[0])<<56 & 0xFF00000000000000L)
                            + (((long)bytes[1])<<48 & 0x00FF000000000000L)
                            + (((long)bytes[2])<<40 & 0x0000FF0000000000L)
                            + (((long)bytes[3])<<32 & 0x000000FF00000000L)
                            + (((long)bytes[4])<<24 & 0x00000000FF000000L)
                            + (((long)bytes[5])<<16 & 0x0000000000FF0000L)
                            + (((long)bytes[6])<<8 & 0x000000000000FF00L)
                            + (bytes[7] & 0x00000000000000FFL);
        }
        /**
         * Creates the two output files, starts a capture, sends the start packet and then loops
         * receiving packets until a stop, an end packet, a timeout or an error.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            {
                {
                    //pre-allocate two files for storing UDP measurements
                    File root        = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                    if(!root.exists())
                    {
                        root.mkdirs();
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date             date      = new Date();
                    String           time_str  = formatter.format(date);
                    // Both names share one timestamp, so a run's _udp_ack.txt and _udp_send.txt
                    // files pair up.
                    file_udp_ack_rtt = new File(root,getString(R.string.app_name)+"_"+time_str + "_udp_ack.txt");
                    try {
                        file_udp_ack_rtt.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    file_udp_all = new File(root,getString(R.string.app_name)+"_"+time_str + "_udp_send.txt");
                    try {
                        file_udp_all.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    startTCPDUMP();

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                            context);
                    String            udp_downlink_port  = sharedPref.getString("option_udp_downlink_port",
                                                                     getString(R.string.default_udp_downlink_port));
                    String            udp_bandwidth       = sharedPref.getString(
                            "option_udp_bandwidth",
                            getString(R.string.default_udp_bandwidth));
                    String            udp_server   = sharedPref.getString("option_udp_server",
                                                                          getString(R.string.default_udp_server));

                            try {
                                byte[] packetSend = new byte[1500];

                                byte[]            message = new byte[4];

                                byte[]            messageBytesReceiving = new byte[1500];
                                byte[]            message_seq=new byte[8];
                                // A non-numeric port throws here, and the outer catch ends the run
                                // before any packet is sent.
                                final int         udpPort   = Integer.parseInt(udp_downlink_port);
                                // The socket has an unbound, ephemeral local port. The server
                                // answers to whatever port the start packet came from.
                                DatagramSocket socketReceiving = new DatagramSocket();
                                InetAddress UdpServerAddress = InetAddress.getByName(udp_server);
                                long    last_packet_count   = 0;
                                long    throughput_time     = System.currentTimeMillis();

                                int packetReceiveTimeoutInMs = 20*1000;

                                //send the start message carrying the requested bandwidth to the UDP server
                                for(int i=0;i<41;i++)
                                {
                                    packetSend[i]=0;
                                }
                                // Bytes 0 to 40 are zero apart from byte 4. The cast keeps only
                                // the low eight bits of the bandwidth, so 300 would be sent as 44.
                                packetSend[4]=(byte) Integer.parseInt(udp_bandwidth);
                                Log.i("app2go", "send packet"+ packetSend[4]);
                                DatagramPacket packet = new DatagramPacket(packetSend,
                                                                           41,
                                                                           UdpServerAddress,
                                                                           udpPort);
                                socketReceiving.send(packet);
                                last_packet_count =0;
                                throughput_time=System.currentTimeMillis();
                                //start udp file writer thread
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // One Delayresult instance is reused for every record.
                                        // This works only because each record is written out
                                        // before the next one is taken. Records still queued
                                        // when the test ends are saved before the thread ends.
                                        Delayresult delayresult = new Delayresult();

                                        // The writer thread keeps going after isUdpRunning is
                                        // cleared until the queue is empty, so queued records are
                                        // not lost.
                                        while (isUdpRunning == true || send_data.size() > 0) {
                                            boolean save_to_file = false;
                                            try {
                                                // The lock is held only to copy and remove the head
                                                // record. The file writes happen outside it, so the
                                                // receive loop is not held up by disk I/O.
                                                local_lock.lock();
                                                if (send_data.size() == 0) {
                                                    save_to_file = false;
                                                } else {
                                                    save_to_file = true;
                                                    delayresult.send_seq = send_data.get(0).send_seq;
                                                    delayresult.send_timestamp = send_data.get(0).send_timestamp;
                                                    delayresult.receive_timestamp = send_data.get(0).receive_timestamp;
                                                    delayresult.ack_seq = send_data.get(0).ack_seq;
                                                    delayresult.ack_timestamp = send_data.get(0).ack_timestamp;
                                                    send_data.remove(0);
                                                }

                                            }
                                            finally {
                                                local_lock.unlock();
                                            }
                                            if (save_to_file == false) {
                                                try {
                                                    // When the queue is empty the thread polls again
                                                    // after one second.
                                                    sleep(1000);
                                                } catch (Exception e) {
                                                    Log.e("app2go", "sleep exception");
                                                }
                                            } else {
                                                writeToUdpAllRcv(delayresult.send_seq + " " + delayresult.send_timestamp + " " + delayresult.receive_timestamp + "\n");
                                                writeToUdpAckRtt(delayresult.ack_seq + " " + delayresult.ack_timestamp + "\n");
                                            }
                                        }
                                    }
                                }.start();

                                //start ping thread
                                isPingRunning = true;
                                // Runs the reachability probes for the whole session. A timeout or
                                // an end packet does not clear isPingRunning, so the probes
                                // continue until Stop.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                                                context);
                                        int               iPingInterval = Integer.valueOf(sharedPref.getString(
                                                "option_ping_interval",
                                                getString(R.string.default_option_ping_interval)));
                                        String            strPingTarget = sharedPref.getString("option_ping_target",
                                                                                               getString(R.string.default_option_ping_target));
                                        Log.v("app2go", "start ping in udp and ping");
                                        while (isPingRunning == true) {
                                            try {
                                                Thread.sleep(iPingInterval);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                InetAddress address                    = InetAddress.getByName(
                                                        strPingTarget);
                                                address.isReachable(TIMER_CHECK_REACHABILITY);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }.start();

                                while (true) {
                                    try {
                                        // The 20-second receive timeout is set again on every
                                        // iteration.
                                        socketReceiving.setSoTimeout(packetReceiveTimeoutInMs);

                                        //receieve UDP package
                                        DatagramPacket packetReceiving = new DatagramPacket(messageBytesReceiving,
                                                                                            messageBytesReceiving.length);

                                        try {
                                            socketReceiving.receive(packetReceiving);
                                            // Counts packets for the current throughput window.
                                            last_packet_count += 1;
                                        } catch (SocketTimeoutException e) {
                                            // After 20 seconds with no packet the session ends
                                            // without a stop packet. Clearing the flag here lets
                                            // the writer thread drain the queue and then exit.
                                            publishProgress("longer than 20 seconds no server packet received,break; Press start to retry or check server");
                                            isUdpRunning = false;
                                            socketReceiving.close();
                                            return null;
                                        }
                                        long throughput_timein = System.currentTimeMillis();
                                        long duration          = throughput_timein - throughput_time;

                                        // Throughput is reported once more than 10 seconds have
                                        // passed. For example, 10000 packets in 12500 ms gives
                                        // seconds_count 12 (integer division) and 1200 × 8 × 10000
                                        // / 12 / 10^6 = 8.00 Mbps. The calculation assumes 1200
                                        // bytes per packet.
                                        if(duration> 10000) {
                                            total_count+=last_packet_count;
                                            long seconds_count = duration/1000;
                                            double throughput=1.0 * 1200 * 8 * last_packet_count;
                                            throughput=throughput/seconds_count/1000/1000;
                                            publishProgress("bandwidth at client:" + String.format("%.2f",
                                                                                                   throughput) + "Mbps,seconds duration:" + (double) seconds_count + ",packet_count:" + last_packet_count + " total packet count:" + total_count+ "unsaved packet count:" + send_data.size());
                                            last_packet_count=0;
                                            throughput_time=throughput_timein;
                                        }
                                        // Each packet gets its own record, because the queue keeps
                                        // a reference to it.
                                        Delayresult delayresult = new Delayresult();

                                        // Layout read here: bytes 0 to 3 are kept for the stop
                                        // packet, byte 4 is the type, then big-endian longs at 5
                                        // (send seq), 14 (send timestamp), 23 (ack seq) and 32
                                        // (ack timestamp). message_seq is reused, and each value
                                        // is decoded before the next copy overwrites it.
                                        System.arraycopy(packetReceiving.getData(),0,message,0,4);
                                        System.arraycopy(packetReceiving.getData(),5,message_seq,0,8);
                                        delayresult.send_seq=bytesToLong(message_seq);
                                        System.arraycopy(packetReceiving.getData(),14,message_seq,0,8);
                                        delayresult.send_timestamp=bytesToLong(message_seq);
                                        System.arraycopy(packetReceiving.getData(),23,message_seq,0,8);
                                        delayresult.ack_seq=bytesToLong(message_seq);
                                        System.arraycopy(packetReceiving.getData(),32,message_seq,0,8);
                                        delayresult.ack_timestamp=bytesToLong(message_seq);
                                        // Type 2 from the server ends the session at once. No stop
                                        // packet is sent, and anything still queued in send_data
                                        // is left for the writer thread, which saves it after
                                        // onPostExecute has cleared isUdpRunning.
                                        if(packetReceiving.getData()[4]==2)
                                        {
                                            Log.i("app2go","application stopped");
                                            socketReceiving.close();
                                            return null;
                                        }

                                            // isUdpRunning is checked only after a packet arrives.
                                            // A Stop therefore takes effect on the next packet, or
                                            // when the 20-second timeout runs out.
                                            if(isUdpRunning==false)
                                            {
                                                Log.i("app2go","send stop packet");
                                                for (int i=0;i<41;i++)
                                                {
                                                    packetSend[i]=0;
                                                }
                                                // The stop packet copies bytes 0 to 3 from the last
                                                // packet received and sets type 2 in byte 4.
                                                System.arraycopy(message,0,packetSend,0,4);
                                                packetSend[4]=2;
                                                packet = new DatagramPacket(packetSend,
                                                                                             41,
                                                                                             UdpServerAddress,
                                                                                             udpPort);

                                                socketReceiving.send(packet);
                                                //save remaining data to file
                                                local_lock.lock();
                                                try {
                                                    // Both this flush and the writer thread take records
                                                    // out only while holding the lock, so each queued
                                                    // record is written by exactly one of them.
                                                    for (int i=0;i<send_data.size();i++)
                                                    {
                                                        writeToUdpAllRcv(send_data.get(i).send_seq + " " + send_data.get(i).send_timestamp + " " + send_data.get(i).receive_timestamp + "\n");
                                                        writeToUdpAckRtt(send_data.get(i).ack_seq + " " + send_data.get(i).ack_timestamp + "\n");
                                                    }
                                                    send_data.clear();
                                                }
                                                finally {
                                                    local_lock.unlock();
                                                }
                                                publishProgress("udp data save to file");


                                                //dismiss udp file writer progressDialog.
                                                if(mProgressDialog!=null) {
                                                    if (mProgressDialog.isShowing())
                                                        mProgressDialog.cancel();
                                                }
                                                // Leaves the loop. The socket is then closed below,
                                                // and onPostExecute dismisses the dialog in any
                                                // case.
                                                break;
                                            }

                                        else
                                            {
                                            //set back ack and seq in UDP message
                                            packetSend[13] = ';';
                                            for (int i=0;i<41;i++)
                                            {
                                                packetSend[i]=0;
                                            }
                                            // The ack echoes bytes 0 to 12, meaning the header,
                                            // the type and the send seq, and also puts the
                                            // received send seq into the ack seq slot at 23 to 30.
                                            System.arraycopy(packetReceiving.getData(),0,packetSend,0,13);
                                            System.arraycopy(packetReceiving.getData(),0,packetSend,0,5);
                                            System.arraycopy(packetReceiving.getData(),5,packetSend,23,8);
                                            System.arraycopy(packetSend,23,message_seq,0,8);
                                            packet = new DatagramPacket(packetSend,
                                                                                         41,
                                                                                         UdpServerAddress,
                                                                                         udpPort);
                                            //send ack packet
                                            socketReceiving.send(packet);

                                            // The time is taken after the ack is sent, in
                                            // milliseconds times 1000. For example, 1234 ms is
                                            // stored as 1234000.
                                            delayresult.receive_timestamp = System.currentTimeMillis()*1000;
                                            //add UDP message to a linked list, will be saved by the file writer thread
                                            local_lock.lock();
                                            try {
                                                send_data.add(delayresult);
                                            } finally {
                                                local_lock.unlock();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                                socketReceiving.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                }
            }
            return null;
        }
        /**
         * However the test ended (stop, end packet, timeout or error), its loops stop, and the
         * dialog that a Stop shows goes.
         */
        @Override
        protected void onPostExecute(Void result) {
            isUdpRunning = false;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
        /**
         * Called on the UI thread for throughput, timeout and flush messages.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            TextView textview_main = findViewById(R.id.textviewMain);
            addMessage(textview_main, values[0]+"\n");
        }

    }
    /**
     * Downloads the configured URL once under a tcpdump capture and a partial wake lock, shows
     * progress in the dialog, and then starts the next round from onPostExecute. Cancelling from
     * the dialog ends the chain.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Acquired in onPreExecute. It is released in onPostExecute or onCancelled, whichever
         * AsyncTask calls.
         */
        private PowerManager.WakeLock mWakeLock;


        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Each round starts a new capture, and startTCPDUMP first kills the previous one.
            startTCPDUMP();
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Every round overwrites the same temporary file named by a string resource.
                output = new FileOutputStream(new File(getString(R.string.path_download_temp)));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling from the progress dialog
                    if (isCancelled()) {
                        // The output stream and the connection are closed by the finally block on
                        // this path too.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress
                    if (fileLength > 0) // only if total length is known
                    {
                        // For example, 2 MB received of an 8 MB file publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the result, which onPostExecute shows in a toast
                // before starting the next round.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                       getClass().getName());
            mWakeLock.acquire();
            // Shows the dialog that runBandwidthAndTCPDUMP built for this round.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();


            // Cleared before the call below, so that its guard lets the next round start.
            isDownloadTaskRunning = false;
            killTCPDUMP();

            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
            }
            // Chains the next round, which rereads the URL from preferences and builds a new
            // dialog.
            runBandwidthAndTCPDUMP();
        }

        /**
         * A touch on the dialog cancels the round, which then ends here instead.
         */
        @Override
        protected void onCancelled(String result) {
            mWakeLock.release();
        }
    }

    /**
     * Probes the ping target at the configured interval under a tcpdump capture until
     * isPingRunning is cleared. Each result is shown and logged on the UI thread.
     */
    private class PingTraffic extends AsyncTask<Void, String, Void> {
        private Context context;

        public PingTraffic(Context _context) {
            context = _context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            startTCPDUMP();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int               iPingInterval = Integer.valueOf(sharedPref.getString(
                    "option_ping_interval",
                    getString(R.string.default_option_ping_interval)));
            String            strPingTarget = sharedPref.getString("option_ping_target",
                                                                   getString(R.string.default_option_ping_target));

            // Each cycle sleeps the configured interval and then probes with a one-second timeout.
            // For example, 1000 ms gives one probe every 1 to 2 seconds.
            while (isPingRunning == true) {
                try {
                    Thread.sleep(iPingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {

                    InetAddress address = InetAddress.getByName(strPingTarget);
                    boolean     isReachable = address.isReachable(TIMER_CHECK_REACHABILITY);
                    if (isReachable == true) {
                        String log_str = "Background traffic: " + strPingTarget+" is reachable";
                        publishProgress(log_str);
                    }
                    else
                    {
                        String log_str = "Background traffic: " + strPingTarget+" is not reachable";
                        publishProgress(log_str);
                    }
                } catch (IOException e) {
                    // An unknown host is an IOException. It is printed and the loop carries on.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            TextView textview_main = findViewById(R.id.textviewMain);
            addMessage(textview_main, values[0]+"\n");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String             date_str=sdf.format(new Date());
            // The timestamp is taken when the message reaches the UI thread, not when the probe
            // ran.
            writeToTaskLog(date_str + "\t" + "[result]" + "\t" + values[0] + "\n");
        }
    }
    /**
     * Sends one command string to the control server over TCP and closes the connection at once.
     * It reports nothing back to the UI.
     */
    public class TCP_Socket extends AsyncTask<Void,String,Void>
    {
        private String CmdString;
        public TCP_Socket(String cmdstring)
        {
            CmdString=cmdstring;
            Log.v("app2go","command string"+CmdString);
        }
        @Override
        protected Void doInBackground(Void... voids)
        {
            try{
                InetAddress serverAddr = InetAddress.getByName("control.example");
                Socket socket = new Socket(serverAddr, 6070);
                try {
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(socket.getOutputStream())), true);
                    // No line terminator is written. Closing the socket in finally marks the end
                    // of the command.
                    out.write(CmdString);
                    out.flush();
                } catch (Exception e) {
                    Log.e("app2go", "S: Error", e);
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                // Lookup and connect failures land here and are only logged.
                Log.e("app2go", "C: Error", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
        }
    }

	/**
	 * Receives fixes from both the network and the GPS provider. It keeps the best one in the
	 * service, and shows, logs and broadcasts each improvement.
	 */
	private class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location locFromGps)
		{
			// The service compares the new fix with its previous best. Fixes that are not better
			// are dropped without being shown or logged.
			boolean isGpsBetter = locationService.isBetterLocation(locFromGps,
					locationService.previousBestLocation);
			if (isGpsBetter == true) {
				// Stored so that the next comparison is made against this fix.
				locationService.previousBestLocation=locFromGps;

				TextView textview_main = findViewById(R.id.textviewMain);
				addMessage(textview_main,
						"Location updated: " + String.valueOf(locFromGps.getLongitude()) + ", " + String.valueOf(
								locFromGps.getLatitude()) + ", " + String.valueOf(
								locFromGps.getSpeed()) + ","+ String.valueOf(
								locFromGps.getAccuracy())+".\n");
				// The fix time is UTC milliseconds, formatted here in the device's zone.
				long t=locFromGps.getTime();
				Date date=new Date(t);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String dateText = sdf.format(date);
				// The task log line is tab-separated: time, longitude, latitude, speed and
				// accuracy.
				writeToTaskLog(dateText + "\t" +String.valueOf(locFromGps.getLongitude()) + "\t" + String.valueOf(locFromGps.getLatitude())+ "\t" + String.valueOf(locFromGps.getSpeed())+ "\t" + String.valueOf(locFromGps.getAccuracy())+"\n");
				String custom_msg="Location updated: " + String.valueOf(locFromGps.getLongitude()) + ", " + String.valueOf(locFromGps.getLatitude())+ ", " + String.valueOf(locFromGps.getSpeed());
				request_to_insert_custom_msg(custom_msg);
			}
		}



		@Override
		public void onProviderDisabled(String provider)
		{
			// Fires for either provider, since this listener serves both network and GPS, although
			// the toast always says Gps.
			Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();

		}



		@Override
		public void onProviderEnabled(String provider)
		{
			Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();

		}



		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

}
