/*
 * Unlocks a smart card over PACE using a six-digit CAN. unlock finds the PC/SC reader that holds
 * the card for a TokenEntry, opens a jMRTD PassportService on it, reads the PACE parameters from
 * EF.CardAccess and runs doPACE. On success it returns an UnlockResult holding the terminal name,
 * the ATR as hex, the protocol OID and the elapsed time. isPaceRejected and its helpers walk the
 * cause chain to tell a rejected CAN from other failures. Every method is static and no state is
 * kept between calls.
 */
package lv.synerix.signanywhere.security;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import lombok.SneakyThrows;

import lv.eme.pkcs11.CryptoToken;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.util.SystemUtils;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;

public final class PaceUnlocker {

    private static final Logger logger = LogManager.getLogger(PaceUnlocker.class);

    private PaceUnlocker() {
    }

    @SneakyThrows
    public static UnlockResult unlock(TokenEntry slot, String can) {
        // The CAN must be exactly six decimal digits: 123456 passes, while 12345, 12345a or null
        // fail before any reader is touched.
        if (can == null || !can.matches("\\d{6}")) {
            throw new IllegalArgumentException(LocalizedStrings.getString("PACEUnlockDialog.10"));
        }
        // Timing starts before the reader lookup, so elapsedMillis covers terminal search,
        // connection, reading EF.CardAccess and PACE.
        long startedAt = System.currentTimeMillis();
        // findTerminal runs outside the try, so when it throws there is nothing to close.
        CardTerminal terminal = findTerminal(slot);
        CardService cardService = null;
        PassportService passportService = null;
        try {
            logger.debug("unlock: terminal: " + terminal.getName());
            cardService = CardService.getInstance(terminal);
            passportService = new PassportService(cardService, 256, 256, 0xdf, false, false);
            passportService.open();

            // The PACE OID, the parameter ID and the domain parameters all come from the card's
            // own PACEInfo.
            PACEInfo paceInfo = readPaceInfo(passportService);
            AlgorithmParameterSpec parameterSpec = toParameterSpec(paceInfo);

            // A rejected CAN is reported separately from other failures.
            try {
                passportService.doPACE(
                        PACEKeySpec.createCANKey(can),
                        paceInfo.getObjectIdentifier(),
                        parameterSpec,
                        paceInfo.getParameterId());
            } catch (Exception e) {
                // Only failures that isPaceRejected recognizes become a PACEUnlockException. Every
                // other doPACE exception is rethrown unchanged, and @SneakyThrows lets checked
                // ones pass without a throws clause.
                if (isPaceRejected(e)) {
                    throw new PACEUnlockException(
                            LocalizedStrings.getString("PACEUnlockDialog.12"),
                            e, true);
                }
                throw e;
            }

            long elapsedMillis = System.currentTimeMillis() - startedAt;
            return new UnlockResult(terminal.getName(), toHex(passportService.getATR()),
                    paceInfo.getProtocolOIDString(), elapsedMillis);
        } finally {
            // Once PassportService exists, even if open failed, only it is closed. The CardService
            // is closed directly only when the PassportService constructor threw after getInstance
            // succeeded.
            if (passportService != null) {
                passportService.close();
            } else if (cardService != null) {
                cardService.close();
            }
        }
    }

    @SneakyThrows
    private static PACEInfo readPaceInfo(PassportService passportService) {
        try {
            // A failing SELECT MF is only logged at debug level; reading EF.CardAccess is still
            // attempted.
            passportService.sendSelectMF();
        } catch (Exception e) {
            logger.debug("readPACEInfo: SELECT MF failed, continuing with EF.CardAccess", e);
        }
        // The first PACEInfo among the card's SecurityInfos is used, and try-with-resources closes
        // the stream on every path.
        try (InputStream in = passportService.getInputStream(PassportService.EF_CARD_ACCESS)) {
            Collection<SecurityInfo> securityInfos = new CardAccessFile(in).getSecurityInfos();
            if (securityInfos != null) {
                for (SecurityInfo securityInfo : securityInfos) {
                    if (securityInfo instanceof PACEInfo) {
                        return (PACEInfo) securityInfo;
                    }
                }
            }
        }
        // Reached when the file has no SecurityInfos or none of them is a PACEInfo.
        throw new IllegalStateException(LocalizedStrings.getString("PACEUnlockDialog.9"));
    }

    private static AlgorithmParameterSpec toParameterSpec(PACEInfo paceInfo) {
        // Without a parameter ID no domain parameters can be derived, so the unlock stops before
        // doPACE.
        if (paceInfo.getParameterId() == null) {
            throw new IllegalStateException(LocalizedStrings.getString("PACEUnlockDialog.11"));
        }
        return PACEInfo.toParameterSpec(paceInfo.getParameterId());
    }

