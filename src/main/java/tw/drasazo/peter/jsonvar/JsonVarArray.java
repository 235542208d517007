/*
 * A child variable whose node addNode creates as a JSONArray.
 */
package tw.drasazo.peter.jsonvar;

public class JsonVarArray extends JsonVar {
    public JsonVarArray(String t, String d, String name) {
        super(t, d, name);
    }
}
