/*
 * Holds process-wide static UI state and helpers: ResBMP records that pair drawable resources,
 * most with a Key, plus static utilities for logging, downsampled image decoding and fullscreen
 * window setup. All ResBMP fields are created when the class is first initialized, and combine_bmp
 * gathers them into one list for callers. ZoomPicture decodes a file twice, first for its size and
 * then at a reduced sample size, and adjusts an optional ImageView's scale type. ExpendScreen
 * reads the disableNavigationBar flag, so that flag has to be set before the call. The inner task
 * type needs an instance of this class to be created, which is the only use the empty constructor
 * has here.
 */
package tw.drasazo.phv541_r1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.ArrayList;

import tw.drasazo.peter.ui.Key;
import tw.drasazo.peter.ui.ResBMP;
import tw.drasazo.pk_lib.R;

public class gloOP{
/**
 * Instance field set to the runtime class name; the static methods below pass the literal "gloOP"
 * as their log tag instead of reading it.
 */
private  final String tag = getClass().getName();
	/**
	 * Compile-time switch checked by DebugMSG; while it stays true every DebugMSG call is written
	 * to the debug log, and setting it false silences them all.
	 */
	private static final boolean DEBUG_SETTINGS = true; 
	/**
	 * Public mutable flag shared across the whole process through the class; it starts false and
	 * nothing in this class changes it.
	 */
	public static boolean app_start_now =false;
	/**
	 * Keyed images, one per Key; note the offset in the mapping: _01.._09 map to n1..n9, _10 maps
	 * to n0, _11.._20 map to nA..nJ, and _21/_22 map to nStar/nSharp.
	 */
	public static ResBMP cmn_num_01 = new ResBMP(R.drawable.cmn_num_01,Key.n1);
	public static ResBMP cmn_num_02 = new ResBMP(R.drawable.cmn_num_02,Key.n2);
	public static ResBMP cmn_num_03 = new ResBMP(R.drawable.cmn_num_03,Key.n3);
	public static ResBMP cmn_num_04 = new ResBMP(R.drawable.cmn_num_04,Key.n4);
	public static ResBMP cmn_num_05 = new ResBMP(R.drawable.cmn_num_05,Key.n5);
	public static ResBMP cmn_num_06 = new ResBMP(R.drawable.cmn_num_06,Key.n6);
	public static ResBMP cmn_num_07 = new ResBMP(R.drawable.cmn_num_07,Key.n7);
	public static ResBMP cmn_num_08 = new ResBMP(R.drawable.cmn_num_08,Key.n8);
	public static ResBMP cmn_num_09 = new ResBMP(R.drawable.cmn_num_09,Key.n9);
	public static ResBMP cmn_num_10 = new ResBMP(R.drawable.cmn_num_10,Key.n0);
	public static ResBMP cmn_num_11 = new ResBMP(R.drawable.cmn_num_11,Key.nA);
	public static ResBMP cmn_num_12 = new ResBMP(R.drawable.cmn_num_12,Key.nB);
	public static ResBMP cmn_num_13 = new ResBMP(R.drawable.cmn_num_13,Key.nC);
	public static ResBMP cmn_num_14 = new ResBMP(R.drawable.cmn_num_14,Key.nD);
	public static ResBMP cmn_num_15 = new ResBMP(R.drawable.cmn_num_15,Key.nE);
	public static ResBMP cmn_num_16 = new ResBMP(R.drawable.cmn_num_16,Key.nF);
	public static ResBMP cmn_num_17 = new ResBMP(R.drawable.cmn_num_17,Key.nG);
	public static ResBMP cmn_num_18 = new ResBMP(R.drawable.cmn_num_18,Key.nH);
	public static ResBMP cmn_num_19 = new ResBMP(R.drawable.cmn_num_19,Key.nI);
	public static ResBMP cmn_num_20 = new ResBMP(R.drawable.cmn_num_20,Key.nJ);
	public static ResBMP cmn_num_21 = new ResBMP(R.drawable.cmn_num_21,Key.nStar);
	public static ResBMP cmn_num_22 = new ResBMP(R.drawable.cmn_num_22,Key.nSharp);
	
