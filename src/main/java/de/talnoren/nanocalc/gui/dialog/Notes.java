package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.util.gui.AbstractStage;
import de.talnoren.util.gui.GuiUtils;

import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Non-modal window editing the notes of the project that is open when it is created. The text is
 * bound to the project, and the project is saved whenever the window closes.
 */
public class Notes extends AbstractStage {

    private Project relatedProject;
    private TextArea notesArea;

    public static Notes showDialog() {
        Notes notes = new Notes(Modality.NONE, null, StageStyle.DECORATED);
        notes.show();
        return notes;
    }

    public Notes(final Modality modality, final Window owner, final StageStyle style) {
        super(modality, owner, style);
        // relatedProject is assigned in getParent, which has run by now.
        titleProperty().bind(Bindings.concat("Notes of ", relatedProject.nameProperty()));
    }

    @Override
    protected Scene configureScene() {
        Scene scene = new Scene(getParent());
        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                // Escape closes the window.
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    fireCloseRequest();
                }
            }
        });
        return scene;
    }

    @Override
    protected Parent getParent() {
        relatedProject = PersistencyMgr.getInstance().getProject();

        notesArea = new TextArea();
        notesArea.setWrapText(true);
        notesArea.setPrefSize(GuiUtils.STD_WIDTH, GuiUtils.STD_HEIGHT);
        // Typing writes straight into the project's notes.
        notesArea.textProperty().bindBidirectional(relatedProject.notesProperty());

        StackPane parent = new StackPane(notesArea);
        parent.setPadding(GuiUtils.STD_INSETS);
        return parent;
    }

    @Override
    protected void onCloseRequest(final WindowEvent event) {
        PersistencyMgr.getInstance().saveProjectQuietly();
    }
}
