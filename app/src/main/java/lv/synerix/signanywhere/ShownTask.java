/*
 * Runnable for Platform.runLater that calls the frame's onWindowShown.
 */
package lv.synerix.signanywhere;

class ShownTask implements Runnable {
	final AppFrame frame;
	ShownTask(AppFrame frame) {
		this.frame=frame;
	}
	@Override
	public void run() {
		frame.onWindowShown();
	}
}
