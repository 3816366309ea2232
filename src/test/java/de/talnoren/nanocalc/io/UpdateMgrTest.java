/*
 * Tests UpdateMgr against a local update server that TestProgram starts once for the class.
 * checkForUpdate sets the status and the list of update files on the shared UpdateMgr instance, so
 * every test sets the static UPDATE_URL and checks again before acting. Downloads run through
 * reflection, calling the task's call() on the test thread.
 */
package de.talnoren.nanocalc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs UpdateMgr against stubs/update-server, served on loopback by TestProgram.updateServer(). */
class UpdateMgrTest {

    /**
     * The folder the server serves from; the downloaded file is compared byte for byte with the
     * copy here.
     */
    private static final Path STAND_IN = Paths.get("stubs/update-server");

    private static String base;

    @BeforeAll
    static void startStandIn() throws Exception {
        base = TestProgram.updateServer();
        // the download task reports its progress through the JavaFX thread
        TestProgram.start();
    }

    @Test
    void anOlderVersionSeesTheNewOneAndItsFilesTheSameVersionIsUpToDate() throws IOException {
        // At the server's root a file of version 0.96.0 is listed, so the status is OUT_OF_DATE;
        // at "current/" the same check gives UP_TO_DATE.
        UpdateMgr.UPDATE_URL = base;
        UpdateMgr.getInstance().checkForUpdate();
        assertEquals(UpdateMgr.Status.OUT_OF_DATE, UpdateMgr.getInstance().getStatus());
        assertEquals(Arrays.asList("update-0.96.0.txt"), UpdateMgr.getInstance().getUpdateFiles());

        UpdateMgr.UPDATE_URL = base + "current/";
        UpdateMgr.getInstance().checkForUpdate();
        assertEquals(UpdateMgr.Status.UP_TO_DATE, UpdateMgr.getInstance().getStatus());
    }

    @Test
    void downloadFetchesTheListedFileIntoTheDownloadFolder() throws Exception {
        UpdateMgr.UPDATE_URL = base;
        UpdateMgr.getInstance().checkForUpdate();
        Path target = DataMgr.DOWNLOAD.toPath().resolve("update-0.96.0.txt");
        // Deleted beforehand, so the comparison below can only pass on a file this download wrote.
        Files.deleteIfExists(target);

        download();

        assertEquals(UpdateMgr.Status.DOWNLOAD_SUCCESSFUL, UpdateMgr.getInstance().getStatus());
        assertArrayEquals(Files.readAllBytes(STAND_IN.resolve("update-0.96.0.txt")), Files.readAllBytes(target));
    }

    @Test
    void aMissingFileFailsTheDownloadEvenWhenALaterFileArrives() throws Exception {
        UpdateMgr.UPDATE_URL = base;
        UpdateMgr.getInstance().checkForUpdate();
        // The list returned is changed in place; "missing.txt" goes first, so it fails before the
        // real file arrives, and the status must stay DOWNLOAD_FAILED even so.
        UpdateMgr.getInstance().getUpdateFiles().add(0, "missing.txt");

        download();

        assertEquals(UpdateMgr.Status.DOWNLOAD_FAILED, UpdateMgr.getInstance().getStatus());
    }

    /** Runs the download task's work alone: its succeeded() would go on to apply the update and end the program. */
    private static void download() throws Exception {
        Task<?> task = UpdateMgr.getInstance().downloadUpdate();
        // call() is looked up on the task's own class and made accessible because Task declares it
        // protected; invoking it directly bypasses the Task's state handling, so succeeded() never
        // runs.
        Method call = task.getClass().getDeclaredMethod("call");
        call.setAccessible(true);
        call.invoke(task);
    }
}
