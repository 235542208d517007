/*
 * Holds static directory and file handles for the app's storage layout. init must run first: it
 * scans the parent of the external storage directory for folders named external_sd and internal_sd
 * and creates r1 and exception under internal_sd. It also points the config file handles into r1,
 * sets EntryData.AppPath, and creates sys and systmp. Until init runs, every field is null and the
 * helper methods that use them throw.
 */
package tw.drasazo.peter.Entry;

import android.os.Environment;

import java.io.File;

public class FileAccess {
    public static File dirExtSd;
    public static File dirIntSd;
    public static File dirR1;
    public static File dirException;
    public static File dirSdtest;
    public static File dirSys;
    public static File dirSysTmp;
    public static File fileSysCnfg;
    public static File fileSysIpTable;
    public static File fileSysIpTableTmp;
    public static File fileCurCnfgVer;
    public static File fileTestModelType;
    public static File fileAccessCard;

    public static File fileSdTestSrc;

    public static File getR1File(String name){
        return FileAccess.getFile(FileAccess.dirR1, name);
    }
    public static File getR1TmpFile(String name){
        // Once systmp holds 200 or more entries, every plain file in it is deleted before a new
        // name is made; subdirectories are kept and still count toward the limit.
        if(FileAccess.dirSysTmp.listFiles().length>=200){
            File [] lst = FileAccess.dirSysTmp.listFiles();
            for(File file:lst){
                if(file.isDirectory()==false){
                    file.delete();
                }
            }
        }

        // convert to unique name
        name += String.valueOf(System.currentTimeMillis())+".tmp";
        File f = FileAccess.getFile(FileAccess.dirSysTmp, name);
        // Two calls with the same name in the same millisecond get the same file, and any existing
        // copy is removed.
        if(f.exists()){
            f.delete();
        }
        return f;
    }
    public static File getFile(File dir, String name){
        // Only builds a path; nothing is created on disk.
        String file_path = dir.getAbsolutePath()+"/";
        return new File(file_path, name);
    }
    public static File getDir(File dir, String name){
        // mkdir creates just this one level, and its result is not checked.
        File f = new File(dir.getAbsolutePath()+"/"+name);
        if(f.exists()==false){
            f.mkdir();
        }
        return f;
    }
    public static void init() {
        File file = new File(Environment.getExternalStorageDirectory().getParent());
        File [] list = file.listFiles();
        // If the parent cannot be listed, listFiles returns null and this loop throws.
        for(File f:list){
            if(f.isDirectory() && f.getName().compareTo("external_sd")==0)
                FileAccess.dirExtSd = f;
            if(f.isDirectory() && f.getName().compareTo("internal_sd")==0) {
                FileAccess.dirIntSd = f;

                // r1, exception and the config file handles are set only when an internal_sd
                // folder is found.
                FileAccess.dirR1 = new File(FileAccess.dirIntSd.getAbsolutePath()+"/r1");
                if(FileAccess.dirR1.exists()==false){
                    FileAccess.dirR1.mkdir();
                }
                FileAccess.dirException = new File(FileAccess.dirIntSd.getAbsolutePath()+"/exception");
                if(FileAccess.dirException.exists()==false){
                    FileAccess.dirException.mkdir();
                }

                FileAccess.fileCurCnfgVer = getR1File("sys_cnfg_ver1.txt");
                FileAccess.fileTestModelType = getR1File("test_model_type1.txt");
                FileAccess.fileSysCnfg = getR1File("sys_cnfg.json");
                FileAccess.fileSysIpTable = getR1File("sys_iptable.json");
                FileAccess.fileSysIpTableTmp = getR1File("sys_iptable_tmp.json");
                FileAccess.fileAccessCard = getR1File("hh_access_card.json");
            }
        }

        // Without an internal_sd folder, dirIntSd is still null here and this line throws
        // NullPointerException.
        EntryData.AppPath = FileAccess.dirIntSd.getAbsolutePath();
        FileAccess.dirSys = new File(EntryData.AppPath+"/sys");
        if(FileAccess.dirSys.exists()==false){
            FileAccess.dirSys.mkdir();
        }

        FileAccess.dirSysTmp = new File(EntryData.AppPath+"/systmp");
        if(FileAccess.dirSysTmp.exists()==false){
            FileAccess.dirSysTmp.mkdir();
        }
    }

    public static boolean isExternalStorageAvailable(){
        // False when no external_sd folder was found during init or it cannot be read.
        return FileAccess.dirExtSd!=null&&FileAccess.dirExtSd.canRead();
    }
}
