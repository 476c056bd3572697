/*
 * Serializable value holder for a digest and its algorithm names, a file, signed-info bytes and a
 * signature. It only stores values: byte arrays are kept as the same references that were passed
 * in.
 */
package lv.synerix.signable;

import java.io.File;
import java.io.Serializable;

import lv.eparaksts.util.AlgorithmUtils;

public class SignableDocDigest implements Serializable {

    private String algorithm;
    private File file;

    private byte[] digest;
    private String digestAlgorithm;

    private String signatureAlgorithm;
    private String keyAlgorithm;

    private byte[] signedInfo;
    private byte[] signature;

    public SignableDocDigest() {
    }

    /**
     * Sets only the digest and its algorithm; every other field stays null.
     */
    public SignableDocDigest(byte[] digest, String digestAlgorithm) {
        this.digest = digest;
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public byte[] getSignedInfo() {
        return signedInfo;
    }

    public void setSignedInfo(byte[] signedInfo) {
        this.signedInfo = signedInfo;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Takes the text before the first "with" and normalizes it: "SHA256withRSA" gives "SHA256"
     * before normalizing. The match is case-sensitive, so "SHA256WITHRSA" has no "with", indexOf
     * returns -1 and substring throws StringIndexOutOfBoundsException. A null argument throws
     * NullPointerException.
     */
    public static String extractDigestAlgorithm(String signatureAlgorithm) {
        return AlgorithmUtils.normalizeMessageDigestAlgName(
                signatureAlgorithm.substring(0, signatureAlgorithm.indexOf("with")));
    }

}
