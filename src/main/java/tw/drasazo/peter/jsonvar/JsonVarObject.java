package tw.drasazo.peter.jsonvar;

/**
 * Adds nothing to JsonVar; the constructor only passes its arguments through.
 */
public class JsonVarObject extends JsonVar
{
	public JsonVarObject(String val_group_name, String val_name, String val_desc) {
		super(val_group_name, val_name, val_desc);
	}
}
