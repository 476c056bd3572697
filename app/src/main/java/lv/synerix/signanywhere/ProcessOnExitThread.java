/*
 * Thread that logs the command held by its ProcessBuilder and launches it without waiting for it;
 * any failure to start is logged, not thrown.
 */
package lv.synerix.signanywhere;

class ProcessOnExitThread extends Thread {
	final ProcessBuilder builder;

	ProcessOnExitThread(ProcessBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void run() {
		try {
			SignAnywhere.logger.debug("processOnExit: " + builder.command());
			builder.start();
		} catch (Throwable e) {
			SignAnywhere.logger.error(e.getMessage(), e);
		}
	}
}
