/*
 * Turns a divider position given in pixels into the fraction of the owner's split pane width that
 * SplitPane expects; 300 pixels in a 1200-wide pane gives 0.25.
 */
package lv.synerix.signanywhere;

class DividerUpdater implements Runnable {

    final DocumentView owner;
    final double dividerPosition;

    DividerUpdater(DocumentView owner, double dividerPosition) {
        this.owner = owner;
        this.dividerPosition = dividerPosition;
    }

    @Override
    public void run() {
        double width = owner.splitPane.getBoundsInLocal().getWidth();
        double pos = dividerPosition / width;
        owner.splitPane.setDividerPositions(pos);
    }
}
