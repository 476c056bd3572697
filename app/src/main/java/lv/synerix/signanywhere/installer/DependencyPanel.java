/*
 * Shows the installed version of three components (eID, Oberthur and the plugin) on one row each,
 * along with any newer expected version. Loading happens in two phases. First, startLoad() starts
 * a LoadThread that calls collectVersions() to look up installed versions off the JavaFX thread.
 * Then the results are posted back so that showVersions() can fill the labels on the JavaFX
 * thread. Until then, each row keeps its "..." placeholder.
 */
package lv.synerix.signanywhere.installer;

import static lv.synerix.signanywhere.LocalizedStrings.getString;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dependency info panel.
 */
public class DependencyPanel extends VBox {

	/** logger */
    private static final Logger log = LogManager.getLogger(DependencyPanel.class);
	
	/**
	 * Sentinel returned in place of a version when the lookup failed. It lets the UI step tell a
	 * failure apart from a null result, which gets its own text.
	 */
	private static final String VERSION_ERROR_TEXT = "VERSION_ERROR";
	
	private Label eidValue;
	private Label eidStatus;	
	private Label oberthurValue;
	private Label oberthurStatus;
	private Label pluginValue;
	private Label pluginStatus;

	/**
	 * Default constructor to initialize UI elements.
	 */
	public DependencyPanel() {
		super();
		setSpacing(4);
		getStyleClass().add("dependency-panel");
		Label label1, label2, label3;
		HBox box;

		//eID
		box = new HBox(4);
		label1 = new Label(UpdateComponent.lookupDisplayName("EID") + ":");
		eidValue = new Label("...");
		eidStatus = new Label("");
		box.getChildren().addAll(label1, eidValue, eidStatus);
		
		//Oberthur
		HBox box2 = new HBox(4);
		label2 = new Label(UpdateComponent.lookupDisplayName("OBERTHUR") + ":");
		oberthurValue = new Label("...");
		oberthurStatus = new Label("");
        box2.getChildren().addAll(label2, oberthurValue, oberthurStatus);

	    //PLUGIN
		HBox box3 = new HBox(4);
		label3 = new Label(UpdateComponent.lookupDisplayName("PLUGIN") + ":");
		pluginValue = new Label("...");
		pluginStatus = new Label("");
        box3.getChildren().addAll(label3, pluginValue, pluginStatus);
		
		getChildren().addAll(box, box2, box3);
	}
	
	/**
	 * Each call starts a new thread, and results are applied in the order those threads finish.
	 */
	public void startLoad(DependencyInfo dependencies)	{
		LoadThread thr = new LoadThread(this, dependencies);
		thr.start();
	}
	
	final Map<String, String> collectVersions() {
	    Map<String, String> versions = new HashMap<String, String>();
	    versions.put(DependencyInfo.EID_KEY, lookupVersion("EID"));
	    versions.put(DependencyInfo.OBERTHUR_KEY, lookupVersion("OBERTHUR"));
	    versions.put(DependencyInfo.PLUGIN_KEY, lookupVersion("PLUGIN"));
	    return versions;
	}
	
	/**
	 * Never throws: an exception from the product version lookup is logged, and the sentinel is
	 * returned instead.
	 */
	private String lookupVersion(String key) {
	    String version = VERSION_ERROR_TEXT;
	    
	    try {
	        version = SystemUtils.getProductVersion(key);
	        
	    } catch (Exception x) {
	        log.error(x.getMessage(), x);
	    }
	    return version;
	}
	
	/**
	 * The DependencyInfo returned by each row is passed to the next row. When none was passed in,
	 * the first row loads the resource and the other two reuse it. If loading fails, null is
	 * passed on and each later row retries the load.
	 */
	final void showVersions(DependencyInfo dependencies, Map<String, String> foundVersions) {
	    dependencies = updateRow(dependencies, foundVersions, DependencyInfo.EID_KEY, eidValue, eidStatus);
	    dependencies = updateRow(dependencies, foundVersions, DependencyInfo.OBERTHUR_KEY, oberthurValue, oberthurStatus);
        dependencies = updateRow(dependencies, foundVersions, DependencyInfo.PLUGIN_KEY, pluginValue, pluginStatus);
	}
	
    private DependencyInfo updateRow(DependencyInfo dependencies, Map<String, String> foundVersions, String key,
            Label value, Label status) {
        String version = VERSION_ERROR_TEXT;
        
        try {
            if (dependencies == null) {
                dependencies = DependencyInfo.load();
            }
            
            version = foundVersions.get(key);
            // Example: a found version 1.2 with an expected 1.3 puts 1.2 into the value label. If
            // isNewerVersion accepts the pair, it also puts 1.3 into the status label. A null
            // found version shows the DependencyInfoPanel.9 text, plus the expected version as
            // status whenever one exists.
            if (!VERSION_ERROR_TEXT.equals(version)) {
                value.setText(version == null ? getString("DependencyInfoPanel.9") : 
                    MessageFormat.format(getString("DependencyInfoPanel.10"), version));  

                String newVersion = dependencies.getVersion(key);
                if (newVersion != null && 
                        (version == null || AppInstaller.isNewerVersion(version,  newVersion))) {
                    status.setText(MessageFormat.format(getString("DependencyInfoPanel.11"), 
                            newVersion));                                  
                }
            }
            
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        
        // Reached both when the lookup returned the sentinel and when an exception, such as a
        // failed load of the dependencies resource, left version at the sentinel.
        if(VERSION_ERROR_TEXT.equals(version)) {
            value.setText(getString("DependencyInfoPanel.15"));
        }
        
        return dependencies;
    }

}
