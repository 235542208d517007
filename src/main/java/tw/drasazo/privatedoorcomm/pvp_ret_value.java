/*
 * Integer result codes written as offsets from zero, giving 1, 2, 3, 16, 32, 48 and 49;
 * implementers inherit them as constants, and no two are equal.
 */
package tw.drasazo.privatedoorcomm;

public interface pvp_ret_value 
{
      public static final int LDR_MONI_OK=0x0000 + 1;     
      public static final int LDR_CALLIN=0x0000 + 2;     
      public static final int LDR_HOME_ANSWER=0x0000 + 3;      
      public static final int LDR_MONI_FAIL=0x0000 +16;     
      public static final int LDR_LEARN_OK=0x0000 + 32;        
      public static final int LDR_TAMP_ALARM=0x0000 + 49;     
      public static final int LDR_CARD_NUMBER=0x0000 + 48;  
}
