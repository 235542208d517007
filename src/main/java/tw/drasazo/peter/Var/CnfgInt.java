/*
 * Integer configuration variable. var_conv parses data as a decimal integer into v. When the
 * object is built with bounds, only values from lb to ub inclusive are kept. Any failure leaves v
 * unchanged and returns IntConvErr or IntValueOutOfRange.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class CnfgInt extends Cnfg {
    private static final String LOG_TAG = CnfgInt.class.getSimpleName();
    public int v;
    /**
     * The -1 defaults are read only when chk_range is true.
     */
    int ub = -1;
    int lb = -1;
    boolean chk_range = false;

    public CnfgInt(String path, int v) {
        super(path);
        this.v = v;
        this.chk_range = false;
    }

    public CnfgInt(String path, int v, int lb, int ub) {
        super(path);
        this.lb = lb;
        this.ub = ub;
        this.v = v;
        this.chk_range = true;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;

        rc = set_v(data);
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgInt)cnfg);
    }

    public CnfgRC var_update(CnfgInt cnfgInt) {
        return CnfgRC.Normal;
    }

    public CnfgRC set_v(String v) {
        CnfgRC rc;

        try {
            rc = set_v(Integer.valueOf(v));
        } catch (Exception e) {
            Log.e(LOG_TAG, "CnfgInt err:" + path + ", data:" + v);
            rc = CnfgRC.IntConvErr;
        }
        return rc;
    }

    public CnfgRC set_v(int v) {
        CnfgRC rc;

        if (chk_range == false) {
            this.v = v;
            rc = CnfgRC.Normal;
        } else if ((this.lb <= v) && (v <= this.ub)) {
            this.v = v;
            rc = CnfgRC.Normal;
        } else {
            Log.e(LOG_TAG, "CnfgInt err:" + path + ", value:" + v);
            rc = CnfgRC.IntValueOutOfRange;
        }
        return rc;
    }
}
