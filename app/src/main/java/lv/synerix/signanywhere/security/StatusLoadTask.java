/*
 * Task that CertificateStatusMonitor creates for each run. call collects due reminder rows off the
 * FX thread, the service's succeeded shows them in dialogs, and failed only logs the exception.
 */
package lv.synerix.signanywhere.security;

import java.util.List;

import javafx.concurrent.Task;

class StatusLoadTask extends Task<List<CertificateRow>> {

    final CertificateStatusMonitor service;

    
    StatusLoadTask(CertificateStatusMonitor s) {
        service = s;
    }
        
        
    /**
     * collectDue may revalidate certificates remotely, which is why it runs inside the task.
     */
    public List<CertificateRow> loadDue() {        
        return CertificateStatusMonitor.collectDue();
    }

    
    /* (non-Javadoc)
     * @see javafx.concurrent.Task#failed()
     */
    @SuppressWarnings("nls")
    @Override
    protected void failed() {
        
        CertificateStatusMonitor.LOG.error("failed()", getException());
    }
    
    
    /* (non-Javadoc)
     * @see javafx.concurrent.Task#call()
     */
    @Override
    protected List<CertificateRow> call() {

        return loadDue();
    }
    
}
