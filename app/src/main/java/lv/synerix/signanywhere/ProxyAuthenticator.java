/*
 * Supplies the stored user name and password only when the JVM asks on behalf of a proxy. Any
 * other request falls back to the base Authenticator, which returns null. The password must be
 * non-null, because toCharArray is called on it.
 */
package lv.synerix.signanywhere;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Manual proxy authenticator.
 * @see java.net.Authenticator
 */
class ProxyAuthenticator extends java.net.Authenticator {

    private final String username;
    private final String password;

    public ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == RequestorType.PROXY) {
            return new PasswordAuthentication(username, password.toCharArray());
        }
        else {
            return super.getPasswordAuthentication();
        }
    }
}
