/*
 * Boolean configuration variable. var_conv ignores its argument and parses this object's own data
 * string into v. It accepts the exact words true or false, or any integer, where 0 means false and
 * any other value means true.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class CnfgBool extends Cnfg {
    private static final String LOG_TAG = CnfgBool.class.getSimpleName();
    public boolean v;

    public CnfgBool(String path, boolean value) {
        super(path);
        this.v = value;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;

        rc = set_v(data);
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgBool)cnfg);
    }

    public CnfgRC var_update(CnfgBool cnfgBool) {
        return CnfgRC.Normal;
    }

    public CnfgRC set_v(String v) {
        CnfgRC rc;

        // Matching is case-sensitive, so "True" takes the integer path, fails to parse, and
        // returns IntConvErr with v unchanged.
        if ((v.compareTo("true") == 0) || (v.compareTo("false") == 0)) {
            this.v = (v.compareTo("true") == 0) ? true : false;
            rc = CnfgRC.Normal;
        } else {
            try {
                set_v(Integer.parseInt(v));
                rc = CnfgRC.Normal;
            } catch (Exception e) {
                Log.e(LOG_TAG, "CnfgBool err:" + path + ", data:" + data);
                rc = CnfgRC.IntConvErr;
            }
        }
        return rc;
    }

    public void set_v(int v) {
        this.v = (v == 0) ? false : true;
    }
}
