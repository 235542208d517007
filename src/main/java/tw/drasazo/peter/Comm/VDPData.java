/*
 * Declares an empty public class VDPData in the Comm package.
 */
package tw.drasazo.peter.Comm;

public class VDPData {
}
