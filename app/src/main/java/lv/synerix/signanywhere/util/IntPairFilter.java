/*
 * Callback that decides whether to accept a pair of int values.
 */
package lv.synerix.signanywhere.util;

public interface IntPairFilter {

	boolean accept(int arg1, int arg2);
	
}
