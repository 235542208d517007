/*
 * Configuration variable chosen from a lookup table. The parsed integer is an index into
 * index_table: index_value keeps that index and v takes the table entry. Input that is out of
 * range or cannot be parsed leaves both unchanged.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class CnfgIntIndex extends Cnfg {
    private static final String LOG_TAG = CnfgIntIndex.class.getSimpleName();
    public int v;
    public int[] index_table;
    public int index_value;
    private int index_max;
    int ub = -1;
    int lb = -1;

    /**
     * The default goes straight into v without a lookup, and index_value stays 0 until set_v
     * succeeds, even if the default differs from index_table[0].
     */
    public CnfgIntIndex(String path, int defaultValue, int[] index_table) {
        super(path);
        this.v = defaultValue;
        this.index_table = index_table;
        // Taken once here, so assigning a new index_table later keeps the old bound.
        this.index_max = index_table.length;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;

        rc = set_v(data);
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgIntIndex)cnfg);
    }

    public CnfgRC var_update(CnfgIntIndex cnfgIntIndex) {
        return CnfgRC.Normal;
    }

    /**
     * Text that does not parse as an integer returns IntConvErr, with nothing logged.
     */
    public CnfgRC set_v(String v) {
        CnfgRC rc;

        try {
            rc = set_v(Integer.valueOf(v));
        } catch (Exception e) {
            rc = CnfgRC.IntConvErr;
        }
        return rc;
    }

    /**
     * The index must be from 0 to below the table length. e.g. with table {10,20,30}, 2 gives v = 30
     * and 3 or -1 gives IntArrayBoundErr.
     */
    public CnfgRC set_v(int v) {
        CnfgRC rc;

        if (v >= 0 && v < index_max) {
            index_value = v;
            this.v = this.index_table[index_value];
            rc = CnfgRC.Normal;
        } else {
            Log.e(LOG_TAG, "set_v err:" + path + ", value:" + v);
            rc = CnfgRC.IntArrayBoundErr;
        }
        return rc;
    }
}
