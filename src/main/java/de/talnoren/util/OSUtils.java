package de.talnoren.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Facts about the operating system and the memory and processor use of the JVM and the machine.
 * Memory figures are in MB, loads are fractions from 0 to 1 (negative where the system gives none).
 * Loaded from DataMgr's static initialiser, so it logs nothing.
 */
public final class OSUtils {

    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final double MAX_RAM = toMB(Runtime.getRuntime().maxMemory());

    private static final OperatingSystemMXBean OS_BEAN = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * The previous /proc/stat sample of the user load [0] and of the kernel load [1]: each is
     * measured since its own last call, the first call since boot.
     */
    private static final long[][] LAST_STAT = {new long[8], new long[8]};

    private OSUtils() {
    }

    private static double toMB(long bytes) {
        return bytes / (1024d * 1024d);
    }

    public static double TOTAL_RAM() {
        return toMB(Runtime.getRuntime().totalMemory());
    }

    public static double FREE_RAM() {
        return toMB(Runtime.getRuntime().freeMemory());
    }

    public static double OS_TOTAL_RAM() {
        return toMB(OS_BEAN.getTotalMemorySize());
    }

    public static double OS_FREE_RAM() {
        return toMB(OS_BEAN.getFreeMemorySize());
    }

    public static double CPU_LOAD() {
        return OS_BEAN.getCpuLoad();
    }

    public static double CPU_USER_LOAD() {
        return statLoad(0);
    }

    public static double CPU_KERNEL_LOAD() {
        return statLoad(1);
    }

    /**
     * The share of the processor time in user mode (user, nice) or kernel mode (system, irq,
     * softirq) among all ticks of the first line of /proc/stat, which only Linux has.
     */
    private static synchronized double statLoad(int kind) {
        long[] now = new long[8];
        try {
            String[] cpu = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
            for (int i = 0; i < now.length; i++) {
                now[i] = Long.parseLong(cpu[i + 1]);
            }
        } catch (IOException | RuntimeException ex) {
            return -1d;
        }
        long busy = 0, total = 0;
        for (int i = 0; i < now.length; i++) {
            long delta = now[i] - LAST_STAT[kind][i];
            total += delta;
            if (kind == 0 ? i < 2 : i == 2 || i == 5 || i == 6) {
                busy += delta;
            }
        }
        LAST_STAT[kind] = now;
        return total > 0 ? (double) busy / total : 0d;
    }

    public static boolean isMac() {
        return OS_NAME.toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.toLowerCase().startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.toLowerCase().contains("linux");
    }

    /**
     * The folder of per-user data of an application, which this method does not create:
     * %APPDATA%\appName on Windows, ~/Library/Application Support/appName on Mac, ~/.appName
     * elsewhere.
     */
    public static String userDataFolder(String appName) {
        String home = System.getProperty("user.home");
        if (isWindows() && System.getenv("APPDATA") != null) {
            return System.getenv("APPDATA") + File.separator + appName;
        } else if (isMac()) {
            return home + File.separator + "Library" + File.separator + "Application Support" + File.separator + appName;
        }
        return home + File.separator + "." + appName;
    }
}
