// Stand-in for the JavaFX 2/8 builder class javafx.scene.image.ImageViewBuilder, dropped after JavaFX 8.
package javafx.scene.image;

import javafx.scene.NodeBuilder;

/**
 * Not generic, unlike JavaFX's ImageViewBuilder, which is typed by itself.
 */
public class ImageViewBuilder extends NodeBuilder<ImageViewBuilder, ImageView> {

    protected ImageViewBuilder() {
        super(ImageView::new);
    }

    public static ImageViewBuilder create() {
        return new ImageViewBuilder();
    }

    public ImageViewBuilder smooth(boolean smooth) {
        return set(n -> n.setSmooth(smooth));
    }

    public ImageViewBuilder preserveRatio(boolean preserveRatio) {
        return set(n -> n.setPreserveRatio(preserveRatio));
    }
}
