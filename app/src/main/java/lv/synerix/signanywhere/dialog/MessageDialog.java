/*
 * Builds a message window from an optional 48 px icon, a message, optional read-only details text,
 * an optional extra node, and a row of one to three buttons chosen by buttonMode. The public
 * fields text, buttonLabels, expandTitle, expandText, prefWidth, content and buttonAlignment are
 * read only while initStage builds the scene, so they must be set before the dialog is shown. Each
 * button stores its RESULT_ constant in result and closes the stage. The static helpers build a
 * dialog, call showAndGetResult and unbox the Integer that getResult supplies.
 */
package lv.synerix.signanywhere.dialog;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageDialog extends ResultDialog {

    private static final Logger logger = LogManager.getLogger(MessageDialog.class);
    
	/**
	 * Any iconType other than these four leaves the icon out.
	 */
	public static final int ICON_INFORMATION = 1;
	public static final int ICON_HELP = 2;
	public static final int ICON_WARNING = 3; 
	public static final int ICON_ERROR = 4;
	
	/**
	 * The mode sets the button count: OK gives one button, YES_NO two, YES_NO_CANCEL three.
	 */
	public static final int BUTTONS_OK = 1; 
	public static final int BUTTONS_YES_NO = 2; 
	public static final int BUTTONS_YES_NO_CANCEL = 3; 

	/**
	 * Stored in result by the button pressed. A dialog closed without any button press reports 0.
	 */
	public static final int RESULT_YES = 1; 
	public static final int RESULT_NO = 2; 
	public static final int RESULT_CANCEL = 3; 
	
	public static final String ICON_INFORMATION_FILE = "information.png";
	public static final String ICON_HELP_FILE = "help2.png";
	public static final String ICON_WARNING_FILE = "sign_warning.png";
	public static final String ICON_ERROR_FILE = "error.png";
	
	private final String title; 
	private final String message; 
	
	private int iconType;
	private int buttonMode;
	
	public String text; 
	/**
	 * Labels in button order. When supplied, the array needs at least as many entries as the mode
	 * has buttons; when null or empty, localized defaults are used.
	 */
	public String [] buttonLabels;
	public String expandTitle; 
	public String expandText; 

	/**
	 * Preferred width of the root pane, applied when the scene is built.
	 */
	public double prefWidth = 440.0;
	
	public Node content; 
	
	public Pos buttonAlignment = Pos.CENTER;

	
	private int result;
	
	/**
	 * Holds the last button created: Yes in OK mode, No in YES_NO mode, Cancel in YES_NO_CANCEL
	 * mode. dismiss fires it and centerDialog focuses it.
	 */
	private Button defaultButton;
	
	public MessageDialog(String title, String message, int iconType, int buttonMode) {
		this.title = title;
		this.message = message;
		this.iconType = iconType;
		this.buttonMode = buttonMode;
	}
	
	public void setIconType(int iconType) {
		this.iconType = iconType;
	}

	public void setButtonMode(int buttonMode) {
		this.buttonMode = buttonMode;
	}
	
	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);

		stage.setTitle(title); 
		// Only a dialog with details text can be resized, so the text area has room to grow.
		stage.setResizable(text != null);
		
		HBox mainPane = new HBox(10.0);
		mainPane.setAlignment(Pos.TOP_LEFT);
		mainPane.setPadding(new Insets(10.0));
		
		if(iconType == ICON_INFORMATION) {
			Image icon = ImageResources.icon48(ICON_INFORMATION_FILE);
			ImageView view = new ImageView(icon);
			mainPane.getChildren().add(view);
		} else if(iconType == ICON_HELP) {
			Image icon = ImageResources.icon48(ICON_HELP_FILE);
			ImageView view = new ImageView(icon);
			mainPane.getChildren().add(view);
		} else if(iconType == ICON_WARNING) {
			Image icon = ImageResources.icon48(ICON_WARNING_FILE);
			ImageView view = new ImageView(icon);
			mainPane.getChildren().add(view);
		} else if(iconType == ICON_ERROR) {
			Image icon = ImageResources.icon48(ICON_ERROR_FILE);
			ImageView view = new ImageView(icon);
			mainPane.getChildren().add(view);
		}

		VBox messagePane = new VBox(10.0);
		mainPane.getChildren().add(messagePane);
		HBox.setHgrow(messagePane, Priority.ALWAYS);

		
		if(message != null) {
			// With an expand title, the message becomes a heading followed by a link built from
			// expandTitle and expandText. Otherwise the message is a wrapping label.
			if(expandTitle != null) {
				MessagePane msgArea = new MessagePane("message-area-noborder", 0);
				msgArea.setMinHeight(100.0);
				
				msgArea.addHeading(message);
				msgArea.addLink(expandTitle, expandText);
				messagePane.getChildren().add(msgArea);
			} else { 
				
				Label msgLabel = new Label(message);
				msgLabel.getStyleClass().add("title");
				msgLabel.setWrapText(true);
				messagePane.getChildren().add(msgLabel);
			}
		}
		
		if(text != null) { 
			// Read-only and left out of focus traversal, so keyboard focus stays on the buttons.
			// It opens at 4 rows by 40 columns and takes any extra height.
			TextArea details = new TextArea(text);
			details.setEditable(false);
			details.setFocusTraversable(false);
			details.setPrefRowCount(4);
			details.setPrefColumnCount(40);
			messagePane.getChildren().add(details);
			VBox.setVgrow(details, Priority.ALWAYS);
		}
		
		if(content != null) { 
			messagePane.getChildren().add(content); 
			VBox.setVgrow(content, Priority.ALWAYS);
		}
		
		HBox buttonBox = new HBox(10.0); 
		buttonBox.setAlignment(buttonAlignment);
		buttonBox.setPadding(new Insets(10.0));
		buttonBox.getStyleClass().add("button-pane");
		
		// Filling in the defaults here also replaces the public field, so a second build reuses
		// the same labels.
		if(buttonLabels == null || buttonLabels.length == 0) {
			buttonLabels = defaultButtonLabels(buttonMode);
		}
		
		if((buttonMode == BUTTONS_OK) || (buttonMode == BUTTONS_YES_NO) || (buttonMode == BUTTONS_YES_NO_CANCEL)) {
			Button yesButton = new Button(buttonLabels[0]);
			yesButton.setOnAction(event-> { 
				result = RESULT_YES; 
				stage.close(); 
			});
			yesButton.setMinWidth(80.0);
			buttonBox.getChildren().add(yesButton);
			defaultButton = yesButton;
		}

		if((buttonMode == BUTTONS_YES_NO) || (buttonMode == BUTTONS_YES_NO_CANCEL)) {
			Button noButton = new Button(buttonLabels[1]);
			noButton.setMinWidth(80.0);
			noButton.setOnAction(event-> {
				result = RESULT_NO; 
				stage.close();
			});
			buttonBox.getChildren().add(noButton); 
			defaultButton = noButton;
			// In YES_NO mode the Escape key triggers No. In YES_NO_CANCEL mode the Cancel button
			// below takes that role.
			noButton.setCancelButton(buttonMode == BUTTONS_YES_NO); // when only yes/no, cancel==No.
		}
		
		if(buttonMode == BUTTONS_YES_NO_CANCEL) {
			Button cancelButton = new Button(buttonLabels[2]);
			cancelButton.setMinWidth(80.0);
			cancelButton.setOnAction(event-> {
				result = RESULT_CANCEL; 
				stage.close();
			});
			buttonBox.getChildren().add(cancelButton);
			defaultButton = cancelButton;
			cancelButton.setCancelButton(true); // cancel==Cancel
		}
		
		VBox rootPane = new VBox(); 
		rootPane.getStyleClass().add("message-box");
		rootPane.setPrefWidth(prefWidth);
		rootPane.getChildren().addAll(mainPane, buttonBox);
		
		// Lets the message area take extra height when the window grows, keeping the button row at
		// the bottom.
		VBox.setVgrow(mainPane, Priority.ALWAYS);
		rootPane.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(rootPane);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
		stage.sizeToScene();

	}
	
	@Override
	public void dismiss() {
		defaultButton.fire();
	}

	@Override
	public Object getResult() {
		// The result is an Integer, which is what the static helpers' cast expects.
		return getResultCode();
	}
	
	/**
	 * Returns the button result boxed as an Integer; getResult passes it on.
	 */
	public Integer getResultCode() {
		return result;
	}

	@Override
	public void centerDialog() {
		center();
		// Gives keyboard focus to the default button once the window is positioned.
		defaultButton.requestFocus();
	}
	
	public static int showMessage(Stage owner, String title, String message, int iconType, int buttonMode) {
		// Calls showMessageWithDetails with null text, which passes null labels on, so neither the
		// details area nor custom labels appear.
		return MessageDialog.showMessageWithDetails(owner, title, message, null, iconType, buttonMode);
	}
	
	public static int showMessageWithDetails(Stage owner, String title, String message, String text, int iconType, int buttonMode) {
		return MessageDialog.showMessageWithButtons(owner, title, message, text, iconType, buttonMode, (String[]) null);
	}
	
	public static int showMessageWithButtons(Stage owner, String title, String message, String text, int iconType, int buttonMode, String ... buttonLabels) {
		MessageDialog dialog = new MessageDialog(title, message, iconType, buttonMode);
		dialog.text = text;
		dialog.buttonLabels = buttonLabels;
		return (Integer) dialog.showAndGetResult(owner);
	}
	
	public static int showDetailedMessage(Stage owner, String title, String message, String text, int iconType, int buttonMode) {
		return MessageDialog.showMessageWithDetails(owner, title, message, text, iconType, buttonMode);
	}
	
	private static String [] defaultButtonLabels(int buttonMode) {
		if(buttonMode == BUTTONS_YES_NO_CANCEL) {
			return new String [] {
				LocalizedStrings.getString("yes"),
				LocalizedStrings.getString("no"),
				LocalizedStrings.getString("MessageDialog.8")
			};
		} else if(buttonMode == BUTTONS_YES_NO) {
			return new String [] {
				LocalizedStrings.getString("yes"),
				LocalizedStrings.getString("no")
			}; 
		} else { // BUTTONS_OK
			// Any other mode, including unknown values, gets a single localized label.
			return new String [] {
				LocalizedStrings.getString("MessageDialog.11")
			};
		}
	}
	
}
