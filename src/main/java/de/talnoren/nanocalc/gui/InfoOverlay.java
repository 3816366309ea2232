/*
 * Builds a start screen: a dimmed, semi-transparent layer that centres a white card. The card
 * holds a header, groups of action links, a list of recently used files and a "Don't show this
 * again." checkbox. The constructor first lays out the nodes, then attaches listeners, then fills
 * the recent-files list. That order matters because the listeners use the checkbox and the fill
 * writes into the list container that layout creates. Visibility follows the "ui.info_panel"
 * setting at creation; afterwards it is recomputed only when the open project changes, so the
 * overlay shows only while no project is open.
 */
package de.talnoren.nanocalc.gui;

import com.google.common.io.Files;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;

import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.HyperlinkBuilder;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Separator;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.paint.Color;

/**
 * As a StackPane it centres its single child, the card, which is capped at 650 by 450 pixels so
 * the dimmed backdrop stays visible around it in larger windows.
 */
class InfoOverlay extends StackPane {

  /**
   * The titled column (heading plus list) that is told to take spare horizontal width in
   * configure.
   */
  private VBox recentlyUsedBox;
  /**
   * Holds only the link rows; refreshRecentFiles clears and refills it, so nothing else should be
   * added here.
   */
  private VBox recentlyUsed;
  /**
   * Main row between header and checkbox row; set to grow vertically inside the card.
   */
  private HBox contentBox;
  /**
   * Its selection is written inverted to the "ui.info_panel" setting by a listener in
   * configureListeners.
   */
  private CheckBox showBox;

  public InfoOverlay() {
    configure();
    configureListeners();
    refreshRecentFiles();
  }

