/*
 * Presents a modal form asking for a project name and a directory, and starts project creation
 * through PersistencyMgr once both are acceptable. getParent builds the controls into fields that
 * configureListeners later reads, so the view must be built before the constructor wires the
 * listeners. Two text listeners keep the Create button disabled until the name is not blank and
 * the path names an existing entry that is not a file. The Search button fills the path from a
 * directory chooser, which runs the same check. Create closes the dialog and shows progress for
 * the creation on the owner window.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class NewProject extends AbstractDialog {

    /**
     * Shows a window-modal dialog for creating a new project.
     *
     * @param owner The window that serves as the owner of the dialog.
     */
    public static void showDialog(final Window owner) {
        // showAndWait blocks the caller until this dialog is closed, so code after showDialog runs
        // only once the user has created a project or cancelled.
        new NewProject(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }
    
    private Button createButton;
    private TextField nameField;
    private TextField pathField;
    
    /**
     * Constructs a new Dialog with the specified attributes.
     * 
     * @param modality The modality of the dialog.
     * @param owner The window that serves as the owner of the dialog.
     * @param style The style of the dialog.
     */
    public NewProject(final Modality modality, final Window owner, 
            final StageStyle style) {
        super(modality, owner, style);
        
        setTitle("New Project");
        setResizable(false);

        // Reads nameField, pathField and createButton, which are assigned only in getParent, so
        // that method must already have run during the superclass setup or registering the
        // listeners fails on a null field.
        configureListeners();
    }

    @Override
    protected Parent getParent() {
        final VBox parent = VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.STD_WIDTH)
                .build();

        // The first column holds the right-aligned labels and grows only sometimes. The second
        // column always takes the spare width. Both columns have a minimum of their preferred
        // size, so neither shrinks below its content.
        final GridPane gridPane = GridPaneBuilder.create()
                .columnConstraints(
                        new ColumnConstraints(
                                Control.USE_PREF_SIZE,
                                Control.USE_COMPUTED_SIZE,
                                Control.USE_COMPUTED_SIZE,
                                Priority.SOMETIMES,
                                HPos.RIGHT,
                                true
                        ),
                        new ColumnConstraints(
                                Control.USE_PREF_SIZE,
                                Control.USE_COMPUTED_SIZE,
                                Control.USE_COMPUTED_SIZE,
                                Priority.ALWAYS,
                                HPos.CENTER,
                                true
                        )
                )
                .hgap(GuiUtils.STD_HGAP)
                .vgap(GuiUtils.STD_VGAP)
                .build();
        
        // Starts disabled because both text fields start empty; only the text listeners in
        // configureListeners can enable it.
        createButton = ButtonBuilder.create()
                .text("Create")
                .onAction(new CreateEvent())
                .disable(true)
                .defaultButton(true)
                .build();
        
        nameField = new TextField();
        pathField = new TextField();
        
        gridPane.add(new Label("Project Name:"), 0, 0);
        gridPane.add(nameField, 1, 0);
        gridPane.add(new Label("Project Path:"), 0, 1);
        // Puts the Search button and the path field in one cell, so the path field shares the
        // second column with the button.
        gridPane.add(HBoxBuilder.create()
                .children(ButtonBuilder.create()
                        .text("Search")
                        .onAction(new SearchEvent())
                        .build(),
                        pathField
                )
                .spacing(GuiUtils.STD_HGAP)
                .build(),
                1, 1
        );

        // Gives the spare width of that cell to the path field rather than to the Search button.
        HBox.setHgrow(pathField, Priority.ALWAYS);
        
        parent.getChildren().addAll(
                LabelBuilder.create()
                        .text("Project paths have to be unique. A project will "
                                + "not be created if the selected folder "
                                + "already contains a project.")
                        .graphic(new ImageView(
                                "/de/talnoren/nanocalc/res/question_mark.png"))
                        .wrapText(true)
                        .build(),
                        gridPane,
                        HBoxBuilder.create()
                                .children(
                                        createButton,
                                        ButtonBuilder.create()
                                                .text("Cancel")
                                                .onAction(new CancelEvent())
                                                .cancelButton(true)
                                                .build()
                                )
                                .spacing(GuiUtils.STD_HGAP)
                                .alignment(Pos.CENTER_RIGHT)
                                .build());

        return parent;
    }
    
    private void configureListeners() {
        // Creation is only allowed with a name and an existing directory.
        nameField.textProperty().addListener((observable, 
                oldValue, newValue) -> {
            // This listener fires for name edits, so the path has to be read from the other field
            // to judge the pair as a whole.
            File file = new File(pathField.getText());
            
            // Both listeners apply the same rule. A field that is empty or all spaces, such as "
            // ", counts as blank, but " a" does not, and tabs are not treated as blank. A path
            // that does not exist, or that is a regular file, also disables the button.
            if (newValue.matches(" *") || pathField.getText().matches(" *")
                    || !file.exists() || file.isFile()) {
                createButton.setDisable(true);
            } else {
                createButton.setDisable(false);
            }
        });
        
        pathField.textProperty().addListener((observable, 
                oldValue, newValue) -> {
            File file = new File(newValue);
            
            // Mirrors the name listener with the roles swapped: newValue is the path here, and the
            // name is read from its field.
            if (newValue.matches(" *") || nameField.getText().matches(" *")
                    || !file.exists() || file.isFile()) {
                createButton.setDisable(true);
            } else {
                createButton.setDisable(false);
            }
        });
    }
    
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Cancel only asks the dialog to close and creates nothing.
            fireCloseRequest();
        }
    }
    
    private class CreateEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(final ActionEvent e) {
            // The dialog is asked to close first. The manualNew call is then evaluated with the
            // current name and path text, and its result is passed to showProgress, which is
            // parented to the owner window because this dialog is closing.
            fireCloseRequest();

            DialogUtils.showProgress(getOwner(), "Creating new project",
                    PersistencyMgr.getInstance().manualNew(
                            nameField.getText(), new File(pathField.getText())));
        }
    }
    
    private class SearchEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(final ActionEvent e) {
            // This dialog is passed as the owner, so the chooser sits above it rather than above
            // the main window.
            File file = GuiMgr.getInstance().getDirectory(
                    "Project Directory", NewProject.this);
            
            // A null result means no directory was chosen, and the current path text is kept.
            if (file != null) {
                // Setting the text fires the path listener, so the Create button state is
                // re-evaluated for the chosen directory.
                pathField.setText(file.getAbsolutePath());
            }
        }
    }
}
