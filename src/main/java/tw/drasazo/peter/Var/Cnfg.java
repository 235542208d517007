/*
 * Base for configuration variables addressed by a slash-separated path. Subclasses parse the raw
 * data string in var_conv and then run var_update. exec_update calls the two in that order and
 * sets var_init only when both return Normal.
 */
package tw.drasazo.peter.Var;

import tw.drasazo.peter.Entry.EntryData;

public class Cnfg extends EntryData {
    private static final String LOG_TAG = Cnfg.class.getSimpleName();
    public static final String DIR_SEP = "/";

    public enum CnfgRC {
        Normal, JsonFormatErr, IntArrayIndexErr, IntArrayBoundErr, IntValueOutOfRange, IntConvErr, ConvErr, VerNotMatch,
    };

    public String data;
    String[] level;
    String path;
    boolean var_init = false;

    public Cnfg(String path) {
        this.path = path;
        // For example, "a/b/c" gives {"a","b","c"}.
        this.level = path.split(DIR_SEP);
    }

    public CnfgRC var_conv(Cnfg cnfg) {
        return CnfgRC.Normal;
    }

    public CnfgRC var_update(Cnfg cnfg) {
        return CnfgRC.Normal;
    }

    public CnfgRC exec_update() {
        CnfgRC rc;
        rc = var_conv(this);
        if (rc == CnfgRC.Normal) {
            rc = var_update(this);
            if (rc == CnfgRC.Normal) {
                var_init = true;
            }
        }
        return rc;
    }
}
