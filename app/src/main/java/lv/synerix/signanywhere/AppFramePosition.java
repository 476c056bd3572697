/*
 * Captures a JavaFX stage's position, size and maximized flag as a plain object, and puts it back
 * on a stage while keeping it inside given screen bounds. capture reads from a stage and applyTo
 * writes to one. toJson and fromJson use Gson to turn the object into a stored string and back,
 * and each logs failures and returns null.
 */
package lv.synerix.signanywhere;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javafx.geometry.Rectangle2D;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppFramePosition implements Serializable {
	private static final Logger logger = LogManager.getLogger(AppFramePosition.class);
	@SerializedName("x")
	public double x;
	@SerializedName("y")
	public double y;
	@SerializedName("width")
	public double width;
	@SerializedName("height")
	public double height;
	@SerializedName("maximized")
	public boolean maximized;

	@Override
	public String toString() {
		return String.format("x=%.2f, y=%.2f, width=%.2f, height=%.2f, maximized=%b", x, y, width, height, maximized);
	}

	/**
	 * The delta is added to both x and y, and the size is raised to at least the minimums: a stage
	 * 300 wide with minWidth 400 is recorded as 400 wide.
	 */
	public static AppFramePosition capture(Stage stage, double minWidth, double minHeight, double delta) {
		AppFramePosition position = new AppFramePosition();
		position.x = stage.getX() + delta;
		position.y = stage.getY() + delta;
		position.width = Math.max(minWidth, stage.getWidth());
		position.height = Math.max(minHeight, stage.getHeight());
		position.maximized = stage.isMaximized();
		return position;
	}

	public void applyTo(Stage stage, Rectangle2D bounds) {
		// X is raised to the left edge of the bounds, and if the window would then pass the right
		// edge it snaps back to the left edge: bounds 0..1920, x 1500 and width 600 give 2100 >
		// 1920, so newX becomes 0.
		double newX = Math.max(x, bounds.getMinX());
		if (newX + width > bounds.getMaxX()) {
			newX = bounds.getMinX();
		}
		double newY = Math.max(y, bounds.getMinY());
		if (newY + height > bounds.getMaxY()) {
			newY = bounds.getMinY();
		}
		logger.debug(String.format("setPosition: newX=%.2f, newY=%.2f, width=%.2f, height=%.2f, maximized=%b",
				newX, newY, width, height, maximized));
		// Size is set before position and maximized last, so the maximized state applies on top of
		// the clamped geometry.
		stage.setWidth(width);
		stage.setHeight(height);
		stage.setX(newX);
		stage.setY(newY);
		stage.setMaximized(maximized);
	}

	public static String toJson(AppFramePosition position) {
		String json = null;
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			json = gson.toJson(position);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return json;
	}

	public static AppFramePosition fromJson(String json) {
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			return gson.fromJson(json, AppFramePosition.class);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
}
