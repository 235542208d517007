/*
 * JSON variable of string kind that forwards its strings, and optionally an item array, to
 * JsonVar.
 */
package tw.drasazo.peter.jsonvar;

public class JsonVarString extends JsonVar
{
	public JsonVarString(String t, String d, String name) {
		super(t, d, name);
	}
	public JsonVarString(String t, String d, String name, String[] items) {
		super(t, d, name, items);
	}
}
