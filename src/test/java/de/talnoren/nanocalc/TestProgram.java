package de.talnoren.nanocalc;

import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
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

    /** The button of a window with the given tooltip (an icon button). */
    public static Button iconButton(Window w, String tooltip) {
        return w.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText())).findFirst().get();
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

    /** A sheet with one series per array (named A, B, ...), added and shown in its own tab as New Sheet does. */
    public static Sheet sheet(String name, double[]... series) throws Exception {
        return onFx(() -> {
            Sheet sheet = new Sheet(name, "time", "s", "length", "m", 1, 0);
            PersistencyMgr.getInstance().addSheet(sheet);
            for (int i = 0; i < series.length; i++) {
                VirtualSeries s = new VirtualSeries(String.valueOf((char) ('A' + i)));
                List<Double> y = Arrays.stream(series[i]).boxed().collect(Collectors.toList());
                FormulaUtils.createSeriesMeta(s, y);
                PersistencyMgr.getInstance().updateSeries(sheet, s, new ArrayList<>(y));
                sheet.add(s);
            }
            GuiMgr.getInstance().addTab(sheet);
            return sheet;
        });
    }

    /** The item of the main window's menu bar with the given text. */
    public static MenuItem menuItem(String text) throws Exception {
        return onFx(() -> {
            MenuBar bar = (MenuBar) GuiMgr.getInstance().getMainStage().getScene().lookup(".menu-bar");
            return bar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText()))
                    .findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
        });
    }

    /** Fires the enabled item later, as a click does, since its dialog blocks until closed. */
    public static void fire(MenuItem item) throws Exception {
        if (onFx(item::isDisable)) {
            throw new AssertionError(item.getText() + " is disabled");
        }
        Platform.runLater(item::fire);
        onFx(() -> null);
    }

    /** Waits for the window whose title holds the given text. */
    public static Stage dialog(String title) throws Exception {
        waitFor(() -> window(title) != null);
        return onFx(() -> window(title));
    }

    /** Waits for the information a finished task shows (its text starting with start) and closes it. */
    public static void information(String start) throws Exception {
        Callable<Stage> info = () -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane
                && String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText()).startsWith(start)).map(w -> (Stage) w).findFirst().orElse(null);
        waitFor(() -> call(info) != null);
        onFx(() -> { button(info.call(), "OK").fire(); return null; });
        waitFor(() -> call(info) == null);
    }

    private static <T> T call(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** The nodes of a window that match the selector, in scene order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> nodes(Window window, String selector) {
        List<T> list = new ArrayList<>();
        for (Node n : window.getScene().getRoot().lookupAll(selector)) {
            list.add((T) n);
        }
        return list;
    }
}
