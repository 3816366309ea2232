/*
 * Small StackPane styled only through the CSS class bullet-separator, capped at 3 by 3 whatever
 * its parent offers.
 */
package de.talnoren.util.gui;

import javafx.scene.layout.StackPane;

public class BulletSeparator extends StackPane {

    public BulletSeparator() {
        super();
        configure();
    }
    
    private void configure() {
        getStyleClass().add("bullet-separator");
        setMaxSize(3, 3);
    }

}