    /**
     * Returns true only when the failure shows that the card rejected the CAN during authentication.
     */
    private static boolean isPaceRejected(Throwable failure) {
        // Checks run in order. With no CardServiceProtocolException in the chain, the CAN was not
        // rejected. If the mismatch text appears anywhere in the chain, it was rejected. Otherwise
        // the status word of the first CardServiceException that carries one decides.
        CardServiceProtocolException protocolException =
                findCause(failure, CardServiceProtocolException.class);
        if (protocolException == null) {
            return false;
        }
        if (containsMessage(failure, "PICC authentication token mismatch")) {
            return true;
        }
        CardServiceException cardServiceException = findCardServiceException(failure);
        if (cardServiceException == null) {
            return false;
        }
        return isAuthBlockedStatus(cardServiceException.getSW());
    }

    private static boolean isAuthBlockedStatus(int sw) {
        // Masking keeps the low 16 bits. The accepted codes are 0x6300, 0x63C0 through 0x63CF,
        // 0x6982 and 0x6983; for example 0x63C2 & 0xfff0 = 0x63C0 matches, while 0x6A80 does not.
        int code = sw & 0xffff;
        return code == 0x6300 || (code & 0xfff0) == 0x63c0 || code == 0x6982 || code == 0x6983;
    }

    private static boolean containsMessage(Throwable failure, String fragment) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && message.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    private static CardServiceException findCardServiceException(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof CardServiceException) {
                CardServiceException cardServiceException = (CardServiceException) t;
                // A status word of -1 is skipped, so the search continues to a deeper exception
                // that carries another value.
                if (cardServiceException.getSW() != -1) {
                    return cardServiceException;
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> T findCause(Throwable failure, Class<T> type) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    private static CardTerminal findTerminal(TokenEntry entry) throws CardException {
        List<CardTerminal> terminals = listPresentTerminals();
        if (terminals.isEmpty()) {
            throw new IllegalStateException(LocalizedStrings.getString("PACEUnlockDialog.8"));
        }
        // A name match wins. With no match but exactly one reader holding a card, that reader is
        // used anyway; two card-holding readers with no match end in an error.
        CardTerminal matched = matchTerminal(terminals, slotDescription(entry));
        if (matched != null) {
            return matched;
        }
        if (terminals.size() == 1) {
            return terminals.get(0);
        }
        throw new IllegalStateException(LocalizedStrings.getString("PACEUnlockDialog.7"));
    }

    private static List<CardTerminal> listPresentTerminals() throws CardException {
        TerminalFactory factory = createTerminalFactory();
        CardTerminals terminals = factory.terminals();
        // Only readers with a card inserted are listed, so an empty reader is never picked.
        return terminals.list(CardTerminals.State.CARD_PRESENT);
    }

    @SneakyThrows
    private static TerminalFactory createTerminalFactory() {
        // On Windows the default PC/SC provider is used; elsewhere the jnasmartcardio provider is
        // passed explicitly.
        if (SystemUtils.isWindows) {
            return TerminalFactory.getInstance("PC/SC", null);
        }
        return TerminalFactory.getInstance("PC/SC", null, new Smartcardio());
    }

    private static String slotDescription(TokenEntry slot) {
        String description = tokenDescription(slot.getPin1Token());
        // The PIN1 token's description is preferred, and the PIN2 token is tried when it is null
        // or empty; null can still result.
        if (description == null || description.length() == 0) {
            description = tokenDescription(slot.getPin2Token());
        }
        logger.debug("getSlotDescription: " + description);
        return description;
    }

    private static String tokenDescription(CryptoToken token) {
        if (token == null) {
            return null;
        }
        try {
            // The text comes from a declared no-argument method named B, invoked reflectively. Any
            // failure or a non-String result yields null rather than an exception.
            Method slotDescription = token.getClass().getDeclaredMethod("B");
            slotDescription.setAccessible(true);
            Object result = slotDescription.invoke(token);
            return result instanceof String ? (String) result : null;
        } catch (Exception e) {
            logger.debug("getSlotDescription: unavailable", e);
            return null;
        }
    }

    /** Locates the physical reader whose name corresponds to the PKCS#11 slot description. */
    private static CardTerminal matchTerminal(List<CardTerminal> terminals, String description) {
        if (description == null || description.trim().length() == 0) {
            return null;
        }
        String expected = normalizeName(description);
        for (CardTerminal terminal : terminals) {
            String actual = normalizeName(terminal.getName());
            // Names are compared after normalizing, and containment either way also counts.
            // Example: Card Reader and CARD  READER 0 normalize to card reader and card reader 0,
            // which contains the first, so it matches; the first match in list order is returned.
            if (actual.equals(expected) || actual.contains(expected) || expected.contains(actual)) {
                return terminal;
            }
        }
        return null;
    }

    private static String normalizeName(String value) {
        // Trims the value, collapses whitespace runs to one space and lowercases with Locale.ROOT,
        // so the result does not depend on the default locale. Null becomes an empty string.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // b & 0xff turns a negative byte such as -1 into 255, printed as ff; a null array
                // gives an empty string.
                builder.append(String.format("%02x", Integer.valueOf(b & 0xff)));
            }
        }
        return builder.toString();
    }
}
