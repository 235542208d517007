/*
 * Integer array configuration variable. var_conv parses data as a JSON array and writes each
 * element into v in place, checking lb..ub when bounds were given. Built with a non-null array, it
 * needs a JSON array of exactly that length. Built with null, it reallocates v to the JSON length
 * on every call. Elements are written as they pass, so an error midway leaves the earlier ones
 * already updated.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class CnfgIntArray extends Cnfg {
    private static final String LOG_TAG = CnfgIntArray.class.getSimpleName();
    public int[] v;
    int ub = -1;
    int lb = -1;
    /**
     * -1 means no fixed length. It is set only when the constructor gets a non-null array.
     */
    private int array_size = -1;
    boolean chk_range = false;

    public CnfgIntArray(String path, int[] v) {
        super(path);
        this.v = v;
        this.chk_range = false;
        if (v != null) {
            this.array_size = v.length;
        }
    }

    public CnfgIntArray(String path, int[] v, int lb, int ub) {
        super(path);
        this.lb = lb;
        this.ub = ub;
        this.v = v;
        this.chk_range = true;
        if (v != null) {
            this.array_size = v.length;
        }
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;
        JSONArray dataArray;

        try {
            dataArray = new JSONArray(cnfg.data);
            if (array_size != -1) {
                // For example, with v of length 4, the input "[1,2,3]" gives IntArrayBoundErr and
                // nothing is written.
                if (array_size != dataArray.length()) {
                    Log.e(LOG_TAG, "CnfgIntArray errA:" + path + ", data:" + data);
                    return CnfgRC.IntArrayBoundErr;
                }
            } else {
                // A fresh zero-filled array replaces v before any element is parsed, so a later
                // element error leaves zeros in the unfilled slots.
                v = new int[dataArray.length()];
            }
            for (int i = 0; i < dataArray.length(); i++) {
                rc = set_v(dataArray.getString(i), i);
                if (rc == CnfgRC.Normal) {
                    continue;
                } else {
                    return rc;
                }
            }
            return CnfgRC.Normal;
        } catch (JSONException e) {
            rc = CnfgRC.JsonFormatErr;
        }
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgIntArray)cnfg);
    }

    public CnfgRC var_update(CnfgIntArray cnfgIntArray) {
        return CnfgRC.Normal;
    }

    public CnfgRC set_v(String v, int index) {
        CnfgRC rc;

        try {
            rc = set_v(Integer.parseInt(v), index);
        } catch (Exception e) {
            rc = CnfgRC.IntConvErr;
        }
        return rc;
    }

    public CnfgRC set_v(int v, int index) {
        CnfgRC rc;

        // Both ends of the range are inclusive. For example, with lb 1 and ub 5, the value 6 gives
        // IntValueOutOfRange and leaves that slot as it was.
        if (index >= this.v.length) {
            rc = CnfgRC.IntArrayIndexErr;
        } else if (chk_range == false) {
            this.v[index] = v;
            rc = CnfgRC.Normal;
        } else if ((this.lb <= v) && (v <= this.ub)) {
            this.v[index] = v;
            rc = CnfgRC.Normal;
        } else {
            rc = CnfgRC.IntValueOutOfRange;
        }
        return rc;
    }
}
