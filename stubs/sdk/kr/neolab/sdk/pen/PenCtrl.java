/*
 * Keeps one connection state in the shared instance: connect, then authorization (at once or
 * through inputPassword), gates the status, list and data requests, and startup resets it all. The
 * note list collapses a note's page files into one entry in name order. A data request copies each
 * matching file and reports running sizes: files of 100 and 50 bytes give 100 then 150 of 150.
 * Every reply is posted to the main looper, so a listener sees it only after the calling code
 * returns.
 */
package kr.neolab.sdk.pen;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.neolab.sdk.pen.offline.OfflineFile;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.pen.penmsg.PenMsgType;

/**
 * Stand-in for the NeoLAB pen SDK's pen controller (the SDK is not served): a pretend pen with no
 * Bluetooth. Every reply goes to the listener as a PenMsg posted to the main thread.
 *
 * Settings, system properties read at each call:
 * <ul>
 * <li>{@code neolab.pen.password}: the pen's password. Unset or empty: the pen has none and is
 * authorized right after connecting; otherwise it asks for it (PASSWORD_REQUEST).</li>
 * <li>{@code neolab.pen.tries}: wrong passwords allowed (default 10). When none are left the pen
 * disconnects and the count starts over.</li>
 * <li>{@code neolab.pen.battery}, {@code neolab.pen.used_memory}: the status it reports (default 80
 * and 20).</li>
 * <li>{@code neolab.offline.dir}: the folder standing for the pen's stored offline notes, zip
 * files named {@code <section>_<owner>_<note>_<page>_<timestamp>.zip} (see OfflineFileParser).
 * A sync copies a note's files into OfflineFile.getOfflineFilePath(); a file once sent is no longer
 * listed, as a pen forgets what it has sent, until the next startup.</li>
 * </ul>
 * Any well-formed MAC address (six hex pairs separated by ':') connects; anything else fails.
 */
public class PenCtrl implements IPenCtrl {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    private static final Pattern OFFLINE_NAME = Pattern.compile("(\\d+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)\\.zip");

    private static PenCtrl instance;

    private IPenMsgListener listener;
    private String connectedMac;
    private boolean authorized;
    private int triesLeft = -1;
    private final Set<String> sentFiles = new HashSet<String>();

    public static synchronized PenCtrl getInstance() {
        if (instance == null) {
            instance = new PenCtrl();
        }
        return instance;
    }

    /** Starts a fresh session: nothing connected, every offline file on the pen again. */
    @Override
    public void startup() {
        connectedMac = null;
        authorized = false;
        triesLeft = -1;
        sentFiles.clear();
    }

    @Override
    public void setListener(IPenMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void connect(String macAddress) {
        if (macAddress == null || !MAC.matcher(macAddress).matches()) {
            send(PenMsgType.PEN_CONNECTION_FAILURE, null);
            return;
        }
        connectedMac = macAddress;
        authorized = false;
        send(PenMsgType.PEN_CONNECTION_SUCCESS, null);
        String password = System.getProperty("neolab.pen.password");
        if (password == null || password.length() == 0) {
            authorized = true;
            send(PenMsgType.PEN_AUTHORIZED, null);
        } else {
            askPassword();
        }
    }

    @Override
    public void disconnect() {
        if (connectedMac != null) {
            connectedMac = null;
            authorized = false;
            send(PenMsgType.PEN_DISCONNECTED, null);
        }
    }

    @Override
    public void inputPassword(String password) {
        if (connectedMac == null || authorized) {
            return;
        }
        if (System.getProperty("neolab.pen.password", "").equals(password)) {
            triesLeft = allowedTries();
            authorized = true;
            send(PenMsgType.PEN_AUTHORIZED, null);
        } else {
            triesLeft--;
            if (triesLeft > 0) {
                askPassword();
            } else {
                triesLeft = allowedTries();
                disconnect();
            }
        }
    }

    private void askPassword() {
        if (triesLeft < 0) {
            triesLeft = allowedTries();
        }
        send(PenMsgType.PASSWORD_REQUEST,
                "{\"retry_count\":" + triesLeft + ",\"reset_count\":" + allowedTries() + "}");
    }

    private static int allowedTries() {
        return Integer.parseInt(System.getProperty("neolab.pen.tries", "10"));
    }

    @Override
    public void reqPenStatus() {
        if (!authorized) {
            return;
        }
        send(PenMsgType.PEN_STATUS, "{\"battery\":" + System.getProperty("neolab.pen.battery", "80")
                + ",\"used_memory\":" + System.getProperty("neolab.pen.used_memory", "20") + "}");
    }

    @Override
    public void reqOfflineDataList() {
        if (!authorized) {
            return;
        }
        Set<String> notes = new LinkedHashSet<String>();
        for (File file : storedFiles()) {
            Matcher m = OFFLINE_NAME.matcher(file.getName());
            m.matches();
            notes.add("{\"section_id\":" + m.group(1) + ",\"owner_id\":" + m.group(2)
                    + ",\"note_id\":" + m.group(3) + "}");
        }
        StringBuilder json = new StringBuilder("[");
        for (String note : notes) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(note);
        }
        send(PenMsgType.OFFLINE_DATA_NOTE_LIST, json.append(']').toString());
    }

    @Override
    public void reqOfflineData(int sectionId, int ownerId, int noteId) {
        List<File> files = new ArrayList<File>();
        String prefix = sectionId + "_" + ownerId + "_" + noteId + "_";
        for (File file : storedFiles()) {
            if (file.getName().startsWith(prefix)) {
                files.add(file);
            }
        }
        if (!authorized || files.isEmpty() || OfflineFile.getOfflineFilePath() == null) {
            send(PenMsgType.OFFLINE_DATA_SEND_FAILURE, null);
            return;
        }
        send(PenMsgType.OFFLINE_DATA_SEND_START, null);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        long received = 0;
        for (File file : files) {
            File target = new File(OfflineFile.getOfflineFilePath() + file.getName());
            try {
                copy(file, target);
            } catch (IOException e) {
                send(PenMsgType.OFFLINE_DATA_SEND_FAILURE, null);
                return;
            }
            sentFiles.add(file.getAbsolutePath());
            received += file.length();
            send(PenMsgType.OFFLINE_DATA_SEND_STATUS,
                    "{\"total_size\":" + total + ",\"received_size\":" + received + "}");
            send(PenMsgType.OFFLINE_DATA_FILE_CREATED, target.getAbsolutePath());
        }
        send(PenMsgType.OFFLINE_DATA_SEND_SUCCESS, null);
    }

    @Override
    public String getConnectedDevice() {
        return connectedMac;
    }

    /** The offline files still on the pen, by name. */
    private List<File> storedFiles() {
        List<File> result = new ArrayList<File>();
        String dir = System.getProperty("neolab.offline.dir");
        File[] files = dir != null ? new File(dir).listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && OFFLINE_NAME.matcher(file.getName()).matches()
                        && !sentFiles.contains(file.getAbsolutePath())) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void send(int type, String content) {
        final PenMsg msg = new PenMsg(type, content);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveMessage(msg);
            }
        });
    }
}
