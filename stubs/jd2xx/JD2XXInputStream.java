/* Stand-in for the jd2xx binding's input stream: SerialCom only declares a field of this type. */
package jd2xx;

public class JD2XXInputStream {
}
