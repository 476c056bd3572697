/*
 * Stand-in for the PKCS#11 library's token manager, written for this project from its callers:
 * lists the tokens of the card in the configured folder (see SoftCard): "(PIN 1)" and "(PIN 2)".
 */
package lv.eme.pkcs11;

import java.util.ArrayList;
import java.util.List;

public final class TokenManager {

    private static final TokenManager INSTANCE = new TokenManager();

    private TokenManager() {
    }

    public static TokenManager getInstance() {
        return INSTANCE;
    }

    /** The tokens present now; the card folder is read on every call, so refresh changes nothing. */
    public List<CryptoToken> getAvailableTokens(boolean refresh) {
        List<CryptoToken> tokens = new ArrayList<>();
        SoftCard card = SoftCard.open();
        if (card != null) {
            if (card.file("auth.p12").isFile()) {
                tokens.add(new CryptoToken(card, "auth", 1));
            }
            if (card.file("sign.p12").isFile()) {
                tokens.add(new CryptoToken(card, "sign", 2));
            }
        }
        return tokens;
    }
}
