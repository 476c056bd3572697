/*
 * Document kinds. fromName needs the exact constant name and throws IllegalArgumentException
 * otherwise.
 */
package lv.synerix.signable;

public enum SignableDocType {

    EDOC,
    PDF,
    ASICE,
    BATCH,
    TEMPLATE;

    public static SignableDocType[] allValues() {
        return SignableDocType.values().clone();
    }

    public static SignableDocType fromName(String name) {
        return SignableDocType.valueOf(SignableDocType.class, name);
    }

}
