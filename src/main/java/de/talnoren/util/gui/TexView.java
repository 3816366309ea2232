/*
 * ImageView that renders a TeX formula string to an image with JLaTeXMath on a background thread.
 * setFormula starts one TexTask for each non-blank string. The task paints the formula into a
 * BufferedImage and converts it to a JavaFX image, which succeeded sets on the FX thread. bind and
 * bindAndFormat react only to later changes of a property; the second first turns the value into
 * TeX and prefixes it with "f(x)=".
 */
package de.talnoren.util.gui;

import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.expression.tex.TexExpressionBuilder;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.scilab.forge.jlatexmath.ParseException;
import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

public class TexView extends ImageView {

    public TexView() {
        setFormula("");
    }

    public TexView(String texString) {
        setSmooth(true);
        setFormula(texString);
    }

    public final void setFormula(String texString) {
        // Blank input leaves the current image as it is. Tasks from quick successive calls run
        // independently, so whichever finishes last sets the image.
        if (!StringUtils.isBlank(texString)) {
            // silently execute in background thread
            new Thread(new TexTask(texString)).start();
        }
    }

    public final void bind(StringProperty sp) {
        // The listener fires only on change, so the property's current value is not rendered until
        // it changes.
        sp.addListener((ObservableValue<? extends String> ov, String oldValue, String newValue) -> setFormula(newValue));
    }

    public final void bindAndFormat(StringProperty sp) {
        sp.addListener((ObservableValue<? extends String> ov, String oldValue, String newValue) -> {
            try {
                // Any failure while building the expression is logged, and the previous image
                // stays.
                setFormula("f(x)=" + TexExpressionBuilder.create(newValue).build().tex());
            } catch (Exception ex) {
                Logger.getLogger(TexView.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /*
     * Private classes
     */
    private class TexTask extends Task {
        
        /**
         * Stays null when parsing fails or the icon has no size; succeeded then keeps the previous
         * image.
         */
        Image img;
        String formula;
        
        TexTask(String formula) {
            // '#' is rendered as a space
            this.formula = formula.replace('#', ' ');
        }
        
        @Override
        protected Object call() throws Exception {
            try {
                TeXFormula texFormula = new TeXFormula(formula);
                // Display style at size 64.
                TeXIcon icon = texFormula.createTeXIcon(TeXConstants.STYLE_DISPLAY, 64);
                // BufferedImage rejects a zero width or height, so an icon with no size is
                // skipped.
                if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                    // A 7 px inset on every side keeps the glyphs off the image edges.
                    icon.setInsets(new Insets(7, 7, 7, 7));
                    BufferedImage buffer = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                    // The JLabel only fills the component argument that paintIcon requires.
                    icon.paintIcon(new JLabel(), buffer.getGraphics(), 0, 0);
                    img = SwingFXUtils.toFXImage(buffer, null);
                }
            } catch (ParseException ex) {
                // Only ParseException is caught; any other exception fails the task, so succeeded
                // is not called.
                NanocalcUtils.LOGGER.log(Level.WARNING, "Could not create TeX image from given string.", ex);
            }
            return null;
        }
        
        @Override
        protected void succeeded() {
            if (img != null) {
                // succeeded runs on the FX thread, where the image may be changed.
                TexView.this.setImage(img);
            }
        }
    }
}