	/**
	 * Keyed images come in pairs that share one Key, so _13 and _14 both carry n1, _15 and _16
	 * carry n2, and so on; the numbering skips _25 and _26, and _27/_28 carry n7.
	 */
	public static ResBMP cmn_zz_13 = new ResBMP(R.drawable.cmn_zz_13,Key.n1);
	public static ResBMP cmn_zz_14 = new ResBMP(R.drawable.cmn_zz_14,Key.n1);
	
	public static ResBMP cmn_zz_15 = new ResBMP(R.drawable.cmn_zz_15,Key.n2);
	public static ResBMP cmn_zz_16 = new ResBMP(R.drawable.cmn_zz_16,Key.n2);
	
	public static ResBMP cmn_zz_17 = new ResBMP(R.drawable.cmn_zz_17,Key.n3);
	public static ResBMP cmn_zz_18 = new ResBMP(R.drawable.cmn_zz_18,Key.n3);
	
	public static ResBMP cmn_zz_19 = new ResBMP(R.drawable.cmn_zz_19,Key.n4);
	public static ResBMP cmn_zz_20 = new ResBMP(R.drawable.cmn_zz_20,Key.n4);
	
	public static ResBMP cmn_zz_21 = new ResBMP(R.drawable.cmn_zz_21,Key.n5);
	public static ResBMP cmn_zz_22 = new ResBMP(R.drawable.cmn_zz_22,Key.n5);
	
	public static ResBMP cmn_zz_23 = new ResBMP(R.drawable.cmn_zz_23,Key.n6);
	public static ResBMP cmn_zz_24 = new ResBMP(R.drawable.cmn_zz_24,Key.n6);
	
	public static ResBMP cmn_zz_27 = new ResBMP(R.drawable.cmn_zz_27,Key.n7);
	public static ResBMP cmn_zz_28 = new ResBMP(R.drawable.cmn_zz_28,Key.n7);
	
	public static ResBMP cmn_zz_29 = new ResBMP(R.drawable.cmn_zz_29,Key.n8);
	public static ResBMP cmn_zz_30 = new ResBMP(R.drawable.cmn_zz_30,Key.n8);
	
	public static ResBMP cmn_zz_31 = new ResBMP(R.drawable.cmn_zz_31,Key.n9);
	public static ResBMP cmn_zz_32 = new ResBMP(R.drawable.cmn_zz_32,Key.n9);
	
	public static ResBMP cmn_zz_33 = new ResBMP(R.drawable.cmn_zz_33,Key.n0);
	public static ResBMP cmn_zz_34 = new ResBMP(R.drawable.cmn_zz_34,Key.n0);
	
	public static ResBMP cmn_zz_35 = new ResBMP(R.drawable.cmn_zz_35,Key.nA);
	public static ResBMP cmn_zz_36 = new ResBMP(R.drawable.cmn_zz_36,Key.nA);
	
	public static ResBMP cmn_zz_37 = new ResBMP(R.drawable.cmn_zz_37,Key.nB);
	public static ResBMP cmn_zz_38 = new ResBMP(R.drawable.cmn_zz_38,Key.nB);
	
	public static ResBMP cmn_zz_39 = new ResBMP(R.drawable.cmn_zz_39,Key.nC);
	public static ResBMP cmn_zz_40 = new ResBMP(R.drawable.cmn_zz_40,Key.nC);
	
	public static ResBMP cmn_zz_41 = new ResBMP(R.drawable.cmn_zz_41,Key.nD);
	public static ResBMP cmn_zz_42 = new ResBMP(R.drawable.cmn_zz_42,Key.nD);
	
	public static ResBMP cmn_zz_43 = new ResBMP(R.drawable.cmn_zz_43,Key.nE);
	public static ResBMP cmn_zz_44 = new ResBMP(R.drawable.cmn_zz_44,Key.nE);
	
	public static ResBMP cmn_zz_45 = new ResBMP(R.drawable.cmn_zz_45,Key.nF);
	public static ResBMP cmn_zz_46 = new ResBMP(R.drawable.cmn_zz_46,Key.nF);
	
