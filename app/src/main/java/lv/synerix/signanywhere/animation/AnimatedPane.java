/*
 * Lays a content node over a bottom panel that slides up into view and back down. Each slide
 * animates three things together: the panel's Y offset, a clip on the panel, and a spacer under
 * the content. Callers set the content and panel, then call layoutPanel once before expand or
 * collapse. The expanded flag is shared with ResizeListener, which resizes the spacer and clip
 * when the width changes while the panel is open.
 */
package lv.synerix.signanywhere.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Stack pane whose bottom panel slides in over the content and out again.
 */
public class AnimatedPane extends StackPane {

	/**
	 * spacer lies under the content, grown to panel height plus peekHeight so the
	 * content ends above the panel. outerClip limits the panel to its revealed height.
	 */
	Rectangle spacer;
	Rectangle outerClip;
	Pane panel;
	private Node content;
	/**
	 * Flipped when an animation starts, so a second expand or collapse in the same direction
	 * during the slide does nothing.
	 */
	boolean expanded = false;
	private Duration duration = Duration.millis(250);
	Double peekHeight = 10.0;

	public AnimatedPane() {
		super();
		spacer = new Rectangle(0, 0);
		outerClip = new Rectangle(Double.MAX_VALUE, 0);
	}

	/**
	 * Must follow setContent and setPanel, since both are dereferenced here. A min and max height
	 * of NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the panel keeps its preferred height.
	 */
	public void layoutPanel() {
		panel.setMinHeight(Double.NEGATIVE_INFINITY);
		panel.setMaxHeight(Double.NEGATIVE_INFINITY);
		panel.setClip(outerClip);
		StackPane.setAlignment(panel, Pos.BOTTOM_CENTER);
		VBox pane = new VBox();
		VBox.setVgrow(content, Priority.ALWAYS);
		content.minHeight(Double.NEGATIVE_INFINITY);
		pane.getChildren().addAll(content, spacer);
		this.getChildren().addAll(pane, panel);
		this.widthProperty().addListener(new ResizeListener(this));
	}

	public void setContent(Node content) {
		this.content = content;
	}

	public void setPanel(Pane panel) {
		this.panel = panel;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public void setPeekHeight(Double peekHeight) {
		this.peekHeight = peekHeight;
	}

	public void expand() {
		double height = panel.getHeight();
		if (!expanded) {
			expanded = true;
			// The panel starts one full height below its resting place. Example: a 120 px panel
			// with the default peek of 10 gets translateY 120 to 0, clip 0 to 120 and spacer to
			// 130, over 250 ms.
			panel.translateYProperty().set(panel.getHeight());
			Timeline timeline = new Timeline();
			timeline.setCycleCount(1);
			timeline.setAutoReverse(true);
			KeyValue kv = new KeyValue(outerClip.heightProperty(), height);
			KeyValue kv2 = new KeyValue(spacer.heightProperty(), height + peekHeight);
			KeyValue kv3 = new KeyValue(panel.translateYProperty(), 0);
			KeyFrame kf = new KeyFrame(duration, kv, kv2, kv3);
			timeline.getKeyFrames().add(kf);
			timeline.play();
		}
	}

	public void collapse() {
		// The height is read before the animation, so the panel slides down by exactly its current
		// height while the clip and spacer shrink to 0.
		double height = panel.getHeight();
		if (expanded) {
			expanded = false;
			Timeline timeline = new Timeline();
			timeline.setCycleCount(1);
			timeline.setAutoReverse(true);
			KeyValue kv = new KeyValue(outerClip.heightProperty(), 0);
			KeyValue kv2 = new KeyValue(spacer.heightProperty(), 0);
			KeyValue kv3 = new KeyValue(panel.translateYProperty(), height);
			KeyFrame kf = new KeyFrame(duration, kv, kv2, kv3);
			timeline.getKeyFrames().add(kf);
			timeline.play();
		}

	}

}
