/*
 * JSON variable of object kind; passes its three strings unchanged to JsonVar.
 */
package tw.drasazo.peter.jsonvar;

public class JsonVarObject extends JsonVar
{
	public JsonVarObject(String t, String d, String name) {
		super(t, d, name);
	}
}