	public static ResBMP cmn_zz_47 = new ResBMP(R.drawable.cmn_zz_47,Key.nG);
	public static ResBMP cmn_zz_48 = new ResBMP(R.drawable.cmn_zz_48,Key.nG);
	
	public static ResBMP cmn_zz_49 = new ResBMP(R.drawable.cmn_zz_49,Key.nH);
	public static ResBMP cmn_zz_50 = new ResBMP(R.drawable.cmn_zz_50,Key.nH);
	
	public static ResBMP cmn_zz_51 = new ResBMP(R.drawable.cmn_zz_51,Key.nI);
	public static ResBMP cmn_zz_52 = new ResBMP(R.drawable.cmn_zz_52,Key.nI);
	
	public static ResBMP cmn_zz_53 = new ResBMP(R.drawable.cmn_zz_53,Key.nJ);
	public static ResBMP cmn_zz_54 = new ResBMP(R.drawable.cmn_zz_54,Key.nJ);
	
	public static ResBMP cmn_zz_55 = new ResBMP(R.drawable.cmn_zz_55,Key.nStar);
	public static ResBMP cmn_zz_56 = new ResBMP(R.drawable.cmn_zz_56,Key.nStar);
	
	public static ResBMP cmn_zz_57 = new ResBMP(R.drawable.cmn_zz_57,Key.nSharp);
	public static ResBMP cmn_zz_58 = new ResBMP(R.drawable.cmn_zz_58,Key.nSharp);
	
	/**
	 * These three pairs carry nBP, nCall and nSwap, keys that have no matching cmn_num image.
	 */
	public static ResBMP cmn_zz_59 = new ResBMP(R.drawable.cmn_zz_59,Key.nBP);
	public static ResBMP cmn_zz_60 = new ResBMP(R.drawable.cmn_zz_60,Key.nBP);
	
	public static ResBMP cmn_zz_61 = new ResBMP(R.drawable.cmn_zz_61,Key.nCall);
	public static ResBMP cmn_zz_62 = new ResBMP(R.drawable.cmn_zz_62,Key.nCall);
	
	public static ResBMP cmn_zz_63 = new ResBMP(R.drawable.cmn_zz_63,Key.nSwap);
	public static ResBMP cmn_zz_64 = new ResBMP(R.drawable.cmn_zz_64,Key.nSwap);
	
	/**
	 * Built with the one-argument constructor, so unlike the sets above these images carry no Key.
	 */
	public static ResBMP top_00_01 = new ResBMP(R.drawable.top_00_01);
	public static ResBMP top_00_02 = new ResBMP(R.drawable.top_00_02);
	public static ResBMP top_00_03 = new ResBMP(R.drawable.top_00_03);
	public static ResBMP top_00_04 = new ResBMP(R.drawable.top_00_04);
	public static ResBMP top_00_05 = new ResBMP(R.drawable.top_00_05);
	public static ResBMP top_00_06 = new ResBMP(R.drawable.top_00_06);
	public static ResBMP top_00_07 = new ResBMP(R.drawable.top_00_07);
	public static ResBMP top_00_08 = new ResBMP(R.drawable.top_00_08);
	public static ResBMP top_00_09 = new ResBMP(R.drawable.top_00_09);
	public static ResBMP top_00_10 = new ResBMP(R.drawable.top_00_10);
	public static ResBMP top_00_11 = new ResBMP(R.drawable.top_00_11);
	public static ResBMP top_00_12 = new ResBMP(R.drawable.top_00_12);
	public static ResBMP top_00_13 = new ResBMP(R.drawable.top_00_13);
	public static ResBMP top_00_14 = new ResBMP(R.drawable.top_00_14);
	public static ResBMP top_00_15 = new ResBMP(R.drawable.top_00_15);
	public static ResBMP top_00_16 = new ResBMP(R.drawable.top_00_16);
	
