// Stand-in for the eparaksts trusted-list library, written for this project from its callers: one shared holder of the lists of trusted lists, by id.
package lv.eparaksts.tsl;

import java.util.EnumMap;
import java.util.Map;

public class TrustedListManager {

    private static final TrustedListManager INSTANCE = new TrustedListManager();

    private final Map<LotlId, Lotl> lotls = new EnumMap<>(LotlId.class);

    private TrustedListManager() {
    }

    public static TrustedListManager getInstance() {
        return INSTANCE;
    }

    public synchronized Lotl getLotl(LotlId id) {
        return lotls.computeIfAbsent(id, Lotl::new);
    }
}
