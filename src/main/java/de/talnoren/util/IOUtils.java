/*
 * Static file helpers: directory checks, UTF-8 line reading, extension fixing, file-chooser
 * filters, time-based ids and four ways to store an object. Objects go to disk as XStream XML
 * (xWrite/xRead), as Java serialization inside one named zip entry (zWrite/zRead), as a plain
 * serialized stream (write/read), or through a SerializableObject's own write and read methods.
 * Each read must use the format of its matching write. The static block fixes the home and working
 * directories when the class first loads, and the id methods share static counters.
 */
package de.talnoren.util;

import com.google.common.io.Files;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;

/**
 * Extending the commons-io class makes its static helpers, such as readLines(InputStream, String),
 * callable through this class.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

    /**
     * Parent directory of the jar or class folder this class was loaded from; assigned once in the
     * static block below.
     */
    public static String NANOCALC_HOME;
    public static final String WORKING_DIR;
    public static final String XML = "xml";
    public static final String TEXT = "txt";
    public static final String CSV = "csv";
    public static final String EXCEL = "xls";
    public static final String SERIES = "nfx";
    public static final String PROJECT = "pnfx";
    public static final String LEGACY = "pnano";
    public static final String IMAGE = "png";
    public static final String PROJECT_NAME = "nfx-project";
    public static final String SHEET_NAME = "nfx-sheet";
    /**
     * Advanced by getExtendedID; only its value modulo 100 is used.
     */
    private static long ID_COUNTER;
    /**
     * Last value returned by getStandardID; it starts at 0, so the first call returns the current
     * clock.
     */
    private static long LAST_STANDARD_ID;

    static {
        try {
            NANOCALC_HOME = new File(IOUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException ex) {
            // Without a resolvable home directory the program stops with exit status -1.
            System.exit(-1);
        }
        WORKING_DIR = System.getProperty("user.dir");
        ID_COUNTER = 0;
    }

    public static boolean isEmptyDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            throw new IOException("Directory does not exist.");
        }

        if (!directory.isDirectory()) {
            throw new IOException("Given file is not a directory.");
        }

        // An existing directory with no entries, hidden ones included, yields true.
        return directory.listFiles().length == 0;
    }

    public static boolean isProjectDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            throw new IOException("Directory does not exist.");
        }

        if (!directory.isDirectory()) {
            throw new IOException("Given file is not a directory.");
        }

        for (File f : directory.listFiles()) {
            // Plain suffix match on the lowercased path, so "a.nfx", "B.NFX" and "c.pnfx" all make
            // the directory count as a project.
            if (f.getAbsolutePath().toLowerCase().endsWith("nfx")) {
                return true;
            }
        }

        return false;
    }

    public static String[] readLines(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            // Resolves to the inherited commons-io readLines; the list becomes an array and the
            // stream closes with the try block.
            return IOUtils.readLines(in, "utf-8").toArray(new String[0]);
        }
    }

    public static String[] readLines(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            return IOUtils.readLines(in, "utf-8").toArray(new String[0]);
        }
    }

    public static void clearDirectory(File dir) {
        // A missing path or a plain file leaves everything untouched.
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                // deleteQuietly also removes subdirectories with their contents and ignores
                // failures.
                FileUtils.deleteQuietly(f);
            }
        }
    }

    public static File ensureFileExtension(File file, String ensuredExtension) {
        // Guava returns the text after the last dot of the name, or an empty string when there is
        // none.
        String fileExtension = Files.getFileExtension(file.getAbsolutePath()).toLowerCase();
        ensuredExtension = ensuredExtension.toLowerCase();

        // Case is ignored: "data.CSV" with "csv" is returned as is, while "data.txt" becomes
        // "data.txt.csv" and "data" becomes "data.csv".
        if (!fileExtension.equals(ensuredExtension)) {
            return new File(file.getAbsolutePath() + "." + ensuredExtension);
        } else {
            return file;
        }
    }
    
    /**
     * Each filter getter builds a new ExtensionFilter whose description is shown in the chooser
     * and whose globs select the matching names.
     */
    public static FileChooser.ExtensionFilter getCsvFilter() {
        return new FileChooser.ExtensionFilter("CSV Files", "*.csv");
    }
    
    public static FileChooser.ExtensionFilter getTextFilter() {
        return new FileChooser.ExtensionFilter("Text Files", "*.txt");
    }
    
    public static FileChooser.ExtensionFilter getExcelFilter() {
        return new FileChooser.ExtensionFilter("Microsoft Excel Files", "*.xls");
    }
    
    public static FileChooser.ExtensionFilter getXmlFilter() {
        return new FileChooser.ExtensionFilter("XML Files", "*.xml");
    }
    
    public static FileChooser.ExtensionFilter getImageFilter() {
        // Accepts more formats than the IMAGE constant, which names png only.
        return new FileChooser.ExtensionFilter("Image Files", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.tif", "*.tiff", "*.bmp", "*.svg");
    }
    
    public static FileChooser.ExtensionFilter getAllFilter() {
        return new FileChooser.ExtensionFilter("All Files", "*");
    }

    /**
     * Synchronized so two threads cannot read the same LAST_STANDARD_ID and return equal values.
     * Example: clock 1000 with last id 1000 gives 1001, and a later clock of 1005 gives 1005.
     */
    public static synchronized long getStandardID() {
        // the clock, but never the same id twice, also within one millisecond
        LAST_STANDARD_ID = Math.max(System.currentTimeMillis(), LAST_STANDARD_ID + 1);
        return LAST_STANDARD_ID;
    }

    public static long getExtendedID() {
        // Shifts the clock two decimal places and adds the counter's last two digits: clock 5 with
        // counter 107 gives 500 + 7 = 507. Within one millisecond only 100 different values can
        // come out.
        return System.currentTimeMillis() * 100 + (ID_COUNTER++ % 100);
    }

    public static String getPrefixID(Object o) {
        // Joined without a separator: "run" at clock 42 gives "run42"; a null argument throws
        // NullPointerException.
        return o.toString() + System.currentTimeMillis();
    }

    public static String getSuffixID(Object o) {
        // Same joining in reverse order: clock 42 and "run" give "42run".
        return System.currentTimeMillis() + o.toString();
    }
    
    public static void xWrite(File f, Object o) throws IOException {
        // Opened without append, so any earlier content of the file is replaced.
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            // The header and the XStream output are first collected in memory as UTF-8 and then
            // copied to the file in one step.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                Writer w = new OutputStreamWriter(baos, "UTF-8");
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                new XStream().toXML(o, w);
                baos.writeTo(fos);
            }
        }
    }

    public static void xWrite(String path, Object o) throws IOException {
        xWrite(new File(path), o);
    }

    public static <T> T xRead(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            XStream xstream = new XStream();
            // XStream rejects any class not allowed here, so the XML may only contain types under
            // these package patterns and java.io.File.
            xstream.allowTypesByWildcard(new String[]{"de.talnoren.**", "javafx.scene.paint.**", "com.sun.prism.paint.**"});
            xstream.allowTypes(new Class[]{File.class});
            // Unchecked cast: a wrong T shows up as ClassCastException where the caller assigns
            // the result.
            return (T) (xstream.fromXML(fis));
        }
    }

    public static <T> T xRead(String path) throws IOException {
        return xRead(new File(path));
    }

    public static void zWrite(File f, String entryName, Object o) throws IOException {
        // The archive holds a single entry named entryName that contains the Java-serialized
        // object.
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(f))) {
            ZipEntry entry = new ZipEntry(entryName);
            output.putNextEntry(entry);
            // Closing this stream also closes the zip stream beneath it, which finishes the entry
            // and the archive.
            try (ObjectOutputStream out = new ObjectOutputStream(output)) {
                out.writeObject(o);
            }
        }
    }

    public static void zWrite(String path, String entryName, Object o) throws IOException {
        zWrite(new File(path), entryName, o);
    }

    /**
     * Entries are scanned in order and the first whose name equals entryName is deserialized; null
     * is returned when no entry matches.
     */
    public static <T> T zRead(File f, String entryName) throws IOException, ClassNotFoundException {
        T object = null;
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    try (ObjectInputStream in = new ObjectInputStream(input)) {
                        object = (T) in.readObject();
                    }
                    // closing the object stream also closed the zip stream
                    break;
                }
            }
        }
        return object;
    }

    public static <T> T zRead(String path, String entryName) throws IOException, ClassNotFoundException {
        return zRead(new File(path), entryName);
    }

    public static void write(File f, Object o) throws IOException {
        // Uncompressed Java serialization of the whole object graph; read(File) is its
        // counterpart.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(o);
            }
        }
    }

    public static void write(String path, Object o) throws IOException {
        write(new File(path), o);
    }

    public static <T> T read(File f) throws IOException, ClassNotFoundException, ClassCastException {
        try (FileInputStream fis = new FileInputStream(f)) {
            try (ObjectInputStream ois = new ObjectInputStream(fis)) {
                // Only the first object in the stream is read, the one write(File, Object) put
                // there.
                return (T) ois.readObject();
            }
        }
    }

    public static <T> T read(String path) throws IOException, ClassNotFoundException, ClassCastException {
        return read(new File(path));
    }

    /**
     * Chosen at compile time over write(File, Object) when the argument's static type is
     * SerializableObject; the object writes its own fields instead of going through writeObject.
     */
    public static void write(File f, SerializableObject o) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                o.write(oos);
            }
        }
    }

    public static void write(String path, SerializableObject o) throws IOException {
        write(new File(path), o);
    }

    /**
     * The caller supplies the instance to fill. Its read must consume the stream in the order its
     * write produced, and the same instance is returned.
     */
    public static <T extends SerializableObject> T read(File f, T o) throws IOException, ClassNotFoundException, ClassCastException {
        try (FileInputStream fis = new FileInputStream(f)) {
            try (ObjectInputStream ois = new ObjectInputStream(fis)) {
                o.read(ois);
                return o;
            }
        }
    }

    public static <T extends SerializableObject> T read(String path, T o) throws IOException, ClassNotFoundException, ClassCastException {
        return read(new File(path), o);
    }
}