	/**
	 * Also built without a Key; twenty-five entries, _01 through _25.
	 */
	public static ResBMP cmn_talk_btn_tt_01 = new ResBMP(R.drawable.cmn_talk_btn_tt_01);
	public static ResBMP cmn_talk_btn_tt_02 = new ResBMP(R.drawable.cmn_talk_btn_tt_02);
	public static ResBMP cmn_talk_btn_tt_03 = new ResBMP(R.drawable.cmn_talk_btn_tt_03);
	public static ResBMP cmn_talk_btn_tt_04 = new ResBMP(R.drawable.cmn_talk_btn_tt_04);
	public static ResBMP cmn_talk_btn_tt_05 = new ResBMP(R.drawable.cmn_talk_btn_tt_05);
	public static ResBMP cmn_talk_btn_tt_06 = new ResBMP(R.drawable.cmn_talk_btn_tt_06);
	public static ResBMP cmn_talk_btn_tt_07 = new ResBMP(R.drawable.cmn_talk_btn_tt_07);
	public static ResBMP cmn_talk_btn_tt_08 = new ResBMP(R.drawable.cmn_talk_btn_tt_08);
	public static ResBMP cmn_talk_btn_tt_09 = new ResBMP(R.drawable.cmn_talk_btn_tt_09);
	public static ResBMP cmn_talk_btn_tt_10 = new ResBMP(R.drawable.cmn_talk_btn_tt_10);
	public static ResBMP cmn_talk_btn_tt_11 = new ResBMP(R.drawable.cmn_talk_btn_tt_11);
	public static ResBMP cmn_talk_btn_tt_12 = new ResBMP(R.drawable.cmn_talk_btn_tt_12);
	public static ResBMP cmn_talk_btn_tt_13 = new ResBMP(R.drawable.cmn_talk_btn_tt_13);
	public static ResBMP cmn_talk_btn_tt_14 = new ResBMP(R.drawable.cmn_talk_btn_tt_14);
	public static ResBMP cmn_talk_btn_tt_15 = new ResBMP(R.drawable.cmn_talk_btn_tt_15);
	public static ResBMP cmn_talk_btn_tt_16 = new ResBMP(R.drawable.cmn_talk_btn_tt_16);
	public static ResBMP cmn_talk_btn_tt_17 = new ResBMP(R.drawable.cmn_talk_btn_tt_17);
	public static ResBMP cmn_talk_btn_tt_18 = new ResBMP(R.drawable.cmn_talk_btn_tt_18);
	public static ResBMP cmn_talk_btn_tt_19 = new ResBMP(R.drawable.cmn_talk_btn_tt_19);
	public static ResBMP cmn_talk_btn_tt_20 = new ResBMP(R.drawable.cmn_talk_btn_tt_20);
	public static ResBMP cmn_talk_btn_tt_21 = new ResBMP(R.drawable.cmn_talk_btn_tt_21);
	public static ResBMP cmn_talk_btn_tt_22 = new ResBMP(R.drawable.cmn_talk_btn_tt_22);
	public static ResBMP cmn_talk_btn_tt_23 = new ResBMP(R.drawable.cmn_talk_btn_tt_23);
	public static ResBMP cmn_talk_btn_tt_24 = new ResBMP(R.drawable.cmn_talk_btn_tt_24);
	public static ResBMP cmn_talk_btn_tt_25 = new ResBMP(R.drawable.cmn_talk_btn_tt_25);
	public static ResBMP cmn_zz_00 = new ResBMP(R.drawable.cmn_zz_00);
	
	public static ResBMP cmn_zz_01 = new ResBMP(R.drawable.cmn_zz_01);
	public static ResBMP cmn_zz_02 = new ResBMP(R.drawable.cmn_zz_02);
	public static ResBMP cmn_zz_03 = new ResBMP(R.drawable.cmn_zz_03);
	
	public static ResBMP cmn_zz_bg_00 = new ResBMP(R.drawable.cmn_zz_bg_00);
	
	
	/**
	 * Package-private and false by default; ExpendScreen reads it on every call, so it must be set
	 * first to affect that call.
	 */
	static boolean disableNavigationBar=false;
	