  private void configure() {
    final VBox content
            = VBoxBuilder.create()
            .style("-fx-background-color: #fff;")
            .maxWidth(650)
            .maxHeight(450)
            .effect(new DropShadow(25, 0, 0, new Color(0, 0, 0, 0.75)))
            .build();
    // Applies the backdrop style and the initial visible flag to this pane itself rather than to a
    // new pane; at this point only the setting decides visibility, and the open project is
    // consulted only by the project listener.
    StackPaneBuilder.create()
            .style("-fx-background-color: linear-gradient(#0008, #0006);")
            .visible(DataMgr.getInstance()
                    .getSettings()
                    .get("ui.info_panel")
                    .toBool())
            .children(content)
            .applyTo(this);

    // Created before its titled column so it can be placed under the heading; it starts empty and
    // is filled by refreshRecentFiles.
    recentlyUsed = VBoxBuilder.create()
            .padding(new Insets(0, 0, 0, 4))
            .spacing(4)
            .build();
    // Each link's action is a fresh instance of a handler class nested in MenuBar; the overlay
    // defines no actions of its own.
    final VBox createNew = VBoxBuilder.create()
            .padding(new Insets(0, 0, 0, 4))
            .spacing(4)
            .children(
                    HyperlinkBuilder.create()
                    .text("New Project")
                    .onAction(new MenuBar.NewProjectEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/new_project.png"))
                    .build(),
                    HyperlinkBuilder.create()
                    .text("Temporary Project")
                    .onAction(new MenuBar.TempProjectEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/temp_project.png"))
                    .build(),
                    HyperlinkBuilder.create()
                    .text("Import PNANO")
                    .onAction(new MenuBar.ConvertPnanoEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/import_pnano.png"))
                    .build(),
                    HyperlinkBuilder.create()
                    .text("Formula Editor")
                    .onAction(new MenuBar.FormulaEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/formula_editor.png"))
                    .build()
            )
            .build();
    final VBox browse = VBoxBuilder.create()
            .padding(new Insets(0, 0, 0, 4))
            .spacing(4)
            .children(
                    HyperlinkBuilder.create()
                    .text("Project Browser")
                    .onAction(new MenuBar.BrowserEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/project_browser.png"))
                    .build()
            )
            .build();
    final VBox learnAbout = VBoxBuilder.create()
            .padding(new Insets(0, 0, 0, 4))
            .spacing(4)
            .children(
                    HyperlinkBuilder.create()
                    .text("Help")
                    .onAction(new MenuBar.HelpEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/help.png"))
                    .build(),
                    HyperlinkBuilder.create()
                    .text("Manual")
                    .onAction(new MenuBar.ManualEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/manual.png"))
                    .build(),
                    HyperlinkBuilder.create()
                    .text("SVN Repository")
                    .onAction(new MenuBar.SvnEvent())
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/svn_repo.png"))
                    .build()
            )
            .build();

    recentlyUsedBox = VBoxBuilder.create()
            .spacing(GuiUtils.STD_VGAP)
            .children(
                    LabelBuilder.create()
                    .text("Recently used files")
                    .style("-fx-font-weight: bold; -fx-text-fill: #666;")
                    .build(),
                    recentlyUsed
            )
            .build();

    final VBox createNewBox = VBoxBuilder.create()
            .spacing(GuiUtils.STD_VGAP)
            .children(
                    LabelBuilder.create()
                    .text("Create new")
                    .style("-fx-font-weight: bold; -fx-text-fill: #666;")
                    .build(),
                    createNew
            )
            .build();

    final VBox browseBox = VBoxBuilder.create()
            .spacing(GuiUtils.STD_VGAP)
            .children(
                    LabelBuilder.create()
                    .text("Browse data")
                    .style("-fx-font-weight: bold; -fx-text-fill: #666;")
                    .build(),
                    browse
            )
            .build();

    final VBox learnAboutBox = VBoxBuilder.create()
            .spacing(GuiUtils.STD_VGAP)
            .children(
                    LabelBuilder.create()
                    .text("Learn about nanocalc")
                    .style("-fx-font-weight: bold; -fx-text-fill: #666;")
                    .build(),
                    learnAbout
            )
            .build();

    // The right column has a preferred width of 220 and a minimum of Double.NEGATIVE_INFINITY,
    // which JavaFX treats as USE_PREF_SIZE, so it keeps 220 while the recent-files column takes or
    // gives up the remaining width.
    contentBox = HBoxBuilder.create()
            .spacing(GuiUtils.STD_HGAP)
            .padding(GuiUtils.STD_INSETS)
            .children(
                    recentlyUsedBox,
                    new Separator(Orientation.VERTICAL),
                    VBoxBuilder.create()
                    .children(
                            createNewBox,
                            browseBox,
                            learnAboutBox
                    )
                    .spacing(GuiUtils.WIDE_GAP)
                    .minWidth(Double.NEGATIVE_INFINITY)
                    .prefWidth(220)
                    .build()
            )
            .build();

    // Without Hgrow the recent-files column would stay at its preferred width; Vgrow lets the main
    // row fill the card height left over by header and checkbox row.
    HBox.setHgrow(recentlyUsedBox, Priority.ALWAYS);
    VBox.setVgrow(contentBox, Priority.ALWAYS);

    showBox = CheckBoxBuilder.create()
            .text("Don't show this again.")
            .build();

    // Card rows from top to bottom: header banner, main row, horizontal separator, checkbox row.
    content.getChildren().addAll(
            VBoxBuilder.create()
            .style("-fx-background-color: linear-gradient(#748622,#465117);")
            .children(
                    LabelBuilder.create()
                    .text("nanocalcFX")
                    .style("-fx-font-weight: bold; -fx-font-size: 48px;"
                            + "-fx-text-fill: linear-gradient(#c6e643, #abce34); "
                            + "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 3, 0.0, 0, 1);")
                    .build(),
                    LabelBuilder.create()
                    .text("OPEN SOURCE DATA EVALUATION SOFTWARE")
                    .style("-fx-font-weight: bold; -fx-font-size: 16px;"
                            + "-fx-text-fill: linear-gradient(#c6e643, #abce34); "
                            + "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 3, 0.0, 0, 1);")
                    .build()
            )
            .padding(GuiUtils.STD_INSETS)
            .build(),
            contentBox,
            new Separator(Orientation.HORIZONTAL),
            HBoxBuilder.create()
            .children(showBox)
            .padding(new Insets(2, 14, 6, 14))
            .build()
    );
  }

  private void configureListeners() {

    // Hides the overlay as soon as a project is set, and shows it again when the project returns
    // to null, provided the setting still allows it; ticking the checkbox therefore takes effect
    // at the next project change, not immediately.
    PersistencyMgr.getInstance().projectProperty().addListener((value, oldProject, newProject) -> {
      setVisible(newProject == null
              && DataMgr.getInstance().getSettings().get("ui.info_panel").toBool());
    });

    // Declared as an InvalidationListener through the explicit Observable parameter, so any change
    // to the recent-files list triggers a full rebuild rather than an incremental update.
    DataMgr.getInstance().getRecentFiles().addListener((Observable observable) -> {
      refreshRecentFiles();
    });

    // Ticked means the panel should no longer appear, hence the negation; only the setting is
    // written here, the overlay's current visibility is left as is.
    showBox.selectedProperty().addListener((value, oldValue, newValue) -> {
      DataMgr.getInstance()
              .getSettings()
              .put("ui.info_panel", !newValue);
    });
  }

  /**
   * Rebuilds the list from scratch. Adding each link at index 0 reverses the iteration order, so
   * the newest file ends up on top. The Open... link is appended afterwards, so it is always last
   * and present even when no file qualifies. Example: recent files A, B, C with C newest and
   * FILEMODE_ALL give C, B, A, Open.... With fewer than ten files the skip bound is negative; for
   * four files it is 4 - 10 = -6, so none are skipped.
   */
  private void refreshRecentFiles() {
    recentlyUsed.getChildren().clear();
    int counter = 0;
    for (final File f : DataMgr.getInstance().getRecentFiles()) {
      // The list runs from oldest to newest, and the counter advances before the mode filter, so
      // only the last 10 recent files are ever looked at, even when some are filtered out. With
      // mode 1 and three non-project files among the last ten, only seven links appear.
      if (counter++ < DataMgr.getInstance().getRecentFiles().size() - 10) {
        continue;
      }
      // The mode is read from settings for every file; a value matching none of the three cases
      // adds no file link.
      switch (DataMgr.getInstance().getSettings().get("files.mode").toInt()) {
        case SettingsMap.FILEMODE_ALL:
          recentlyUsed.getChildren().add(0, new RecentFileHyperlink(f));
          break;
        // Project mode keeps names with extension nfx or with no dot at all, which covers
        // extensionless files and directories; Guava's getFileExtension returns an empty string
        // when the name has no dot. Matching is case-insensitive, so X.NFX qualifies.
        case SettingsMap.FILEMODE_PROJECTS:
          if (Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("nfx")
                  || Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("")) {
            recentlyUsed.getChildren().add(0, new RecentFileHyperlink(f));
          }
          break;
        // Others mode is the exact complement of project mode, so every file falls into exactly
        // one of the two.
        case SettingsMap.FILEMODE_OTHERS:
          if (!Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("nfx")
                  && !Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("")) {
            recentlyUsed.getChildren().add(0, new RecentFileHyperlink(f));
          }
          break;
      }
    }
    recentlyUsed.getChildren().add(
            HyperlinkBuilder.create()
            .text("Open...")
            .onAction(new MenuBar.OpenProjectEvent())
            .graphic(new ImageView("/de/talnoren/nanocalc/res/open.png"))
            .build()
    );
  }

  /**
   * One list row: shows the full absolute path, shortened in the middle at a word boundary when
   * too long, with an icon chosen by file type, and loads the file through GuiMgr when clicked.
   */
  private class RecentFileHyperlink extends Hyperlink {

    RecentFileHyperlink(final File f) {
      super(f.getAbsolutePath());
      setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
      // Only existing directories take this branch; a deleted directory whose name has no dot
      // falls to the switch with an empty extension and gets the misc icon.
      if (f.isDirectory()) {
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_project.png"));
      } else {
        // The extension is lower-cased first, so "Data.CSV" gets the CSV icon; "txt", an empty
        // extension and any unlisted one all share the misc icon.
        switch (Files.getFileExtension(f.getAbsolutePath()).toLowerCase()) {
          case "nfx":
          case "pnfx":
            setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_project.png"));
            break;
          case "pnano":
            setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_pnano.png"));
            break;
          case "xls":
            setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_xls.png"));
            break;
          case "csv":
            setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_csv.png"));
            break;
          case "txt":
          default:
            setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_misc.png"));
            break;
        }
      }
      // Missing files stay in the list but greyed out, so they cannot be clicked.
      if (!f.exists()) {
        setDisable(true);
      }
      setOnAction((ActionEvent event) -> {
        GuiMgr.getInstance().loadFile(f);
      });
    }
  }
}
