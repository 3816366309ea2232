/*
 * Checks a server for a newer release, downloads the listed update files into the download folder,
 * then marks the update as performed and exits. checkForUpdate fetches a per-platform version
 * file. Its first line becomes the server version and every later line a file name, and the
 * comparison with the running version sets the status. downloadUpdate returns a JavaFX Task that
 * saves each listed file under DataMgr.DOWNLOAD. When the task finishes, it asks the user and
 * calls executeUpdate, which proceeds only if the status is DOWNLOAD_SUCCESSFUL. The singleton's
 * status, version and file list carry state between these steps.
 */
package de.talnoren.nanocalc.io;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.OSUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class UpdateMgr {

    /**
     * Provides a thread safe singleton without the need of synchronization,
     * because the constructor is called the first time getInstance is called.
     */
    private static class UpdateMgrHolder {
        private static final UpdateMgr INSTANCE =  new UpdateMgr();
    }
    
    /**
     * Base address for the version file and for every update file. It comes from the updates.url
     * system property, otherwise from the default. It is public, static and non-final and is read
     * at each request, so changing it affects later checks and downloads.
     */
    public static String UPDATE_URL = System.getProperty("updates.url", "https://updates.example/app/");

    public static UpdateMgr getInstance() {
        return UpdateMgrHolder.INSTANCE;
    }
    
    /**
     * Shared by checkForUpdate, the download task and executeUpdate, which each read or overwrite
     * it.
     */
    private Status status = Status.UNCHECKED;
    
    /**
     * Server version parsed from the first line of the version file; null until a check has
     * received HTTP 200.
     */
    private NanocalcUtils.Version version;
    
    /**
     * File names from the version file, each resolved against UPDATE_URL to download and against
     * DataMgr.DOWNLOAD to save. It is null until checkForUpdate has run, so downloadUpdate
     * requires a prior check.
     */
    private List<String> updateFileNames;
    
    public void checkForUpdate() throws IOException {
        // Replaced before the request, so a failed check leaves an empty list rather than the
        // previous one.
        updateFileNames = new ArrayList<>();

        URL url;
        // The suffix selects a version file for Windows, for Linux, or a generic one for any other
        // system.
        if(OSUtils.isWindows()) {
            url = new URL(UPDATE_URL + "versionx_win");
        } else if(OSUtils.isLinux()) {
            url = new URL(UPDATE_URL + "versionx_deb");
        } else {
            url = new URL(UPDATE_URL + "versionx");
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.connect();
        
        int responseCode = conn.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                
                // Line one is the version; every following line up to the end of the stream is one
                // file name.
                version = new NanocalcUtils.Version(br.readLine());
                
                String buffer;
                while((buffer = br.readLine()) != null) {
                    updateFileNames.add(buffer);
                }
            } finally {
                conn.disconnect();
            }
            
            // The check time is stored only after a successful response; getTimeUntilUpdate counts
            // from it.
            DataMgr.getInstance().getSettings().put("updates.last_check", System.currentTimeMillis());

            // A result of 1 (server newer) marks OUT_OF_DATE; 0 or -1 mark UP_TO_DATE.
            switch(version.compareTo(NanocalcFX.VERSION)) {
                case 1:
                    status = Status.OUT_OF_DATE;
                    NanocalcUtils.LOGGER.log(Level.INFO,
                            "A newer version of nanocalcFX is available: {0}", version);
                    break;
                case 0:
                case -1:
                    status = Status.UP_TO_DATE;
                    NanocalcUtils.LOGGER.log(Level.INFO, "NanocalcFX is up to date.");
                    break;
            }
                    
        } else {
            // A non-200 response sets CHECK_FAILED. An IOException from connecting propagates to
            // the caller and leaves the status as it was.
            status = Status.CHECK_FAILED;
            conn.disconnect();
        }
    }

    /**
     * The returned Task must be started by the caller; nothing is downloaded until then. Its
     * succeeded handler runs whenever call returns normally, whatever the per-file results, and
     * leaves it to executeUpdate to reject an incomplete download.
     */
    public Task downloadUpdate() {
        return new Task() {

            @Override
            protected synchronized Void call() throws InterruptedException {
                // Reset first so the final status reflects only this run. Once any file fails,
                // DOWNLOAD_FAILED sticks, because later successes only overwrite a status that is
                // not failed. With an empty file list the status stays OUT_OF_DATE, so
                // executeUpdate refuses.
                status = Status.OUT_OF_DATE;
                updateFileNames.stream().forEach((s) -> {
                    File file = new File(DataMgr.DOWNLOAD.getAbsolutePath() + File.separator + s);
                    // A name that normalizes outside the download folder, such as "../x", marks
                    // the run failed, and the lambda's return skips just this file.
                    if(!isInsideDownloadFolder(file)) {
                        status = Status.DOWNLOAD_FAILED;
                        return;
                    }
                    file.getParentFile().mkdirs();

                    HttpURLConnection connection = null;
                    // The output file is opened before the request, so it is created or truncated
                    // even if the server then answers with an error.
                    try(FileOutputStream stream = new FileOutputStream(file)) {
                        connection = (HttpURLConnection)
                                (new URL(UPDATE_URL + s)).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();

                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            
                            int read;
                            byte[] data = new byte[1024];
                            long total = 0;
                            
                            try(InputStream inputStream = connection.getInputStream()) {
                                // A read of -1 at end of stream ends the loop.
                                while((read = inputStream.read(data)) > 0) {
                                    total += read;
                                    
                                    // Progress is measured against the current file's content
                                    // length and restarts for each file. Integer division gives
                                    // whole kB, so 5000 bytes read shows as 4.
                                    updateProgress(total, connection.getContentLengthLong());
                                    updateMessage(GuiUtils.getIntegerFormat(true).format(total / 1024) +
                                            " of " + GuiUtils.getIntegerFormat(true).
                                            format(connection.getContentLengthLong() / 1024) + " kB downloaded...");
                                    stream.write(data, 0, read);
                                }
                            }
                        } else {
                            status = Status.DOWNLOAD_FAILED;
                        }

                        if(status != Status.DOWNLOAD_FAILED) {
                            status = Status.DOWNLOAD_SUCCESSFUL;
                        }
                    }
                    catch(Exception e) {
                        status = Status.DOWNLOAD_FAILED;
                    }
                    finally {
                        if(connection != null) connection.disconnect();
                    }
                });
                
                return null;
            }

            @Override
            protected void succeeded() {
                try {
                    DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(),
                            "The downloaded update will now be applied." +
                                    " Any opened projects will be saved.\n\n" +
                                    "Please close any other instance of nanocalcFX" +
                                    " before pressing 'OK'.");
                    UpdateMgr.this.executeUpdate();
                } catch (IOException ex) {
                    NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not execute update.");
                    DialogUtils.showException(GuiMgr.getInstance().getMainStage(),
                            "Could not execute nanocalcFX update:\n" +
                                ex, ex);
                }
            }
        };
    }
    
    /**
     * Proceeds only when the last download run ended in DOWNLOAD_SUCCESSFUL. It then stores
     * updates.performed in the settings and exits through GuiMgr. Otherwise it shows an error
     * dialog and leaves the status unchanged.
     */
    public void executeUpdate() throws IOException {
        if(status.equals(Status.DOWNLOAD_SUCCESSFUL)) {
            status = Status.EXECUTE_UPDATE;
            
            DataMgr.getInstance().getSettings().put("updates.performed", true);
            
            GuiMgr.getInstance().exit();
        } else {
            DialogUtils.showError(GuiMgr.getInstance().getMainStage(),
                    "The update was not yet downloaded or download was unsuccessful." +
                            "\nCheck your internet connection and user account privileges.");
        }
    }
    
    /**
     * Normalizing removes "." and ".." segments, and Path.startsWith compares whole name elements,
     * so a sibling such as downloads2 does not count as inside downloads. The folder itself is
     * rejected; an empty name, for example, resolves to it.
     */
    private static boolean isInsideDownloadFolder(File file) {
        Path base = DataMgr.DOWNLOAD.getAbsoluteFile().toPath().normalize();
        Path target = file.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
    
    /**
     * Returns the milliseconds left: last check time plus the interval, minus now. Interval 1 adds
     * 259200000 ms (3 days), 2 adds 604800000 (7 days) and 3 adds 1209600000 (14 days); any other
     * value adds nothing. A zero or negative result means the interval has already elapsed.
     */
    public long getTimeUntilUpdate() {
        long additionalMillis = 0;
        
        switch(DataMgr.getInstance().getSettings().get("updates.interval").toInt()) {
            case 1:
                additionalMillis = 259200000;
                break;
            case 2:
                additionalMillis = 604800000;
                break;
            case 3:
                additionalMillis = 1209600000;
                break;
        }
        
        return DataMgr.getInstance().getSettings().get("updates.last_check").toLong()
                + additionalMillis - System.currentTimeMillis();
    }
    
    public NanocalcUtils.Version getServerVersion() {
        return version;
    }
    
    /**
     * Returns the live list, not a copy; each check replaces it.
     */
    public List<String> getUpdateFiles() {
        return updateFileNames;
    }
    
    public Status getStatus() {
        return status;
    }
    
    public static enum Status {
        UNCHECKED, CHECK_FAILED, UP_TO_DATE, OUT_OF_DATE, DOWNLOAD_SUCCESSFUL, DOWNLOAD_FAILED, EXECUTE_UPDATE
    }
}
