/*
 * Keeps files in an observable set whose iteration follows the backing LinkedHashSet, so the least
 * recently added file comes first.
 */
package de.talnoren.nanocalc.data;

import com.sun.javafx.collections.ObservableSetWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class RecentFileSet extends ObservableSetWrapper<File>{
    
    public RecentFileSet() {
        super(new LinkedHashSet<>());
    }

    //re-adding moves the file to the end of the insertion order
    @Override
    public boolean add(File f) {
        // A LinkedHashSet keeps an element's old place when it is added again, so the file is
        // removed first.
        remove(f);
        return super.add(f);
    }

    @Override
    public boolean addAll(Collection<? extends File> files) {
        // Each file goes through add so it gets the same reordering; true comes back even for an
        // empty collection.
        files.stream().forEach((file) -> {
            add(file);
        });
        return true;
    }
    
    public boolean addAll(File... files) {
        Arrays.asList(files).stream().forEach((file) -> {
            add(file);
        });
        return true;
    }

    @Override
    public Iterator<File> iterator() {
        return super.iterator();
    }

}
