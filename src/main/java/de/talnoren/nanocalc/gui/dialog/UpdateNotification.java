/*
 * Fades in a small window that reports the version available from UpdateMgr. It offers links to
 * the changelog and to the download page, an Update button that starts the download with a
 * progress dialog, and a Delay button that only hides the window. Each action is an inner handler
 * class wired up in getParent.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.Notification;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.HyperlinkBuilder;
import javafx.scene.control.LabelBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Window;

public class UpdateNotification extends Notification {

	/**
	 * Returns nothing, so the caller cannot close the notification itself.
	 */
	public static void showNotify(Window owner) {
		new UpdateNotification(owner).fadeIn();
	}
	
	public UpdateNotification(Window owner) {
		super(owner);
		setTitle("Update Notification");
		setResizable(false);
	}

	@Override
	protected Parent getParent() {
		return VBoxBuilder
			.create()
			.children(
				HBoxBuilder
					.create()
					.alignment(Pos.CENTER)
					.children(
						new ImageView("de/talnoren/util/skin/modena/warning48.png"),
						VBoxBuilder
							.create()
							.children(
								LabelBuilder
									.create()
									.text("An update for nanocalcFX is available:\n" + "Version "
										+ UpdateMgr.getInstance().getServerVersion()
									)
									.wrapText(true)
									.style("-fx-font-size: 14;")
									.build(),
								HyperlinkBuilder
									.create()
									.text("View recent changes.")
									.onAction(new LogEvent())
									.focusTraversable(false)
									.wrapText(true)										
									.style("-fx-font-size: 14;")
									.build(),
								HyperlinkBuilder
									.create()
									.text("You can also download this update manually at www.sourceforge.com/p/nanocalc.")
									.onAction(new LinkEvent())
									.focusTraversable(false)
									.wrapText(true)										
									.style("-fx-font-size: 14;")
									.build()
							)
							.spacing(GuiUtils.STD_VGAP)
							.build()
					)
					.spacing(GuiUtils.WIDE_GAP)
					.build(),
				HBoxBuilder
					.create()
					.alignment(Pos.CENTER_RIGHT)
					.spacing(GuiUtils.STD_HGAP)
					.children(
						ButtonBuilder
							.create()
							.text("Update")
							.defaultButton(true)
							.onAction(new InstallEvent())
							.build(),
						ButtonBuilder
							.create()
							.text("Delay")
							.cancelButton(true)
							.onAction(new CancelEvent())
							.build()
					)
					.build()
			)
			.padding(GuiUtils.STD_INSETS)
			.alignment(Pos.CENTER_RIGHT)
			.prefWidth(400)
			.spacing(GuiUtils.WIDE_GAP)
			.build();
	}
	
	private class LogEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent event) {
			// Opens the changelog with the same owner window as the notification.
			Changelog.showDialog(getOwner());
		}
	}
	
	private class LinkEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent event) {
			// On a thread of its own, as a desktop call on the JavaFX thread blocks for good on Linux.
			new Thread(() -> { try {
				// Errors from opening the browser are dropped, so a failed attempt gives no
				// feedback.
				Desktop.getDesktop().browse(new URI("http://sourceforge.net/projects/nanocalc/files/"));
			} catch(IOException | URISyntaxException ex) {} }).start();
		}
	}
	
	private class InstallEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent event) {
			// Fades out before the download starts, then passes the result of downloadUpdate to
			// the progress dialog with the version in its title.
			fadeOut();
			DialogUtils.showProgress(
				getOwner(), 
				"Downloading update " + UpdateMgr.getInstance().getServerVersion(), 
				UpdateMgr.getInstance().downloadUpdate()
			);
		}
	}
	
	private class CancelEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent event) {
			// Delay only hides the notification; nothing is recorded here.
			fadeOut();
		}
	}
}
