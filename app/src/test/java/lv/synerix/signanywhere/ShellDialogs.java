package lv.synerix.signanywhere;

import java.io.File;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper for the shell's dialogs: finds a showing dialog by its title and one of its
 * controls, clicks without waiting (the click may open a modal dialog), reads its texts.
 */
final class ShellDialogs {

	private ShellDialogs() {
	}

	/** Waits for the showing stage with this title that holds a control with this text. */
	static Stage dialog(String title, String control) throws Exception {
		Stage stage = AppHarness.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())
						&& find(((Stage) w), control) != null) {
					return (Stage) w;
				}
			}
			return null;
		}, 30);
		if (stage == null) {
			throw new AssertionError("no dialog \"" + title + "\" with \"" + control + "\"");
		}
		return stage;
	}

	/** The labeled control (button, check box, radio button) with this text. Call on the FX thread. */
	static ButtonBase find(Stage stage, String text) {
		for (Node node : stage.getScene().getRoot().lookupAll("*")) {
			if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText()) && node.isVisible()) {
				return (ButtonBase) node;
			}
		}
		return null;
	}

	/** Fires the control later on the FX thread, as a click does, without waiting for what it opens. */
	static void click(Stage stage, String text) throws Exception {
		ButtonBase control = AppHarness.onFx(() -> find(stage, text));
		if (control == null) {
			throw new AssertionError("no \"" + text + "\" in " + stage.getTitle());
		}
		Platform.runLater(control::fire);
	}

	/** All texts the stage shows. */
	static String texts(Stage stage) throws Exception {
		if (!Platform.isFxApplicationThread()) {
			return AppHarness.onFx(() -> texts(stage));
		}
		{
			StringJoiner all = new StringJoiner("\n");
			for (Node node : stage.getScene().getRoot().lookupAll("*")) {
				if (node instanceof Labeled) {
					all.add(((Labeled) node).getText());
				} else if (node instanceof Text) {
					all.add(((Text) node).getText());
				} else if (node instanceof TextInputControl) {
					all.add(((TextInputControl) node).getText());
				}
			}
			return all.toString();
		}
	}

	/** Waits until the stage is closed. */
	static boolean closed(Stage stage) throws Exception {
		return AppHarness.waitFor(() -> stage.isShowing() ? null : Boolean.TRUE, 30) != null;
	}

	/** A file of this repository, found from the working folder or one of its parents. */
	static File repoFile(String path) {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, path).exists()) {
				return new File(dir, path);
			}
		}
		throw new AssertionError("not found: " + path);
	}
}
