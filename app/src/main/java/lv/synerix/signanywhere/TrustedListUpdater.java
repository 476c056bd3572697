/*
 * Thread that updates the EU list of trusted lists once, passing the code LV, and logs any
 * exception instead of propagating it.
 */
package lv.synerix.signanywhere;

import lv.eparaksts.tsl.LotlId;
import lv.eparaksts.tsl.TrustedListManager;

class TrustedListUpdater extends Thread {

	@Override
	public void run() {

		try {
			TrustedListManager.getInstance().getLotl(LotlId.EU).update(new String[] { "LV" });
		} catch (Exception e) {
			SignAnywhere.logger.error(e.getMessage(), e);
		}

	}

}
