package tw.drasazo.peter.jsonvar;

public class JsonVarString extends JsonVar
{
	public JsonVarString(String val_group_name, String val_name, String val_desc) {
		super(val_group_name, val_name, val_desc);
	}
	/**
	 * Passes the extra string array unchanged to the matching JsonVar constructor.
	 */
	public JsonVarString(String val_group_name, String val_name, String val_desc, String[] a_val) {
		super(val_group_name, val_name, val_desc, a_val);
	}
}
