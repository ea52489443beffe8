// Stand-in for the host platform's settings decryption. The stand-in's settings hold secrets as plain text,
// so the text is used as it is.
package kd.bos.encrypt;

public class Encrypters {

	public static String decode(String text) {
		return text;
	}
}
