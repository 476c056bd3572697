/*
 * Lets the user pick one entry of a string map from a single-column table of its values, and
 * returns the matching key. It returns null on Cancel, on closing the window, or when OK is
 * pressed with no row selected. chooseKey skips the window for a one-entry map. On the FX thread
 * it runs MapChoiceDialogTask directly, and showAndWait blocks until the window closes. From any
 * other thread it posts the task and waits on lock until the WINDOW_HIDDEN handler sets closed.
 */
package lv.synerix.signanywhere.dialog;

import java.util.Map;
import java.util.Map.Entry;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class  MapChoiceDialog extends StageDialog {

    private static final Logger logger = LogManager.getLogger(MapChoiceDialog.class);
    
    /**
     * Monitor shared by the waiting caller in chooseKey, the WINDOW_HIDDEN handler and
     * MapChoiceDialogTask.
     */
    final Object lock = new Object();
    
    /**
     * Written only under lock. The wait loop checks it, so a close that happens before the caller
     * starts waiting, or a spurious wakeup, does not leave the caller blocked or returning early.
     */
    private boolean closed = false;
    
    private TableView<Entry<String, String>> table;
    
	/**
	 * Set by OK to the selected row, or to null if no row is selected. Cancel clears it, and
	 * closing the window leaves it as it was.
	 */
	private Entry<String, String> selectedEntry =  null;
    
	private Button okButton; 
    private Button cancelButton;
    
    private Map<String, String> entries;
    
    
    public MapChoiceDialog(Map<String, String> entries) {
        this.entries = entries; 
    }
    
    public static String chooseKey(Map<String, String> entries, Stage owner, Modality modality) {
        MapChoiceDialog dialog = new MapChoiceDialog(entries);
        
        // A single entry is returned at once without building a stage. An empty map still goes on
        // and shows an empty table.
        if(entries.size() == 1) {
            return entries.keySet().iterator().next();
        }
        
        Runnable task = new MapChoiceDialogTask(dialog, owner, modality);
        // Waiting on the FX thread would block the thread that has to show the dialog, so the task
        // runs inline and returns after the window closes.
        if(Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
            // The lock is taken after runLater, but the closed flag makes that safe even if the
            // dialog closes before wait is reached.
            synchronized(dialog.lock) {
                try {
                    while(!dialog.closed) {
                        dialog.lock.wait();
                    }
                } catch(Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        
        // The key, not the displayed value, is the result.
        return dialog.selectedEntry != null ? dialog.selectedEntry.getKey() : null;
    }
    
    
    @Override
    protected void initStage(Stage owner, Modality modality) {
        super.initStage(owner, modality);
        
        stage.setTitle(LocalizedStrings.getString("QsealCListContainer.1")); 
        stage.setResizable(false);
        // Fires however the window closes (OK, Cancel or the window's close control), so a blocked
        // caller is always released.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            synchronized(lock) {
                closed = true;
                lock.notifyAll();
            }
        });
        
        VBox mainPane = new VBox(10.0);
        mainPane.setPadding(new Insets(10.0));
        mainPane.setAlignment(Pos.TOP_LEFT);
        
        Label infoLabel = new Label(LocalizedStrings.getString("QsealCListContainer.2")); 
        infoLabel.getStyleClass().add("title");
        infoLabel.setWrapText(true);
        mainPane.getChildren().add(infoLabel);
        
        table = new TableView<Map.Entry<String, String>>();
        
        TableColumn<Map.Entry<String, String>, String> col2 = new TableColumn<Map.Entry<String, String>, String>(LocalizedStrings.getString("QsealCListContainer.3"));
        // Only values are shown. Keys are kept in the entry and returned by chooseKey.
        col2.setCellValueFactory(cdf-> new SimpleStringProperty(cdf.getValue().getValue()));
        table.getColumns().add(col2);

        // Row order follows the iteration order of the map's entrySet.
        ObservableList<Entry<String,String>> items = FXCollections.observableArrayList(entries.entrySet());
        table.setItems(items);

        table.setPrefHeight(200.0);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY); // make auto fill the extra space

        mainPane.getChildren().add(table);
        VBox.setVgrow(table, Priority.ALWAYS);
        
        HBox buttonPane = new HBox(10.0);
        buttonPane.setAlignment(Pos.CENTER_RIGHT);
        
        okButton = new Button(LocalizedStrings.getString("WizardDialog.0")); 
        okButton.setOnAction(e-> {
            // getSelectedItem gives null when no row is selected, which makes chooseKey return
            // null.
            this.selectedEntry = table.getSelectionModel().getSelectedItem();
            stage.close();
        });
        okButton.setMinWidth(80.0);
        buttonPane.getChildren().add(okButton);

        
        cancelButton =  new Button(LocalizedStrings.getString("WizardDialog.2")); 
        cancelButton.setOnAction(e-> {
            this.selectedEntry = null;
            stage.close();
        });
        cancelButton.setMinWidth(80.0);
        buttonPane.getChildren().add(cancelButton);
        
        mainPane.getChildren().add(buttonPane);
      
        Scene scene = new Scene(mainPane);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
        stage.sizeToScene();
    }
    
    @Override
    public void dismiss() {
        // Dismissing acts like OK, so whatever row is selected at that moment becomes the result.
        okButton.fire();
    }
    
    /**
     * Package-private and meant for MapChoiceDialogTask, which calls it after initStage has
     * created the stage.
     */
    final void showCenteredAndWait() {
        center();
        stage.showAndWait();
    }

}
