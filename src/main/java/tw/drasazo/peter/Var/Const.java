/*
 * Turns bytes into uppercase two-digit hex text and logs byte arrays for debugging. HexArray is
 * the lookup table that getHexStr and both dbgBytes overloads index with a value masked to 0..255,
 * so no number formatting happens at call time.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class Const {
    /**
     * 256 entries, where entry i is i written as two uppercase hex digits, so a masked byte
     * indexes its own text directly.
     */
    public static final String[] HexArray = new String[] {
            new String("00"),new String("01"),new String("02"),new String("03"),
            new String("04"),new String("05"),new String("06"),new String("07"),
            new String("08"),new String("09"),new String("0A"),new String("0B"),
            new String("0C"),new String("0D"),new String("0E"),new String("0F"),
            new String("10"),new String("11"),new String("12"),new String("13"),
            new String("14"),new String("15"),new String("16"),new String("17"),
            new String("18"),new String("19"),new String("1A"),new String("1B"),
            new String("1C"),new String("1D"),new String("1E"),new String("1F"),
            new String("20"),new String("21"),new String("22"),new String("23"),
            new String("24"),new String("25"),new String("26"),new String("27"),
            new String("28"),new String("29"),new String("2A"),new String("2B"),
            new String("2C"),new String("2D"),new String("2E"),new String("2F"),
            new String("30"),new String("31"),new String("32"),new String("33"),
            new String("34"),new String("35"),new String("36"),new String("37"),
            new String("38"),new String("39"),new String("3A"),new String("3B"),
            new String("3C"),new String("3D"),new String("3E"),new String("3F"),
            new String("40"),new String("41"),new String("42"),new String("43"),
            new String("44"),new String("45"),new String("46"),new String("47"),
            new String("48"),new String("49"),new String("4A"),new String("4B"),
            new String("4C"),new String("4D"),new String("4E"),new String("4F"),
            new String("50"),new String("51"),new String("52"),new String("53"),
            new String("54"),new String("55"),new String("56"),new String("57"),
            new String("58"),new String("59"),new String("5A"),new String("5B"),
            new String("5C"),new String("5D"),new String("5E"),new String("5F"),
            new String("60"),new String("61"),new String("62"),new String("63"),
            new String("64"),new String("65"),new String("66"),new String("67"),
            new String("68"),new String("69"),new String("6A"),new String("6B"),
            new String("6C"),new String("6D"),new String("6E"),new String("6F"),
            new String("70"),new String("71"),new String("72"),new String("73"),
            new String("74"),new String("75"),new String("76"),new String("77"),
            new String("78"),new String("79"),new String("7A"),new String("7B"),
            new String("7C"),new String("7D"),new String("7E"),new String("7F"),
            new String("80"),new String("81"),new String("82"),new String("83"),
            new String("84"),new String("85"),new String("86"),new String("87"),
            new String("88"),new String("89"),new String("8A"),new String("8B"),
            new String("8C"),new String("8D"),new String("8E"),new String("8F"),
            new String("90"),new String("91"),new String("92"),new String("93"),
            new String("94"),new String("95"),new String("96"),new String("97"),
            new String("98"),new String("99"),new String("9A"),new String("9B"),
            new String("9C"),new String("9D"),new String("9E"),new String("9F"),
            new String("A0"),new String("A1"),new String("A2"),new String("A3"),
            new String("A4"),new String("A5"),new String("A6"),new String("A7"),
            new String("A8"),new String("A9"),new String("AA"),new String("AB"),
            new String("AC"),new String("AD"),new String("AE"),new String("AF"),
            new String("B0"),new String("B1"),new String("B2"),new String("B3"),
            new String("B4"),new String("B5"),new String("B6"),new String("B7"),
            new String("B8"),new String("B9"),new String("BA"),new String("BB"),
            new String("BC"),new String("BD"),new String("BE"),new String("BF"),
            new String("C0"),new String("C1"),new String("C2"),new String("C3"),
            new String("C4"),new String("C5"),new String("C6"),new String("C7"),
            new String("C8"),new String("C9"),new String("CA"),new String("CB"),
            new String("CC"),new String("CD"),new String("CE"),new String("CF"),
            new String("D0"),new String("D1"),new String("D2"),new String("D3"),
            new String("D4"),new String("D5"),new String("D6"),new String("D7"),
            new String("D8"),new String("D9"),new String("DA"),new String("DB"),
            new String("DC"),new String("DD"),new String("DE"),new String("DF"),
            new String("E0"),new String("E1"),new String("E2"),new String("E3"),
            new String("E4"),new String("E5"),new String("E6"),new String("E7"),
            new String("E8"),new String("E9"),new String("EA"),new String("EB"),
            new String("EC"),new String("ED"),new String("EE"),new String("EF"),
            new String("F0"),new String("F1"),new String("F2"),new String("F3"),
            new String("F4"),new String("F5"),new String("F6"),new String("F7"),
            new String("F8"),new String("F9"),new String("FA"),new String("FB"),
            new String("FC"),new String("FD"),new String("FE"),new String("FF"),
    };

    /**
     * Masking keeps any int inside the table: -1 gives "FF", 256 gives "00" and 0x1AB gives "AB".
     */
    public static String getHexStr(int index){
        return HexArray[index&0xFF];
    }

    /**
     * Logs lable, a colon, then each byte as hex separated by spaces, with a line break after
     * every eighth byte, at debug level. The tag is the simple class name of obj, so a null obj
     * throws on getClass().
     */
    public static void dbgBytes(Object obj,String lable,byte[] text){
        StringBuilder b = new StringBuilder(lable);
        b.append(":");
        // A missing array is logged as the word null after the label.
        if (text == null){
            b.append("null");
        }
        else {
            int i=0;
            for (byte d : text) {
                // i counts the bytes already written, so the first byte gets no leading space;
                // after a line break the next byte still gets one, e.g. the bytes 0 to 8 give "00
                // 01 02 03 04 05 06 07" then a new line holding " 08".
                boolean has_stop = i>0;
                i++;
                if (has_stop) b.append(" ");
                // Masking turns negative bytes into their unsigned index, e.g. -1 becomes 255.
                b.append(HexArray[d & 0xFF]);
                if (i % 8 == 0) b.append("\n");
            }
        }
        Log.d(obj.getClass().getSimpleName(),b.toString());
    }

    /**
     * Same format as the other overload, but stops after length bytes; a length beyond the array
     * size prints the whole array.
     */
    public static void dbgBytes(Object obj,String lable,byte[] text,int length){
        StringBuilder b = new StringBuilder(lable);
        b.append(":");

        // A length of 0 is logged as null, the same as a missing array.
        if ((text == null) || (length == 0)){
            b.append("null");
        }
        else {
            int i = 0;
            for (byte d : text) {
                boolean has_stop = i > 0;
                i++;
                if (has_stop) b.append(" ");
                b.append(HexArray[d & 0xFF]);
                if (i % 8 == 0) b.append("\n");
                // Checked only after a byte is written, so a negative length still prints the
                // first byte.
                if (i >= length) break;
            }
        }
        Log.d(obj.getClass().getSimpleName(),b.toString());
    }

}
