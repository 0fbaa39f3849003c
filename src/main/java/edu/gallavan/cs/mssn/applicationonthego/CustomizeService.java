/*
 * Runs, as a root-backed foreground service, a packet capture plus chosen background traffic (HTTP
 * downloads, multipart uploads, reachability probes and iperf3 UDP streams), and reports their
 * output as broadcasts. onStartCommand turns the start and stop actions into tasks on a single
 * worker thread. The start task posts the notification, installs iperf3 into /system/bin if
 * absent, launches tcpdump, tells a remote capture server the file name, then spawns one thread
 * per selected category. Those threads loop while the volatile serviceIsRunning flag holds, so the
 * stop path clears it first and then destroys or killalls the iperf3 and tcpdump processes. Every
 * shell command goes through su.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A started-only service; subclasses reuse all of its behaviour by passing their own actions and a
 * fixed category through the protected constructor.
 */
public class CustomizeService extends Service {

    public static final String ACTION_START_CUSTOMIZED_SERVICE = "edu.gallavan.cs.mssn.applicationonthego.action_start_customized_service";
    public static final String ACTION_STOP_CUSTOMIZED_SERVICE = "edu.gallavan.cs.mssn.applicationonthego.action_stop_customized_service";
    /**
     * Action of every status broadcast sent by publish_status_to_ui; subclasses send the same
     * action, so a receiver cannot tell which instance sent a message.
     */
    public static final String ACTION_CUSTOMIZED_BORADCAST = "edu.gallavan.cs.mssn.applicationonthego.action_customized_broadcast";
    /**
     * Handle of the local tcpdump, destroyed by killTCPDUMP; each start replaces it.
     */
    private Process processTCPDUMP;
    /**
     * Written by the downlink thread and read by killIperf3 on the worker thread; only the latest
     * downlink process is kept.
     */
    private Process processUDPDownlink;

    /**
     * Volatile because the traffic threads poll it while onStartCommand writes it on the main
     * thread; it is set before each task is queued, so threads spawned by the start task already
     * see true.
     */
    private volatile boolean serviceIsRunning;
    /**
     * Application context set in onCreate; the traffic threads read preferences through it.
     */
    private Context context;
    private ArrayList<Process> allProcess;
    /**
     * Starts and stops the traffic off the main thread, as their su commands wait for their
     * processes; one thread, so that a stop runs after the start before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The start and stop actions this service answers, and its one fixed traffic category (null:
     * the categories chosen in option_customize_preference).
     */
    private final String startAction;
    private final String stopAction;
    private final String fixedCategory;
    /**
     * Default instance: the standard actions, with categories taken from preferences.
     */
    public CustomizeService() {
        this(ACTION_START_CUSTOMIZED_SERVICE, ACTION_STOP_CUSTOMIZED_SERVICE, null);
    }

