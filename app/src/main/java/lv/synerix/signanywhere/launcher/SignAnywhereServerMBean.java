/*
 * Remote interface registered with JMX and used to build the client-side proxy.
 */
package lv.synerix.signanywhere.launcher;

public interface SignAnywhereServerMBean {
    
    void forwardArgs(String uid, String args[]);
    
    boolean isValid(String uid);
}
