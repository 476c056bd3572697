/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * receives the type code of each check as EDOC.validate starts it.
 */
package lv.pasts.eme.edoc;

public interface EDOCValidatorListener {

    void doCheck(int type);
}
