/*
 * Shows an undecorated splash window holding an image while the application starts, then hides it
 * when the application sends a state change or an error notification. start stores the stage in a
 * field, and both notification handlers check that field before hiding. For launch commands in
 * LaunchArguments.STANDALONE_OPTIONS, start returns before the stage is styled or shown. The
 * handlers then find the stage not showing and leave it alone.
 */
package lv.synerix.signanywhere;

import javafx.application.Preloader;
import javafx.application.Preloader.ErrorNotification;
import javafx.application.Preloader.PreloaderNotification;
import javafx.application.Preloader.StateChangeNotification;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application splash screen, uses handleApplicationNotification() to detect application ready
 * state.
 */

public class AppSplash extends Preloader {
    private static final Logger logger = LogManager.getLogger(AppSplash.class);
    private Stage stage;

    public AppSplash() {
        logger.debug("<init>");
    }

    @Override
    public void start(Stage stage) {
        logger.debug("start...");
        try {
            this.stage = stage;
            // The raw parameters are parsed only to find out which command this launch runs.
            LaunchArguments arguments = LaunchArguments.parse(getParameters().getRaw());
            if (LaunchArguments.STANDALONE_OPTIONS.contains(arguments.getCommand())) {
            	// omit splash graphics for update commands
            	return;
            }
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setTitle(SignAnywhere.getProductName());
            Scene splashScene = createScene();
            stage.setScene(splashScene);
            ImageResources.setWindowIcons(stage);
            stage.sizeToScene();
            stage.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private Scene createScene() {
        // The image comes from the classpath root, and the scene takes exactly the image's width
        // and height with a transparent fill.
        Image image = new Image(AppSplash.class.getResourceAsStream("/splash.png"));
        StackPane pane = new StackPane();
        pane.getChildren().add(new ImageView(image));
        Scene scene = new Scene(pane, image.getWidth(), image.getHeight());
        scene.setFill(Color.TRANSPARENT);
        return scene;
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification pn) {
        logger.debug("handleApplicationNotification: " + pn.getClass());
        // Any StateChangeNotification hides the splash, whatever its type; stage is null if start
        // never ran.
        if (pn instanceof StateChangeNotification) {
            if (stage != null && stage.isShowing()) stage.hide();
        }
    }

    @Override
    public boolean handleErrorNotification(ErrorNotification info) {
    	Throwable cause = info.getCause();
		logger.debug("handleErrorNotification: " + info.getDetails(), cause);
    	if (stage != null && stage.isShowing()) {
    		stage.hide();
    	}
		// The return value is left to the Preloader superclass.
		return super.handleErrorNotification(info);
    }
}
