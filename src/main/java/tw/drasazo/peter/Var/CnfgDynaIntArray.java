/*
 * Integer array configuration variable that can be refilled from JSON. var_conv parses data into a
 * fresh array, checks each element, and swaps the new array into v only if every element passes,
 * so any failure leaves v as it was. Indexes are checked against the current v, so the JSON array
 * may be as long as v or shorter, which shrinks v, but not longer.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class CnfgDynaIntArray extends Cnfg {
    private static final String LOG_TAG = CnfgDynaIntArray.class.getSimpleName();
    public int[] v;
    int ub = -1;
    int lb = -1;
    boolean chk_range = false;

    public CnfgDynaIntArray(String path, int[] v) {
        super(path);
        this.v = v;
        this.chk_range = false;
    }

    public CnfgDynaIntArray(String path, int[] v, int lb, int ub) {
        super(path);
        this.lb = lb;
        this.ub = ub;
        this.v = v;
        this.chk_range = true;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;
        JSONArray dataArray;
        int[] vArray;

        try {
            // Reads the argument's data, not this.data. exec_update passes this, so both are the
            // same there.
            dataArray = new JSONArray(cnfg.data);
            vArray = new int[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                String s = dataArray.getString(i);
                try {
                    // For example, with v of length 3, a four-element JSON array fails at index 3
                    // with IntArrayIndexErr.
                    rc = set_v(vArray, Integer.valueOf(s), i);
                    if (rc == CnfgRC.Normal) {
                        continue;
                    } else {
                        return rc;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "var_conv err:" + path + ", data:" + s);
                    // An element that is not an integer literal, such as "x", stops the loop here.
                    return CnfgRC.IntConvErr;
                }
            }
            v = vArray;
            return CnfgRC.Normal;
        } catch (JSONException e) {
            e.printStackTrace();
            rc = CnfgRC.JsonFormatErr;
        }
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgDynaIntArray)cnfg);
    }

    public CnfgRC var_update(CnfgDynaIntArray cnfgIntArray) {
        return CnfgRC.Normal;
    }

    /**
     * The bound comes from this.v, not vArray. Range checks apply only when the lb/ub constructor
     * was used, and both ends are inclusive.
     */
    private CnfgRC set_v(int[] vArray, int v, int index) {
        CnfgRC rc;

        if (index >= this.v.length) {
            rc = CnfgRC.IntArrayIndexErr;
        } else if (chk_range == false) {
            vArray[index] = v;
            rc = CnfgRC.Normal;
        } else if ((this.lb <= v) && (v <= this.ub)) {
            vArray[index] = v;
            rc = CnfgRC.Normal;
        } else {
            rc = CnfgRC.IntValueOutOfRange;
        }
        return rc;
    }

    /**
     * Unlike var_conv, this writes straight into the current v, one index at a time.
     */
    public CnfgRC set_v(String v, int index) {
        CnfgRC rc;

        try {
            rc = set_v(Integer.valueOf(v), index);
        } catch (Exception e) {
            Log.e(LOG_TAG, "set_v err:" + path + ", data:" + v);
            rc = CnfgRC.IntConvErr;
        }
        return rc;
    }

    public CnfgRC set_v(int v, int index) {
        return set_v(this.v, v, index);
    }
}