    /**
     * For subclasses that answer other actions and run one category; fixedCategory must equal a
     * case label in startForegroundService, such as "Ping", or no traffic is launched.
     */
    protected CustomizeService(String startAction, String stopAction, String fixedCategory) {
        this.startAction = startAction;
        this.stopAction = stopAction;
        this.fixedCategory = fixedCategory;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getString(R.string.app_name), "CustomizeService onCreate().");
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(getString(R.string.app_name), "CustomizeService onDestroy().");
        // shutdown lets an already queued start or stop task finish, but any later execute call is
        // rejected with an exception.
        worker.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts the service, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // This service's own actions are mapped onto the base constants so the constant case
            // labels serve every subclass; any other action becomes "" and reaches default.
            // Example: a subclass whose startAction is X turns X into
            // ACTION_START_CUSTOMIZED_SERVICE.
            switch (action.equals(startAction) ? ACTION_START_CUSTOMIZED_SERVICE
                    : action.equals(stopAction) ? ACTION_STOP_CUSTOMIZED_SERVICE : "") {
                case ACTION_START_CUSTOMIZED_SERVICE :
                    serviceIsRunning = true;
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            startForegroundService();
                        }
                    });
                    // The toast appears at once on the main thread, before the worker has run the
                    // queued task.
                    Toast.makeText(getApplicationContext(), "Foreground service is started.", Toast.LENGTH_LONG).show();
                    break;
                case ACTION_STOP_CUSTOMIZED_SERVICE:
                    // Cleared before the stop task is queued, so traffic loops end at their next
                    // check even while the worker is still busy.
                    serviceIsRunning = false;
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            stopForegroundService();
                        }
                    });
                    Toast.makeText(getApplicationContext(), "Foreground service is stopped.", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {
        Log.i(getString(R.string.app_name),"Start udp uplink service.");
        // Create notification default intent.
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ApplicationOnTheGo");
        builder.setContentTitle("UdpUplinkService");
        builder.setContentText("Features: tcpdump, gps location, launch udp upload saturated traffic");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Fixed id; startForeground ties the notification to it, and stopForeground(true) later
        // removes it.
        int NOTIFICATION_ID = 15003;
        // Start foreground service.
        startForeground(NOTIFICATION_ID, builder.build());
        // Order matters: iperf3 must be in /system/bin before a UDP category runs it, and the
        // capture starts before any traffic so it records that traffic from its start.
        copyIperfBinary();
        startTCPDUMP();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A fixed category wins; otherwise the set chosen in preferences is used, defaulting to a
        // one-element set.
        Set<String> categorySet = fixedCategory != null ? Collections.singleton(fixedCategory)
                : sharedPreferences.getStringSet("option_customize_preference", Collections.singleton("udp"));
        String[] selectedCategories = categorySet.toArray(new String[0]);
        Log.v("test", "selected" + Arrays.toString(selectedCategories));
        // Each starter spawns its own thread and returns at once, so this loop and the worker task
        // finish quickly; a set holds no duplicates, so no category starts twice.
        for (int i = 0;i<selectedCategories.length;i++){
            switch (selectedCategories[i]){
                case "File Download":
                    start_file_download();
                    break;
                case "File Upload":
                    start_file_upload();
                    break;
                case "Ping":
                    start_ping();
                    break;
                case "UDP Downlink":
                    startIperf3_udp_downlink();
                    break;
                case "UDP Uplink":
                    startIperf3_udp_uplink();
                    break;
                // Names matching no case, including the "udp" default, start nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Removes the notification and stops the service before killing processes; the kills still run
     * because this task is already executing on the worker, which shutdown lets finish.
     */
    private void stopForegroundService(){
        Log.i(getString(R.string.app_name),"Stop udp uplink service.");
        // Stop foreground service and remove the notification.
        stopForeground(true);
        // Stop the foreground service.
        stopSelf();
        // killIperf3 ends both UDP directions; the HTTP, upload and ping threads end by themselves
        // once they see serviceIsRunning false.
        killIperf3();
        killTCPDUMP();
    }

    public void startIperf3_udp_downlink(){
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String udp_server = sharedPreferences.getString("option_udp_server",
                        getString(R.string.default_udp_server));
                String port = sharedPreferences.getString("option_udp_downlink_port",
                        getString(R.string.default_udp_downlink_port));
                String band = sharedPreferences.getString("option_udp_bandwidth",
                        getString(R.string.default_udp_bandwidth));

                // Each setting is quoted as one shell word; a bandwidth of "10" becomes '10M'. -R
                // makes the server send and this client receive, -t 86400 keeps the test running
                // 86400 seconds unless killed, and -l sets 1200-byte datagrams.
                String iperf3_command = "iperf3 -c " + shellQuote(udp_server) +
                        " -p " + shellQuote(port)
                        + " -u -b " + shellQuote(band + "M") + " -R -t 86400 -l 1200B";

                // Kept in the shared field so killIperf3 can destroy it; if su cannot be started
                // it is null, and the read below throws, which is caught and printed.
                processUDPDownlink = executeCommandViaSuAsyncProcess(iperf3_command);
                while (serviceIsRunning) {
                    try {
                        InputStream is = processUDPDownlink.getInputStream();
                        byte buf[] = new byte[1024];
                        int actualsize;
                        // Reads until the stream ends, forwarding each chunk of up to 1024 bytes
                        // as its own broadcast, so one line of iperf3 output can be split across
                        // messages.
                        while ((actualsize = is.read(buf)) > 0) {
                            publish_status_to_ui(new String(buf, 0, actualsize));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Same as the downlink thread but without -R, and with its own port and bandwidth settings.
     */
    public void startIperf3_udp_uplink(){
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String udp_server = sharedPreferences.getString("option_udp_server",
                        getString(R.string.default_udp_server));
                String port = sharedPreferences.getString("option_udp_uplink_port",
                        getString(R.string.default_udp_uplink_port));
                String band = sharedPreferences.getString("option_udp_uplink_bandwidth",
                        getString(R.string.default_udp_uplink_bandwidth));

                String iperf3_command = "iperf3 -c " + shellQuote(udp_server) +
                        " -p " + shellQuote(port)
                        + " -u -b " + shellQuote(band + "M") + " -t 86400 -l 1200B";

                // The uplink process is kept here, not in the downlink's field, so that each thread
                // reads its own process. killIperf3 destroys only what that field holds, so its
                // killall iperf3 is what reaches this one.
                Process processUDPUplink = executeCommandViaSuAsyncProcess(iperf3_command);
                while (serviceIsRunning) {
                    try {
                        InputStream is = processUDPUplink.getInputStream();
                        byte buf[] = new byte[1024];
                        int actualsize;
                        while ((actualsize = is.read(buf)) > 0) {
                            publish_status_to_ui(new String(buf, 0, actualsize));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    public void start_file_download(){
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String url = sharedPreferences.getString("option_download_file_url",
                        getString(R.string.default_option_download_file_url));
                // Downloads the same URL again and again while running; each pass reopens the temp
                // file, which truncates it, so only one copy is kept on disk.
                while(serviceIsRunning){
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    try {
                        URL download_url = new URL(url);
                        connection = (HttpURLConnection) download_url.openConnection();
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                            publish_status_to_ui("Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage());
                            // A non-200 reply ends the whole thread, not just this pass.
                            return;
                        }

                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        int fileLength = connection.getContentLength();

                        // download the file
                        input = connection.getInputStream();
                        File download_temp_file =  new File(getString(R.string.path_download_temp));
                        output = new FileOutputStream(download_temp_file);

                        byte data[] = new byte[4096];
                        long total = 0;
                        long store_percent = 0;
                        int count;
                        while ((count = input.read(data)) != -1){
                            total += count;
                            // publishing the progress
                            String progress = (total * 100 / fileLength) + "%\n" ;
                            // Publishes only when the percentage has grown by more than 10 points
                            // since the last publish. Example: fileLength 1000 and total 120 give
                            // 12; 12 - 0 > 10, so "12%" is sent and 12 stored; the next send needs
                            // more than 22.
                            if((total * 100 / fileLength) - store_percent > 10) {
                                store_percent = total * 100 / fileLength;
                                publish_status_to_ui(progress);
                            }
                            output.write(data,0,count);
                            // Checked after every 4096-byte block so a stop ends a long file early
                            // instead of after it completes.
                            if (!serviceIsRunning){
                                break;
                            }
                        }
                    } catch (Exception e){
                        publish_status_to_ui(e.toString());
                        // Any failure, such as a malformed URL or a lost connection, is reported
                        // and ends the thread.
                        return;
                    } finally {
                        // Closing in finally releases the file and the connection on every exit,
                        // including the returns above.
                        try {
                            if (output != null){
                                output.close();
                            }
                            if (input != null){
                                input.close();
                            }
                        } catch (IOException ignored){

                        }
                        if (connection != null){
                            connection.disconnect();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Each call is a separate broadcast carrying one status string as the ProcessStatus extra; the
     * traffic threads call it concurrently.
     */
    public void publish_status_to_ui(String status){
        Intent intent = new Intent();
        intent.setAction(ACTION_CUSTOMIZED_BORADCAST);
        intent.putExtra("ProcessStatus",status);
        sendBroadcast(intent);
    }

    /**
     * Posts the file once as a multipart form part named "upload" and blocks the caller until the
     * reply; failures are only logged, so the caller's loop simply tries again.
     */
    public void uploadFile(File file) {
        OkHttpClient client = new OkHttpClient();
        // Upload info
        final MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
        Log.v("test", "file upload running");
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String url = sharedPreferences.getString("option_file_upload_server",
                getString(R.string.default_option_file_upload_server));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("upload", file.getName(),
                        RequestBody.create(MEDIA_TYPE, file))
                .build();
        Request request =
                new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
        Response response = null;
        try {
            // An IOException leaves response null, which takes the failure branch below.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Upload response
        if (response != null && response.isSuccessful()) {
            Log.v("test", "Upload was successful.");
            publish_status_to_ui("Upload was successful.\n");
            try {
                // string() reads the whole body and closes it, which is why only the failure
                // branch closes the response explicitly.
                String responseBodyString = response.body().string();
                Log.v("test", responseBodyString + "\n" + response.toString());
            } catch (Exception e) {
                Log.v("fileupload", e.toString());
            }
        } else {
            Log.w("test", "Unable to upload to server.");
            if (response != null) {
                response.close();
            }
        }
    }

    public void start_file_upload(){
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String filesize = sharedPreferences.getString("option_file_upload_size",
                        getString(R.string.default_option_file_upload_size));
                // bs=1048576 makes count a size in MiB: a setting of 5 gives a 5 MiB file of
                // zeros. The file is written once per start and reused by every upload.
                String create_temp_command = "dd if=/dev/zero of=/sdcard/temp  bs=1048576  count=" + shellQuote(filesize);
                executeCommandViaSu(create_temp_command);
                File file = new File("/sdcard/temp");
                // Uploads back to back with no pause; a stop is noticed only after the upload in
                // progress returns.
                while(serviceIsRunning){
                    uploadFile(file);
                }
            }
        }.start();
    }


    public void start_ping(){
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // The interval is in milliseconds; a non-numeric setting throws here and ends the
                // thread before any probe.
                int interval = Integer.valueOf(sharedPreferences.getString("option_ping_interval",
                        getString(R.string.default_option_ping_interval)));
                String ping_target = sharedPreferences.getString("option_ping_target",
                        getString(R.string.default_option_ping_target));
                while(serviceIsRunning){
                    try {
                        // Sleeping first means the first probe waits one interval; each round then
                        // takes the interval plus the name lookup and up to the 1000 ms probe
                        // timeout.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        String ping_result_string = "Background traffic: " + ping_target;
                        InetAddress ping_target_address = InetAddress.getByName(ping_target); //Domain name
                        if(ping_target_address.isReachable(1000)) {
                            ping_result_string = ping_result_string + " is reachable";
                        }
                        else {
                            ping_result_string = ping_result_string + " is not reachable";
                        }
                        publish_status_to_ui(ping_result_string + "\n");
                    } catch (IOException e) {
                        // Lookup and probe failures are printed and the loop carries on with the
                        // next round.
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    private void startTCPDUMP() {
        // The millisecond timestamp gives each capture its own file name.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS");
        Date cur = new Date();
        // determine the destination tcpdump file name
        final File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        // Captures go under external storage, in a folder named after the app, created on first
        // use.
        if (!dir.exists()) {
            dir.mkdirs();
            Log.i(getString(R.string.app_name), dir.getAbsolutePath() + " is created");
        }
        String tcpdump_fileName = "tcpdump_" + ft.format(cur) + ".pcap";
        File tcpdump_File = new File(dir, tcpdump_fileName);

        // Ends any capture left running so only one local tcpdump writes at a time; this call
        // blocks until killall exits.
        executeCommandViaSu("killall tcpdump");
        // -i any captures every interface and -s 96 keeps at most 96 bytes of each packet,
        // bounding the files; tcpdump runs in the background and its handle is kept for
        // killTCPDUMP.
        processTCPDUMP = executeCommandViaSuAsyncProcess("tcpdump -i any -s 96 -C 15 -w " + tcpdump_File.getAbsolutePath());//-C 15 means 15M
        // The remote capture server receives the same file name as the local capture.
        start_remote_tcpdump(tcpdump_fileName);
    }

    private void start_remote_tcpdump(String tcpdump_fileName) {
        Log.v("app2go", "start remote tcpdump");
        new TCP_Socket(tcpdump_fileName).execute();
    }

    /**
     * Uses the same task as the start; only the payload differs, here the "killall tcpdump" string
     * passed by killTCPDUMP.
     */
    private void stop_remote_tcpdump(String tcpdump_fileName) {
        Log.v("app2go", "start remote tcpdump");
        new TCP_Socket(tcpdump_fileName).execute();
    }

    /**
     * Sends one string over a fresh TCP connection to the capture server on port 6070, then closes
     * it; no reply is read.
     */
    public class TCP_Socket extends AsyncTask<Void, String, Void> {

        private String CmdString = "";
        public TCP_Socket(String CmdString) {
            this.CmdString = CmdString;
            Log.v("app2go", "command string" + this.CmdString);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Socket s;
            try {
                InetAddress serverAddr = InetAddress.getByName("capture-server.example");

                s = new Socket(serverAddr, 6070);
                PrintWriter out;
                try {
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter
                            (s.getOutputStream())), true);
                    // Written without a newline, so the far end sees the message end only when the
                    // socket closes.
                    out.write(this.CmdString);
                    out.flush();

                } catch (Exception e) {
                    Log.e("app2go", "S: Error", e);
                } finally {
                    // Closed in finally so a failed write still releases the socket; lookup and
                    // connect failures go to the outer catch.
                    s.close();
                }

            } catch (Exception e) {
                Log.e("app2go", "C: Error", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... Msg) {
            super.onProgressUpdate(Msg);
        }
    }

    /**
     * Destroys the tracked downlink process, then kills every iperf3 through su, which also
     * reaches the uplink process that no field holds.
     */
    private void killIperf3(){
        if (processUDPDownlink != null){
            processUDPDownlink.destroy();
        }
        executeCommandViaSu("killall iperf3");
    }

    private void killTCPDUMP() {
        if ( processTCPDUMP != null)
            processTCPDUMP.destroy();
        executeCommandViaSu("killall tcpdump");
        // Sends the literal command string to the remote server, pairing with the file name sent
        // at start.
        stop_remote_tcpdump("killall tcpdump");//This stops tcpdump in remote server
    }

    private void copyIperfBinary(){
        // Only standard output is read, so the check relies on ls printing the path only when the
        // file exists; an su failure gives "" and takes the install branch.
        String output = executeCommandViaSu("ls /system/bin/iperf3");
        if (output.contains("iperf3")) {
            Log.v("app2go", "/system/bin/iperf3 exists");
        } else {
            Log.v("app2go", "/system/bin/iperf3 not exists");
            try {

                InputStream in = getResources().openRawResource(R.raw.iperf3);
                // Copies the bundled binary into the app's private files directory, which the cp
                // below reads from.
                FileOutputStream out = openFileOutput("iperf3", MODE_PRIVATE);

                byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // copy cmd file to /system folder
            executeCommandViaSu("mount -o rw,remount /system");
            executeCommandViaSu("cp /data/data/edu.gallavan.cs.mssn.applicationonthego/files/iperf3" +
                    " /system/bin/iperf3");
            executeCommandViaSu("chmod a+x /system/bin/iperf3");
            executeCommandViaSu("mount -o ro,remount /system");

            executeCommandViaSu("mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files");
            executeCommandViaSu("touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX");
        }
    }

    /**
     * Wraps the value in single quotes so the shell treats it as one literal word, turning each
     * embedded quote into '\''. Example: ab'c becomes 'ab'\''c'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // this is an non-block call designed for other purposes, the caller has the responsibility
    // to keep track of the returned process and kill it, if needed.
    private Process executeCommandViaSuAsyncProcess(String command) {
        // Stays null when su cannot be started, and that null is returned to the caller.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return process;
    }

    /**
     * Blocks until the command exits, then returns its standard output; standard error is not
     * read, and on any failure the result is whatever was read so far, often "".
     */
    private static String executeCommandViaSu(String command) {
        String output = "";
        Process localProcess;
        try {
            localProcess = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Waiting first means the output is read only after the command has finished.
            localProcess.waitFor();
            InputStream is = localProcess.getInputStream();
            int actualsize;
            byte buf[] = new byte[1024];
            while ((actualsize = is.read(buf)) > 0)
            {
                output = output + new String(buf,0, actualsize);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return output;
    }

}
