/*
 * A filter option for the certificate viewer that pairs a bit mask with a localized label.
 * getUsageOptions builds a new list of five options on each call, and toString returns the label
 * so that lists display it.
 */
package lv.synerix.signanywhere;

import java.util.Vector;

/**
 * Vērtību maska `KeyUsage` lauka atspoguļošanai.
 *
 */
class KeyUsageFlag {

  static final int VALUE_ONE = 0x1;

  static final int VALUE_TWO = 0x2;

  static final int VALUE_FOUR = 0x4;

  static final int VALUE_EIGHT = 0x8;

  /** Vērtība. */
  int value;

  /** Nosaukums. */
  String label;

  private KeyUsageFlag(int value, String label) {
    this.value = value;
    this.label = label;
  }

  /**
   * Vērtības nosaukums.
   */
  @Override
  public String toString() {
    return this.label;
  }

  /**
   * @return sarakstu ar iespējami vērtībām
   */
  static Vector<KeyUsageFlag> getUsageOptions() {
    Vector<KeyUsageFlag> flags = new Vector<KeyUsageFlag>();
    // The first option, 0xF, combines all four single bits (1|2|4|8). The 0x6 option combines bits
    // 2 and 4.
    flags.add(new KeyUsageFlag(0xF, LocalizedStrings.getString("CertificateViewer.33")));
    flags.add(new KeyUsageFlag(0x1, LocalizedStrings.getString("CertificateViewer.34")));
    flags.add(new KeyUsageFlag(0x6, LocalizedStrings.getString("CertificateViewer.35")));
    flags.add(new KeyUsageFlag(0x4, LocalizedStrings.getString("CertificateViewer.36")));
    flags.add(new KeyUsageFlag(0x8, LocalizedStrings.getString("CertificateViewer.37")));
    return flags;
  }
}
