/*
 * JavaFX Service that previews a file and then its pages, with the panel as callback. Each start
 * method builds a task into currentTask, resets the service and starts it; createTask only hands
 * back that prepared task. The page tasks read the shared state: pageRenderer, viewWidth and
 * viewHeight. Methods that change state lock on the service instance. Files already previewed are
 * remembered by absolute path, so they can be shown again at once instead of showing a hint.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import lv.synerix.signanywhere.AppPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviewService extends Service<Object> {
    static final Logger log = LogManager.getLogger(PreviewService.class);
    PreviewPanel callback;
    double viewWidth = 0;
    double viewHeight = 0;
    private Task<Object> currentTask;
    PreviewProvider pageRenderer;
    int currentPage = -1;
    private List<String> recentFiles;

    public boolean preferFileCache = false;

    public PreviewService(PreviewPanel callback) {
        this.callback = callback;
        recentFiles = new ArrayList<>();
    }

    @Override
    protected Task<Object> createTask() {
        // Service calls this on each start, so currentTask must be set before start() or
        // restart().
        return currentTask;
    }

    public void startFilePreview(File file, String fileName, File fileCache, int pageNavIndex) {
        log.debug("startFilePreview");
        synchronized (this) {
            resetPreview();
            if (file == null || !file.isFile()) {
                log.debug("startFilePreview: null");
                callback.showContent(null);
                return;
            }
            try {
                // A Service only starts from READY, so a finished or failed run is reset first.
                reset();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
            currentTask = new PreviewFileTask(this, file, fileName, fileCache, pageNavIndex);
            // Previews at once when the cache is preferred, the automatic preview preference is
            // on, or the file or its cache was seen before; otherwise the panel only shows a hint.
            if (preferFileCache || AppPreferences.isFilePreviewTypeAuto() || isRecent(file, fileCache)) {
                restart();
            } else {
                callback.showHint();
            }
        }
    }

    private boolean isRecent(File... files) {
        for (File file : files) {
            if (file != null) {
                if (recentFiles.contains(file.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds each non-null path once, then trims the list to 500 by dropping the oldest entries at
     * the front.
     */
    void rememberFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                if (!recentFiles.contains(file.getAbsolutePath())) {
                    recentFiles.add(file.getAbsolutePath());
                }
            }
        }
        while (recentFiles.size() > 500) {
            recentFiles.remove(0);
        }
    }

    public void startPagePreview(int pageNumber) {
        synchronized (this) {
            // Out-of-range pages fall back to 0. Without a renderer the count is -1, so any
            // non-negative request also becomes page 0.
            if (pageNumber < 0 || pageNumber > getPageCount() - 1) {
                pageNumber = 0;
            }
            State state = this.getState();
            if (pageRenderer == null && state == State.SUCCEEDED) {
                log.debug("startPagePreview: null");
                callback.showContent(null);
                return;
            }
            if (state == State.SCHEDULED || state == State.RUNNING) {
                // Page requests are ignored while a file task is still loading; a running page
                // task is cancelled instead.
                if (currentTask != null && currentTask instanceof PreviewFileTask) {
                    // file task is running
                    log.debug("startPagePreview: return");
                    return;
                } else {
                    try {
                        cancel();
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }
            }
            try {
                // Returns the service to READY, which start() requires; start failures are only
                // logged.
                reset();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
            currentTask = new PreviewPageTask(this, pageNumber);
            this.currentPage = pageNumber;
            try {
                start();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    public void resetPreview() {
        log.debug("resetPreview");
        synchronized (this) {
            State state = getState();
            // A READY service is also cancelled, so a prepared but unstarted task never runs.
            if (state == State.READY || state == State.SCHEDULED || state == State.RUNNING) {
                cancel();
            }
            if (pageRenderer != null) {
                try {
                    // If close throws, the renderer stays set and the exception is logged.
                    pageRenderer.close();
                    pageRenderer = null;
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
            this.currentPage = -1;
        }
    }

    public int getCurrentPage() {
        synchronized (this) {
            return currentPage;
        }
    }

    /**
     * -1 when there is no renderer or the count cannot be read.
     */
    public int getPageCount() {
        synchronized (this) {
            int pageCount = -1;
            if (pageRenderer != null) {
                try {
                    pageCount = pageRenderer.getPageCount();
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
            return pageCount;
        }
    }

    /**
     * Returns true only when a dimension changed; page tasks started later render at these values.
     */
    public boolean updateViewSize(double width, double height) {
        if (this.viewWidth != width || this.viewHeight != height) {
            this.viewWidth = width;
            this.viewHeight = height;
            return true;
        }
        return false;
    }
}
