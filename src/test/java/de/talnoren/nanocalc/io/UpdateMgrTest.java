package de.talnoren.nanocalc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs UpdateMgr against stubs/update-server, served by Python's http.server on a free loopback port. */
class UpdateMgrTest {

    private static final Path STAND_IN = Paths.get("stubs/update-server");

    @TempDir
    static Path root;

    private static Process server;
    private static String base;

    @BeforeAll
    static void startStandIn() throws Exception {
        // the stand-in as it is, and under current/ version files naming the running version
        try (DirectoryStream<Path> files = Files.newDirectoryStream(STAND_IN)) {
            for (Path file : files) {
                Files.copy(file, root.resolve(file.getFileName()));
            }
        }
        Path current = Files.createDirectory(root.resolve("current"));
        for (String name : new String[]{"versionx", "versionx_deb", "versionx_win"}) {
            Files.write(current.resolve(name), (NanocalcFX.VERSION + "\n").getBytes("UTF-8"));
        }

        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1",
                "--directory", root.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        base = "http://127.0.0.1:" + port + "/";
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                if (System.nanoTime() > deadline) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }

        // the download task reports its progress through the JavaFX thread
        TestProgram.start();
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void anOlderVersionSeesTheNewOneAndItsFilesTheSameVersionIsUpToDate() throws IOException {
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
        Files.deleteIfExists(target);

        download();

        assertEquals(UpdateMgr.Status.DOWNLOAD_SUCCESSFUL, UpdateMgr.getInstance().getStatus());
        assertArrayEquals(Files.readAllBytes(STAND_IN.resolve("update-0.96.0.txt")), Files.readAllBytes(target));
    }

    @Test
    void aMissingFileFailsTheDownloadEvenWhenALaterFileArrives() throws Exception {
        UpdateMgr.UPDATE_URL = base;
        UpdateMgr.getInstance().checkForUpdate();
        UpdateMgr.getInstance().getUpdateFiles().add(0, "missing.txt");

        download();

        assertEquals(UpdateMgr.Status.DOWNLOAD_FAILED, UpdateMgr.getInstance().getStatus());
    }

    /** Runs the download task's work alone: its succeeded() would go on to apply the update and end the program. */
    private static void download() throws Exception {
        Task<?> task = UpdateMgr.getInstance().downloadUpdate();
        Method call = task.getClass().getDeclaredMethod("call");
        call.setAccessible(true);
        call.invoke(task);
    }
}
