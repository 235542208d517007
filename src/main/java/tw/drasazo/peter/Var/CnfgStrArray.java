/*
 * String array configuration variable. var_conv parses data as a JSON array, turns each element
 * into its string form, and replaces v only after the whole array has been read. Malformed JSON
 * returns JsonFormatErr and leaves v as it was.
 */
package tw.drasazo.peter.Var;

import org.json.JSONArray;
import org.json.JSONException;

public class CnfgStrArray extends Cnfg {
    private static final String LOG_TAG = CnfgStrArray.class.getSimpleName();
    public String[] v;

    public CnfgStrArray(String path, String[] v) {
        super(path);
        this.v = v;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;
        JSONArray dataArray;
        String[] vArray;

        try {
            dataArray = new JSONArray(cnfg.data);
            // There is no length check, so the new array may differ in length from the old v, and
            // "[]" gives an empty array.
            vArray = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                vArray[i] = dataArray.getString(i);
            }
            v = vArray;
            return CnfgRC.Normal;
        } catch (JSONException e) {
            rc = CnfgRC.JsonFormatErr;
        }
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgStrArray)cnfg);
    }

    public CnfgRC var_update(CnfgStrArray cnfgStrArray) {
        return CnfgRC.Normal;
    }
}
