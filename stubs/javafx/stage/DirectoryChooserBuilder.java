// Stand-in for the JavaFX 2/8 builder class javafx.stage.DirectoryChooserBuilder, dropped after JavaFX 8.
package javafx.stage;

import java.io.File;
import javafx.scene.AbstractBuilder;

public class DirectoryChooserBuilder extends AbstractBuilder<DirectoryChooserBuilder, DirectoryChooser> {

    protected DirectoryChooserBuilder() {
        super(DirectoryChooser::new);
    }

    public static DirectoryChooserBuilder create() {
        return new DirectoryChooserBuilder();
    }

    public DirectoryChooserBuilder title(String title) {
        return set(n -> n.setTitle(title));
    }

    public DirectoryChooserBuilder initialDirectory(File directory) {
        return set(n -> n.setInitialDirectory(directory));
    }
}
