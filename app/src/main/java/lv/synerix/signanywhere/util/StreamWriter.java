package lv.synerix.signanywhere.util;

import java.io.IOException;
import java.io.OutputStream;

/** Writes one attachment to the provided output stream. */
@FunctionalInterface
public interface StreamWriter { void writeTo(OutputStream output) throws IOException; }
