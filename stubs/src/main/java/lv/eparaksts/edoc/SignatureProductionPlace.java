/*
 * Stand-in for the signing library's XAdES production place, written for this project from its callers:
 * the city, state or province, postal code and country of a signature.
 */
package lv.eparaksts.edoc;

public class SignatureProductionPlace {

    public String city;
    public String stateOrProvince;
    public String postalCode;
    public String countryName;
}