	/**
	 * Builds a new list on each call, but fills it with the shared static instances, so a change
	 * made through one list entry is seen by every holder of that ResBMP. Entries go in a fixed
	 * order: 22 cmn_num, 50 keyed cmn_zz, 16 top, 25 talk buttons, then cmn_zz_00.._03 and
	 * cmn_zz_bg_00, for 118 in total. A new static ResBMP field is not included unless it is also
	 * added here.
	 */
	public static ArrayList<ResBMP> combine_bmp(){
		ArrayList<ResBMP> sys_bmp_sets = new ArrayList<ResBMP>();
		sys_bmp_sets.add(cmn_num_01);sys_bmp_sets.add(cmn_num_02);sys_bmp_sets.add(cmn_num_03);
		sys_bmp_sets.add(cmn_num_04);sys_bmp_sets.add(cmn_num_05);sys_bmp_sets.add(cmn_num_06);
		sys_bmp_sets.add(cmn_num_07);sys_bmp_sets.add(cmn_num_08);sys_bmp_sets.add(cmn_num_09);
		sys_bmp_sets.add(cmn_num_10);sys_bmp_sets.add(cmn_num_11);sys_bmp_sets.add(cmn_num_12);
		sys_bmp_sets.add(cmn_num_13);sys_bmp_sets.add(cmn_num_14);sys_bmp_sets.add(cmn_num_15);
		sys_bmp_sets.add(cmn_num_16);sys_bmp_sets.add(cmn_num_17);sys_bmp_sets.add(cmn_num_18);
		sys_bmp_sets.add(cmn_num_19);sys_bmp_sets.add(cmn_num_20);sys_bmp_sets.add(cmn_num_21);
		sys_bmp_sets.add(cmn_num_22);
		
		sys_bmp_sets.add(cmn_zz_13);sys_bmp_sets.add(cmn_zz_14);sys_bmp_sets.add(cmn_zz_15);
		sys_bmp_sets.add(cmn_zz_16);sys_bmp_sets.add(cmn_zz_17);sys_bmp_sets.add(cmn_zz_18);
		sys_bmp_sets.add(cmn_zz_19);sys_bmp_sets.add(cmn_zz_20);sys_bmp_sets.add(cmn_zz_21);
		sys_bmp_sets.add(cmn_zz_22);sys_bmp_sets.add(cmn_zz_23);sys_bmp_sets.add(cmn_zz_24);
		
		sys_bmp_sets.add(cmn_zz_27);sys_bmp_sets.add(cmn_zz_28);sys_bmp_sets.add(cmn_zz_29);
		sys_bmp_sets.add(cmn_zz_30);sys_bmp_sets.add(cmn_zz_31);sys_bmp_sets.add(cmn_zz_32);
		sys_bmp_sets.add(cmn_zz_33);sys_bmp_sets.add(cmn_zz_34);sys_bmp_sets.add(cmn_zz_35);
		sys_bmp_sets.add(cmn_zz_36);sys_bmp_sets.add(cmn_zz_37);sys_bmp_sets.add(cmn_zz_38);
		
		sys_bmp_sets.add(cmn_zz_39);sys_bmp_sets.add(cmn_zz_40);sys_bmp_sets.add(cmn_zz_41);
		sys_bmp_sets.add(cmn_zz_42);sys_bmp_sets.add(cmn_zz_43);sys_bmp_sets.add(cmn_zz_44);
		sys_bmp_sets.add(cmn_zz_45);sys_bmp_sets.add(cmn_zz_46);sys_bmp_sets.add(cmn_zz_47);
		sys_bmp_sets.add(cmn_zz_48);sys_bmp_sets.add(cmn_zz_49);sys_bmp_sets.add(cmn_zz_50);
		
		sys_bmp_sets.add(cmn_zz_51);sys_bmp_sets.add(cmn_zz_52);sys_bmp_sets.add(cmn_zz_53);
		sys_bmp_sets.add(cmn_zz_54);sys_bmp_sets.add(cmn_zz_55);sys_bmp_sets.add(cmn_zz_56);
		sys_bmp_sets.add(cmn_zz_57);sys_bmp_sets.add(cmn_zz_58);sys_bmp_sets.add(cmn_zz_59);
		sys_bmp_sets.add(cmn_zz_60);sys_bmp_sets.add(cmn_zz_61);sys_bmp_sets.add(cmn_zz_62);
		sys_bmp_sets.add(cmn_zz_63);sys_bmp_sets.add(cmn_zz_64);
		
		sys_bmp_sets.add(top_00_01);sys_bmp_sets.add(top_00_02);sys_bmp_sets.add(top_00_03);
		sys_bmp_sets.add(top_00_04);sys_bmp_sets.add(top_00_05);sys_bmp_sets.add(top_00_06);
		sys_bmp_sets.add(top_00_07);sys_bmp_sets.add(top_00_08);sys_bmp_sets.add(top_00_09);
		sys_bmp_sets.add(top_00_10);sys_bmp_sets.add(top_00_11);sys_bmp_sets.add(top_00_12);
		sys_bmp_sets.add(top_00_13);sys_bmp_sets.add(top_00_14);sys_bmp_sets.add(top_00_15);
		sys_bmp_sets.add(top_00_16);
		
		sys_bmp_sets.add(cmn_talk_btn_tt_01);sys_bmp_sets.add(cmn_talk_btn_tt_02);sys_bmp_sets.add(cmn_talk_btn_tt_03);
		sys_bmp_sets.add(cmn_talk_btn_tt_04);sys_bmp_sets.add(cmn_talk_btn_tt_05);sys_bmp_sets.add(cmn_talk_btn_tt_06);
		sys_bmp_sets.add(cmn_talk_btn_tt_07);sys_bmp_sets.add(cmn_talk_btn_tt_08);sys_bmp_sets.add(cmn_talk_btn_tt_09);
		sys_bmp_sets.add(cmn_talk_btn_tt_10);sys_bmp_sets.add(cmn_talk_btn_tt_11);sys_bmp_sets.add(cmn_talk_btn_tt_12);
		sys_bmp_sets.add(cmn_talk_btn_tt_13);sys_bmp_sets.add(cmn_talk_btn_tt_14);sys_bmp_sets.add(cmn_talk_btn_tt_15);
		sys_bmp_sets.add(cmn_talk_btn_tt_16);sys_bmp_sets.add(cmn_talk_btn_tt_17);sys_bmp_sets.add(cmn_talk_btn_tt_18);
		sys_bmp_sets.add(cmn_talk_btn_tt_19);sys_bmp_sets.add(cmn_talk_btn_tt_20);sys_bmp_sets.add(cmn_talk_btn_tt_21);
		sys_bmp_sets.add(cmn_talk_btn_tt_22);sys_bmp_sets.add(cmn_talk_btn_tt_23);sys_bmp_sets.add(cmn_talk_btn_tt_24);
		sys_bmp_sets.add(cmn_talk_btn_tt_25);
		
		sys_bmp_sets.add(cmn_zz_00); sys_bmp_sets.add(cmn_zz_01); sys_bmp_sets.add(cmn_zz_02); sys_bmp_sets.add(cmn_zz_03); sys_bmp_sets.add(cmn_zz_bg_00);
		
		
		return sys_bmp_sets;
	}
	
	
    /**
     * Does nothing; all other members are static, but an instance is still needed as the enclosing
     * object for PeriodicTask.
     */
    public gloOP() {
    	
    	   }
    
