/*
 * Wraps one File with helpers that read it as text in UTF-8, UTF-16 or the platform default
 * charset, write text to it, copy bytes into it, and compare it with another file line by line or
 * by MD5 digest. Every method works on the shared file field. The methods declared with throws
 * IOException pass I/O errors to the caller. The others catch failures themselves and answer null
 * or false, or simply return.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

public class EasyFile {

    /**
     * Target of every operation. It may be null for exists, getName, delete and length, which then
     * answer false, null, no action and 0; the other methods need it set.
     */
    public File file;

    /**
     * Pairs each supported encoding with the charset name handed to InputStreamReader and
     * OutputStreamWriter.
     */
    public static enum FileType {
        UTF8("UTF-8"),
        UTF16("UTF-16");

        final String s;

        FileType(String charsetName) {
            this.s = charsetName;
        }

    };

    public EasyFile(File f){
        file = f;
    }

    public boolean exists(){
        if (file == null) {
            return false;
        } else {
            return file.exists();
        }
    }

    public String getName(){
        if (file == null) {
            return null;
        } else {
            return file.getName();
        }
    }

    public void delete(){
        if (file == null) {
            return;
        } else {
            file.delete();
        }
    }

    /**
     * Also gives 0 when the file does not exist, because File.length reports 0 then, so a missing
     * file and an empty one look the same here.
     */
    public long length(){
        if (file == null) {
            return 0;
        } else {
            return file.length();
        }
    }

    /**
     * Keeps line breaks: each line, including the last, is followed by "\n", so "a\r\nb" reads as
     * "a\nb\n".
     */
    public String rdTextByLine() throws IOException {
        return rdText(true, FileType.UTF8);
    }

    /**
     * Drops every line terminator, so "a\nb" reads as "ab".
     */
    public String rdTextAll() throws IOException {
        return rdText(false, FileType.UTF8);
    }

    public String rdTextUtf16() throws IOException {
        return rdText(false, FileType.UTF16);
    }

    /**
     * Decodes the file in the given charset and rebuilds it line by line, returning null only when
     * the file does not exist. readLine strips "\n", "\r" or "\r\n", and byline decides whether
     * "\n" is put back after each line.
     */
    public String rdText(boolean byline, FileType type) throws IOException {
        if (file.exists()){
            StringBuilder b = new StringBuilder();
            FileInputStream fis = new FileInputStream(file) ;
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, type.s));
            String line;

            while((line = br.readLine()) != null) {
                b.append(line);
                if (byline)
                    b.append("\n");
            }

            br.close();

            return b.toString();

        } else {
            return null;
        }
    }

    /**
     * Reads through FileReader in the platform default charset and joins lines with no separator,
     * like rdTextAll. Returns null if the file cannot be opened or a read fails partway, since
     * text is only set after the loop finishes.
     */
    public String rdText() {
        String text = null;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        try {
            StringBuilder b = new StringBuilder();
            String line;

            while((line = br.readLine()) != null) {
                b.append(line);
            }

            text = b.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return text;
    }

    /**
     * Overwrites the file with txt in the platform default charset. If opening or writing fails,
     * the error is printed and the method returns without throwing. The close in finally is what
     * flushes the buffered text into the file.
     */
    public void wrText(String txt) {
        BufferedWriter wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(file));
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        try {
            wr.write(txt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wr!=null)
                try {
                    wr.close();
                } catch (Exception e) {}
        }
    }

    public void wrTextAll(String str) throws IOException {
        _wrTextAll(str, FileType.UTF8);
    }

    public void wrTextAll(String str, FileType type) throws IOException {
        _wrTextAll(str, type);
    }

    /**
     * Truncates and rewrites the file in the chosen charset; the text is buffered and only reaches
     * the file when close runs.
     */
    public void _wrTextAll(String str, FileType type) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), type.s));
        bw.write(str);
        bw.close();
    }

    /**
     * Streams everything from is into the file in 8 KB chunks, replacing any previous content. is
     * is closed here, so the caller gives up the stream.
     */
    public void copy(InputStream is) throws IOException {

        FileOutputStream os = new FileOutputStream(file);
        int sz = 1024*8;
        byte[] buf_byte = new byte[sz];
        int byte_read = 0;

        while((byte_read = is.read(buf_byte, 0, sz)) > 0){
            os.write(buf_byte, 0, byte_read);
        }

        os.flush();
        is.close();
        os.close();
    }

    /**
     * True only when both files exist and yield the same sequence of lines from readLine.
     * Differing terminators ("\r\n" against "\n") or a missing final newline therefore still count
     * as equal. Any open or read failure gives false.
     */
    public boolean compText(File ref_file) {
        boolean result = false;

        if ((ref_file != null) && ref_file.exists()) {
            BufferedReader br1 = null;
            BufferedReader br2 = null;
            try {
                br1 = new BufferedReader(new FileReader(file));
                br2 = new BufferedReader(new FileReader(ref_file));
                String line1;
                String line2;
                // Reads one line from each file per pass and stops at the first mismatch or when
                // both reach end of file on the same pass.
                while (true) {
                    line1 = br1.readLine();
                    line2 = br2.readLine();
                    //if values are equal and we reached the EOF in both of the files return TRUE.
                    if((line1 == null) && (line2 == null)){
                        result = true;
                        break;
                    }
                    //if values aren't equal return FALSE.
                    else  if((line1 !=null) && (line2 == null))
                        break;
                    else  if (line1 ==null || !line1.equals(line2))
                        break;
                }

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br1 != null)
                        br1.close();
                    if (br2 != null)
                        br2.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return result;

    }

    /**
     * Acts only on files starting with FF FE. The UTF-16 decoder consumes that mark and reads
     * little-endian. The text is then rewritten through wrText in the default charset, each line
     * ended by "\n".
     */
    public void convToUtf8() {
        if (file.exists()){

            FileInputStream fis = null;
            try {
                // Only the first two bytes are read here to test for the mark; rdText then opens
                // its own stream and decodes from the start.
                byte[] buf = new byte[8192];
                fis = new FileInputStream(file);

                int byte_read = fis.read(buf, 0, 2);
                // A file shorter than two bytes is left as it is.
                if (byte_read == 2) {
                    // UTF-16 little-endian byte order mark
                    if ((buf[0] == (byte)0xff) && (buf[1] == (byte)0xfe)) {
                        String str = rdText(true, FileType.UTF16);
                        Log.d("EasyFile", "UTF16 FILE:" + str);
                        file.delete();
                        wrText(str);
                    } else {
                        Log.d("EasyFile", "Not UTF16 FILE!");
                    }
                }



            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Replaces this file with a byte copy of srcf, flushing after each 8 KB chunk. The target is
     * deleted before srcf is opened, so a missing srcf throws FileNotFoundException after the
     * target is already gone.
     */
    public void copy(File srcf) throws IOException {
        if (file.exists())
            file.delete();

        FileInputStream fin = new FileInputStream(srcf);
        FileOutputStream fou = new FileOutputStream(file);

        int sz = 1024*8;
        byte[] buf_byte = new byte[sz];
        int byte_read = 0;

        while((byte_read = fin.read(buf_byte, 0, sz)) > 0){
            fou.write(buf_byte, 0, byte_read);
            fou.flush();
        }

        fin.close();
        fou.close();
    }

    /**
     * Digests both files with calcMD5 and compares them byte by byte. Gives false when ref_file
     * does not exist or either digest is null, for example because a file could not be read.
     */
    public boolean compMD5(File ref_file) {
        boolean result = false;

        if (ref_file.exists()) {
            EasyFile ef1 = new EasyFile(file);
            EasyFile ef2 = new EasyFile(ref_file);

            byte[] md5_1 = ef1.calcMD5();
            byte[] md5_2 = ef2.calcMD5();

            if ((md5_1 != null) && (md5_2 != null)) {

                result = true;
                // MD5 digests are always 16 bytes, so walking md5_1's length also covers md5_2.
                for (int i=0;i<md5_1.length;i++) {
                    if (md5_1[i] != md5_2[i]) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Feeds the file through MD5 in 4 KB blocks and returns the 16-byte digest. Returns null if
     * anything throws, such as a missing file.
     */
    public byte[] calcMD5() {
        byte[] result = null;

        try
        {
            FileInputStream fin = new FileInputStream(file);
            int sz = 0;
            MessageDigest md5er = MessageDigest.getInstance("MD5");
            byte[] byte_buf = new byte[4096];

            do {
                sz = fin.read(byte_buf);
                if (sz > 0)
                    md5er.update(byte_buf, 0, sz);
            } while(sz != -1);
            fin.close();

            result = md5er.digest();
            if (result == null)
                result = null;

        } catch (Exception e) {
        }

        return result;
    }
}
