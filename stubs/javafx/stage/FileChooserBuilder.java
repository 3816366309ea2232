// Stand-in for the JavaFX 2/8 builder class javafx.stage.FileChooserBuilder, dropped after JavaFX 8.
package javafx.stage;

import java.io.File;
import javafx.scene.AbstractBuilder;

public class FileChooserBuilder extends AbstractBuilder<FileChooserBuilder, FileChooser> {

    protected FileChooserBuilder() {
        super(FileChooser::new);
    }

    public static FileChooserBuilder create() {
        return new FileChooserBuilder();
    }

    public FileChooserBuilder title(String title) {
        return set(n -> n.setTitle(title));
    }

    public FileChooserBuilder initialDirectory(File directory) {
        return set(n -> n.setInitialDirectory(directory));
    }

    public FileChooserBuilder extensionFilters(FileChooser.ExtensionFilter... filters) {
        return set(n -> n.getExtensionFilters().setAll(filters));
    }
}
