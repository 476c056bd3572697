/*
 * Shows a code string in large bold type under an information icon and a localized explanation,
 * with a single close button and no result. showBlocking builds and shows it through
 * SecurityCodeDialogTask. On the FX thread it does this inline; from any other thread it posts the
 * task and waits on lock until the task notifies after the window closes. dismiss passes the close
 * to the FX thread, so other threads can end the dialog.
 */
package lv.synerix.signanywhere.dialog;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityCodeDialog extends StageDialog{

    private static final Logger logger = LogManager.getLogger(SecurityCodeDialog.class);
    
    private static final String ICON_INFORMATION_FILE = "information.png";
    
    /**
     * Monitor on which showBlocking waits and SecurityCodeDialogTask notifies once showAndWait
     * returns.
     */
    final Object lock = new Object();
    
    private Button closeButton;
    
    private String message;
    
    public double prefWidth = 480.0;
    
    public SecurityCodeDialog(String message) {
        this.message = message; 
        
    }
    
    public static void showBlocking(Stage owner, Modality modality, SecurityCodeDialog dialog) {
         Runnable task = new SecurityCodeDialogTask(dialog, owner, modality);
         // On the FX thread, the task runs inline and showAndWait blocks until the window closes,
         // so no lock wait is needed.
         if(Platform.isFxApplicationThread()) {
             task.run();
         } else {
             Platform.runLater(task);
             synchronized(dialog.lock) {
                 try {
                     // Returns when the task calls notifyAll after the window closes. An interrupt
                     // is logged and ends the wait early.
                     dialog.lock.wait();
                 } catch (Exception e) {
                     logger.error(e.getMessage(), e);
                 }
             }
         }
         
    }
    

    @Override
    public void initStage(Stage owner, Modality modality) {
        super.initStage(owner, modality);
        stage.setTitle(LocalizedStrings.getString("SecurityCodeContainer.1")); 
        stage.setResizable(true);
        
        HBox mainPane = new HBox(10.0);
        mainPane.setAlignment(Pos.TOP_LEFT);
        mainPane.setPadding(new Insets(10.0));
        
        Image icon = ImageResources.icon48(ICON_INFORMATION_FILE);
        ImageView view = new ImageView(icon);
        mainPane.getChildren().add(view);
        
        VBox messagePane = new VBox(10.0);
        mainPane.getChildren().add(messagePane);
        HBox.setHgrow(messagePane, Priority.ALWAYS);
        
        Label infoLabel = new  Label(LocalizedStrings.getString("SecurityCodeContainer.2")); 
        infoLabel.setWrapText(true);
        
        Label codeLabel = new Label(message);
        codeLabel.getStyleClass().add("title-label-bold");
        // The inline style sets the code's size on top of the bold style class.
        codeLabel.setStyle("-fx-font-size: 18px;");
        
        StackPane centerPane = new StackPane(codeLabel);
        centerPane.setAlignment(Pos.CENTER);
        // The negative top inset pulls the code row up toward the explanation above it.
        centerPane.setPadding(new Insets(-20.0, 0, 0, 0));
        
        // Only the explanation goes beside the icon. The code label sits in its own row, centered
        // across the full width.
        messagePane.getChildren().add(infoLabel);
        
        HBox buttonBox = new HBox(10.0); 
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        buttonBox.setPadding(new Insets(10.0));
        buttonBox.getStyleClass().add("button-pane");
        
        closeButton = new Button(LocalizedStrings.getString("WizardDialog.2")); 
        // Closing needs no result, because the dialog only displays the code.
        closeButton.setOnAction(e-> {
            stage.close();
            
        });
        closeButton.setMinWidth(80.0);
        buttonBox.getChildren().add(closeButton);
        
        VBox rootPane = new VBox(10.0); 
        rootPane.getStyleClass().add("message-box");
        // Preferred width comes from the public prefWidth, which must be set before initStage
        // runs.
        rootPane.setPrefWidth(prefWidth);
        rootPane.setAlignment(Pos.TOP_LEFT);
        rootPane.getChildren().addAll(mainPane, centerPane, buttonBox);
        
        rootPane.getStyleClass().add("SA_THEME");
        Scene scene = new Scene(rootPane);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
        stage.sizeToScene();
    }

    
    /**
     * Called by SecurityCodeDialogTask after initStage, on the FX thread.
     */
    public void showCenteredAndWait() {
        center();
        stage.showAndWait();
    }

    @Override
    public void dismiss() {
       // Stage calls must run on the FX thread, so the close is queued there and dismiss can be
       // called from a worker thread.
       Platform.runLater(()-> {
           stage.close();
       });
    }
    
}
