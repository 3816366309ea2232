package de.talnoren.nanocalc;

import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.util.gui.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program once per test JVM as a user does: NanocalcFX is launched (init, start,
 * GuiMgr.launch) and the licence agreement shown at the first start is accepted with its Accept
 * button. Tests then drive the managers and dialogs the menus call, on the FX thread.
 */
public final class TestProgram {

    private static boolean started;
    private static String updateServer;

    private TestProgram() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Thread launcher = new Thread(() -> Application.launch(NanocalcFX.class), "program");
        launcher.setDaemon(true);
        launcher.start();
        while (true) {
            try {
                Platform.runLater(() -> { });
                break;
            } catch (IllegalStateException toolkitNotYetStarted) {
                Thread.sleep(50);
            }
        }
        waitFor(() -> window("Licensing Agreement") != null);
        onFx(() -> {
            button(window("Licensing Agreement"), "Accept").fire();
            return null;
        });
        waitFor(() -> window("nanocalcFX") != null);
        started = true;
    }

    /** Runs c on the FX thread and returns its result. */
    public static <T> T onFx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable ex) {
                f.completeExceptionally(ex);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Waits (at most 30 s) until condition, checked on the FX thread, holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** The showing window whose title holds the given text, or null. */
    public static Stage window(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
                    && ((Stage) w).getTitle().contains(title)) {
                return (Stage) w;
            }
        }
        return null;
    }

    /** The button with the given text in a window. */
    public static Button button(Window w, String text) {
        for (Node n : w.getScene().getRoot().lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Creates a new project in a fresh folder, as File→New Project does, and waits until it is open. */
    public static File newProject(String name) throws Exception {
        closeProject();
        File folder = Files.createTempDirectory("project").toFile();
        onFx(() -> {
            DialogUtils.showProgress(window("nanocalcFX"), "Creating new project",
                    PersistencyMgr.getInstance().manualNew(name, folder));
            return null;
        });
        waitFor(() -> PersistencyMgr.getInstance().hasProject());
        return folder;
    }

    /** Closes (and so saves) the open project, if any. */
    public static void closeProject() throws Exception {
        onFx(() -> {
            PersistencyMgr.getInstance().closeProject();
            return null;
        });
    }

    /**
     * Serves stubs/update-server once per JVM with Python's http.server on a free loopback port,
     * plus current/ with version files naming the running version; returns its address.
     */
    public static synchronized String updateServer() throws Exception {
        if (updateServer != null) {
            return updateServer;
        }
        Path root = Files.createTempDirectory("update-server");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/update-server"))) {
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
        Process server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1",
                "--directory", root.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
        updateServer = "http://127.0.0.1:" + port + "/";
        return updateServer;
    }
}
