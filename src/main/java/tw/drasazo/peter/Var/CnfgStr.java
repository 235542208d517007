/*
 * String configuration variable. var_conv copies the raw data string, unchanged and without any
 * check, into the v of the object it is given, which exec_update passes as this.
 */
package tw.drasazo.peter.Var;

public class CnfgStr extends Cnfg {
    private static final String LOG_TAG = CnfgStr.class.getSimpleName();
    public String v;

    public CnfgStr(String path, String value) {
        super(path);
        this.v = value;
    }

    @Override
    public CnfgRC var_conv(Cnfg cnfg) {
        CnfgRC rc;

        ((CnfgStr)cnfg).v = cnfg.data;
        rc = CnfgRC.Normal;
        return rc;
    }

    @Override
    public CnfgRC var_update(Cnfg cnfg) {
        return var_update((CnfgStr)cnfg);
    }

    public CnfgRC var_update(CnfgStr cnfgStr) {
        return CnfgRC.Normal;
    }
}