    /**
     * Only logs, but calling a static method forces class initialization, so the first call here
     * is the point at which every static ResBMP field above is constructed.
     */
    public static void Init(){
        Log.d("gloOP","gloOP Contructor Active");
       
       }
   
   /**
    * Logs msg under the caller-supplied tag, so messages are filtered by the caller's name rather
    * than this class's.
    */
   public static void DebugMSG(String class_name,String msg)
     {

	 if(DEBUG_SETTINGS==true){
    	   Log.d(class_name,msg);
     }
   }
    
   /**
    * Non-static inner class, so it has to be created through a gloOP instance (outerInstance.new
    * PeriodicTask()); when executed, the background step returns null without touching its Context
    * arguments.
    */
   public class PeriodicTask extends AsyncTask<Context, Integer, Void> {
       @Override
       protected Void doInBackground(Context... arg0) {
          
           return null;
       }
   }
    
	 /**
	  * Decodes in two passes: the first with inJustDecodeBounds reads only the dimensions, and the
	  * second decodes pixels with a sample size that is 1 when the image fits within reqWidth by
	  * reqHeight, or otherwise the larger of the two rounded ratios. If the file cannot be read,
	  * outWidth and outHeight are -1, the fit branch is taken, and the final decode returns null.
	  */
	 public static Bitmap ZoomPicture(ImageView iv,String path,int reqWidth,int reqHeight){
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  int inSampleSize = 1;
		  options.inJustDecodeBounds = true;
		  // With inJustDecodeBounds set, this call allocates no pixel memory and fills
		  // options.outWidth and options.outHeight.
		  BitmapFactory.decodeFile(path, options);
		  int height = options.outHeight;
		  int width = options.outWidth;
		 
		  
		  if (height > reqHeight || width > reqWidth) {
		      
		      // Example: a 4000x3000 image with a 1000x800 request gives heightRatio round(3.75)=4
		      // and widthRatio round(4.0)=4, so inSampleSize is 4. Because of rounding, an image
		      // of 1200 wide against a request of 1000 gives round(1.2)=1 and is decoded at full
		      // size. A request of 0 divides to infinity, which Math.round turns into
		      // Integer.MAX_VALUE.
		      final int heightRatio = Math.round((float) height/ (float) reqHeight);
		      final int widthRatio = Math.round((float) width / (float) reqWidth); 
		       
		      // Taking the larger ratio makes the more oversized dimension decide. For example,
		      // 1500x900 against 1000x800 gives 2 and 1, so 2 is used. The decoder then rounds
		      // non-power-of-two values down, so a ratio of 3 samples by 2.
		      if(heightRatio>widthRatio){
		    	  inSampleSize=heightRatio;
		      }else{
		    	  inSampleSize=widthRatio;
		      }
		  
		  //判斷圖片是否符合元件顯示的大小
		  if(iv != null){
		  // The decoded bitmap can still exceed the view, for example after rounding down, so
		  // FIT_CENTER scales it to fit while keeping its aspect ratio; a null view skips this
		  // step.
		  iv.setScaleType(ScaleType.FIT_CENTER);
		  }
		  } else {
			  if(iv != null){
			  // The image already fits in both dimensions, so CENTER shows it at its native size
			  // without enlarging it.
			  iv.setScaleType(ScaleType.CENTER);
			  }
		  }
		  Log.d("gloOP","reqWidth:"+reqWidth);
		  Log.d("gloOP","reqHeight:"+reqHeight);
		  Log.d("gloOP","width:"+width);
		  Log.d("gloOP","height:"+height);
		  Log.d("gloOP","inSampleSize:"+inSampleSize);
		  // Must be reset here; if it stayed true, the second decodeFile would again return only
		  // bounds and no bitmap.
		  options.inJustDecodeBounds = false;
		  options.inSampleSize = inSampleSize; 
		  
		  return BitmapFactory.decodeFile(path, options);
	}
	 
	 /**
	  * Configures the Activity's window as fullscreen with no title bar and keeps the screen on.
	  * requestWindowFeature throws if content has already been set, so this must run before
	  * setContentView.
	  */
	 public static void ExpendScreen(Activity scr){
     	scr.requestWindowFeature(Window.FEATURE_NO_TITLE);
		scr.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Uses a separate setFlags call with its own mask, so the FLAG_FULLSCREEN set just above
		// is left in place.
		scr.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
   		
		if(disableNavigationBar==true){
       		// The system clears HIDE_NAVIGATION on the next user touch, so the navigation bar
       		// comes back unless this is applied again; it only runs when disableNavigationBar was
       		// true at call time.
       		scr.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
 	}
    
}
