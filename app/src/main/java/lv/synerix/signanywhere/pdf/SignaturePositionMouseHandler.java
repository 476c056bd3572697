package lv.synerix.signanywhere.pdf;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * Mouse handling of the overlay that holds the marker: a drag inside the marker moves it, a drag on
 * one of its edges or corners resizes it. The marker keeps itself inside the overlay and above its
 * minimum size. Overlay and marker share one coordinate space.
 */
class SignaturePositionMouseHandler implements EventHandler<MouseEvent> {

    /** How far from an edge, in pixels, a press still grabs that edge. */
    private static final double EDGE = 6;

    private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;

    private final Pane overlay;
    private final PositionMarker marker;

    /** Zone grabbed by the last press, 0 when the press missed the marker. */
    private int zone;
    private double pressX, pressY, startX, startY, startWidth, startHeight;

    SignaturePositionMouseHandler(Pane overlay, PositionMarker marker) {
        this.overlay = overlay;
        this.marker = marker;
    }

    @Override
    public void handle(MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
            overlay.setCursor(cursorFor(zoneAt(event.getX(), event.getY())));
        } else if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            zone = zoneAt(event.getX(), event.getY());
            pressX = event.getX();
            pressY = event.getY();
            startX = marker.markerX();
            startY = marker.markerY();
            startWidth = marker.markerWidth();
            startHeight = marker.markerHeight();
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && zone != 0) {
            drag(event.getX() - pressX, event.getY() - pressY);
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            zone = 0;
        }
    }

    private void drag(double dx, double dy) {
        double maxWidth = overlay.getWidth();
        double maxHeight = overlay.getHeight();
        if (zone == MOVE) {
            // setBounds keeps the unchanged size and clamps the position into the overlay.
            marker.setBounds(maxWidth, maxHeight, startX + dx, startY + dy, startWidth, startHeight);
            return;
        }
        double x = startX, y = startY, w = startWidth, h = startHeight;
        if ((zone & LEFT) != 0) {
            x += dx;
            w -= dx;
        } else if ((zone & RIGHT) != 0) {
            w += dx;
        }
        if ((zone & TOP) != 0) {
            y += dy;
            h -= dy;
        } else if ((zone & BOTTOM) != 0) {
            h += dy;
        }
        marker.resizeWithinBounds(maxWidth, maxHeight, x, y, w, h);
    }

    /**
     * Edges win over the inside, so a small marker can still be resized. A point outside the
     * marker, edge margin included, gives 0.
     */
    private int zoneAt(double px, double py) {
        double x = marker.markerX(), y = marker.markerY();
        double right = x + marker.markerWidth(), bottom = y + marker.markerHeight();
        if (px < x - EDGE || px > right + EDGE || py < y - EDGE || py > bottom + EDGE) {
            return 0;
        }
        int z = 0;
        if (Math.abs(px - x) <= EDGE) {
            z |= LEFT;
        } else if (Math.abs(px - right) <= EDGE) {
            z |= RIGHT;
        }
        if (Math.abs(py - y) <= EDGE) {
            z |= TOP;
        } else if (Math.abs(py - bottom) <= EDGE) {
            z |= BOTTOM;
        }
        return z != 0 ? z : MOVE;
    }

    private static Cursor cursorFor(int z) {
        switch (z) {
            case MOVE: return Cursor.MOVE;
            case LEFT: return Cursor.W_RESIZE;
            case RIGHT: return Cursor.E_RESIZE;
            case TOP: return Cursor.N_RESIZE;
            case BOTTOM: return Cursor.S_RESIZE;
            case LEFT | TOP: return Cursor.NW_RESIZE;
            case RIGHT | TOP: return Cursor.NE_RESIZE;
            case LEFT | BOTTOM: return Cursor.SW_RESIZE;
            case RIGHT | BOTTOM: return Cursor.SE_RESIZE;
            default: return Cursor.DEFAULT;
        }
    }
}
