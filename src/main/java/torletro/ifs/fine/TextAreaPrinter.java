/*
 * Sends each print to a Swing text area and to a PrintStream, skipping whichever is null. Each
 * call rewrites the whole area text and clips it to its last maxLen characters.
 */
package torletro.ifs.fine;

import java.io.PrintStream;

import javax.swing.JTextArea;

public class TextAreaPrinter {
	JTextArea doc;
	PrintStream back;
	int maxLen = 10000;
public TextAreaPrinter(JTextArea doc, PrintStream back){
	this.doc = doc;
	this.back = back;
}
public void print(Object o){
	String str = String.valueOf(o);
	if(doc != null)
		doc.setText(clip(doc.getText()+str));
	if(back != null)
		back.print(str);
}
public void println(Object o) {
	String str = String.valueOf(o);
	if(doc != null)
		doc.setText(clip(doc.getText()+str+"\n"));
	if(back != null)
		back.println(str);
}
public void println() {
	if(doc != null)
		doc.setText(clip(doc.getText()+"\n"));
	if(back != null)
		back.println();
}
/** Keeps only the last maxLen characters. */
private String clip(String string) {
	// A text exactly maxLen long falls through, and substring(0) still returns it whole.
	if(string.length() < maxLen)return string;
	// With maxLen 10000, a 12000-character text loses its first 2000 characters.
	return string.substring(string.length()-maxLen);
}
}
