/*
 * Sends the proxy library's log output to the ProxySettings debug log at every level. Each message
 * is the level, the message text as given, then each argument after a space, with no placeholder
 * substitution.
 */
package lv.synerix.signanywhere;

import com.github.markusbernhardt.proxy.util.Logger.LogBackEnd;
import com.github.markusbernhardt.proxy.util.Logger.LogLevel;

class ProxyLogBackEnd implements LogBackEnd {
    public boolean isEnabled(LogLevel level) {
        return true;
    }

    @Override
    public void log(Class<?> clazz, LogLevel level, String string, Object... os) {
        String msg = "";
        if (os != null) {
            for (Object arg: os) {
              msg += " "+arg;
            }
        }
        ProxySettings.logger.debug(level + ": " +string+msg);
    }
}
