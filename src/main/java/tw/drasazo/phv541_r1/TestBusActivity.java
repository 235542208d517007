/*
 * Runs a hardware self-test page with an SD-card write check and, for some models, an RS485 bus
 * check. onCreate closes the page when EntryData lacks io_prs or local. Otherwise it builds the SD
 * switch, whose listener checks the card, frees space and starts SDTestTask. That task copies a
 * source file into the test folder on a background thread, and its onPostExecute shows the verdict
 * in sdTestResult. The model type picks the RS485 path (a UartNorm reader for PMA6000, or an
 * EM1000 meter read for three other models), and onDestroy releases whichever one was set up.
 */
package tw.drasazo.phv541_r1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.Ehome.MeterEM1000;
import tw.drasazo.peter.Ehome.UartNorm;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.Var.EasyFile;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.pk_lib.R;

public class TestBusActivity extends DynamicActivity {
	private final String LOG_TAG = getClass().getName();
	/**
	 * Folder on the external SD that gathers one copy per test run, while TEST_FILE_NAME names the
	 * source file read from dirExtSd itself.
	 */
	final static String TEST_FILE_DIR="sd_test_dir";
	final static String TEST_FILE_NAME="sd_test_file.bin";
	ProgressBar progressBarBusy;
	
	EhomePrs ehome_prs;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		super.init(R.layout.test_inout_activity, R.id.layoutTestInOutActivity); 
		if(EntryData.io_prs==null||EntryData.local==null)
		{
			finish();
			return;
		}
		Button bt;
		bt=(Button)findViewById(R.id.buttonExit);
		bt.setOnClickListener(new Button.OnClickListener(){
			@Override	
			public void onClick(View view) {
				finish();
			}} );
		
		progressBarBusy=(ProgressBar)findViewById(R.id.progressBarBusy);
		
		
		
		// ehome_prs supplies the uart and the EM1000 meter used by the model switch further down.
		ehome_prs = (EhomePrs) EntryData.find_prs(LOG_TAG,EhomePrs.class);
		makeTextView(250,5,24,"測試頁面：SD卡與其他總線");
		CompoundButton.OnCheckedChangeListener cb_sd=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
				if(isChecked==true)
				{
					// dirSdtest is the folder that may be emptied below and fileSdTestSrc is the
					// file that SDTestTask copies into it.
					File dirSdtest = FileAccess.getDir(FileAccess.dirExtSd, TEST_FILE_DIR);
					File fileSdTestSrc=FileAccess.getFile(FileAccess.dirExtSd, TEST_FILE_NAME); 
					
					if(!FileAccess.isExternalStorageAvailable() )
					{
						Toast.makeText(getThis(), "SD未插入", Toast.LENGTH_SHORT).show();
						return;
					}
					
					
					if( !fileSdTestSrc.exists() )
					{
						Toast.makeText(getThis(), "測試目錄不存在", Toast.LENGTH_SHORT).show();
						return;
					}
					long free=FileAccess.dirExtSd.getFreeSpace();
					long src_size=fileSdTestSrc.length();
					Log.d("Calibration","FreeSpace:"+free);
					Log.d("Calibration","FileSize:"+src_size);
					// Copies pile up in the folder, one per run, so it is cleared once the card
					// would keep less than 100000 bytes after another copy. For example, 150000
					// free and a 60000-byte source give 90000, so the folder's plain files are
					// deleted while sub-folders stay.
					if( free-src_size<100000 )
					{
						Toast.makeText(getThis(), "清除測試目錄檔案", Toast.LENGTH_SHORT).show();
						for( File file:dirSdtest.listFiles())
						{
							if(! file.isDirectory() )
								file.delete();
						}
					}
					// Free space is read again after the cleanup, and if it still falls below
					// 100000 plus the source size the test is refused, with the free amount shown
					// in units of 1000 bytes.
					free=FileAccess.dirExtSd.getFreeSpace();
					if( free<100000+src_size )
					{
						Toast.makeText(getThis(), "SD空間不足，只剩:"+free/1000+"KB", Toast.LENGTH_SHORT).show();
						return;
					}
					
					Toast.makeText(getThis(), "開始測試，時間不應超出10秒", Toast.LENGTH_SHORT).show();
					// The bar stays visible until SDTestTask.onPostExecute hides it, and a new
					// task is made each time because an AsyncTask instance can be executed only
					// once.
					progressBarBusy.setVisibility(View.VISIBLE);
					sdTestTask = new SDTestTask(); 
			        sdTestTask.execute(); 
				} 
				else
				{
					// Turning the switch off only resets the text, so a task already running still
					// finishes and writes its own result.
					sdTestResult.setText("無結果"); 
				}
			}};
		makeIndexSwitch(90, 50, 24, "SD卡讀寫", 0, cb_sd);
		makeTextView(90,100,24,"測試結果：");
		
		sdTestResult=makeTextView(240,100,24,"無結果"); 
		
		// Models outside the four cases get no RS485 controls, so uartTest, em1000 and
		// rs485TestResult stay null for them.
		switch(EntryData.local.model_type)
		{
			case PMA6000:
				// The UART callback receives a String, or null when nothing arrived, and writes it
				// into rs485TestResult, which is created on the line after this constructor.
				uartTest=new UartNorm(ehome_prs.uart, 
						new ItemCB()
						{ @Override
							public void exec(Object obj) 
							{
								String str=(String)obj;
								if(obj==null)
								{
									rs485TestResult.setText("無資料");	
								}
								else
								{
									rs485TestResult.setText("收到:"+str);	
								}
							}
						}
						);
				rs485TestResult=makeTextView(240,250,24,"無資料" );
				break;
			case PV540:	
			case PV7100:	
			case PHV7300:	
				CompoundButton.OnCheckedChangeListener cb_rs485=new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
						if(isChecked)
						{
							// Each switch-on asks for one meter read, and the answer comes back
							// through the callback registered below.
							em1000.getMeter();
						}
						else
						{
							rs485TestResult.setText("無結果"); 
						}
					}};
				makeIndexSwitch(90, 200, 24, "RS485", 0, cb_rs485); 
				makeTextView(90,250,24,"測試結果：");
				rs485TestResult=makeTextView(240,250,24,"無結果" );  
				// The meter and its read callback are set up after the switch is built and are
				// released again in onDestroy.
				em1000=ehome_prs.startEm1000(); 
				em1000.regCbRdMeter(new ItemCB()
				{
					@Override		
					public void exec(Object obj)
					{ 
						if(obj==null)
							rs485TestResult.setText("無法讀取EM1000" );
						else
							rs485TestResult.setText("讀取正常" );
	 
					}
				});
				
				break;
		}
	}

	TextView sdTestResult=null;

	TextView rs485TestResult=null;

	MeterEM1000 em1000=null;
	SDTestTask sdTestTask;
	
	UartNorm uartTest=null;
	/**
	 * Does the copy and the checks off the UI thread, while only onPostExecute touches views.
	 */
	class SDTestTask extends AsyncTask<Void,Integer,String> 
	{
		/**
		 * Set true once the result is shown, and nothing in this class resets it.
		 */
		boolean execFinish=false;
	    @Override 
        protected String doInBackground(Void... paramas) 
        {
	    	File dirSdtest = FileAccess.getDir(FileAccess.dirExtSd, TEST_FILE_DIR);
			File fileSdTestSrc=FileAccess.getFile(FileAccess.dirExtSd, TEST_FILE_NAME); 
			Log.d("testSdCard", "Start");
			// Each run writes a new file named after the current time in milliseconds, so earlier
			// copies are kept rather than overwritten.
			File fileSdTestDst=FileAccess.getFile(dirSdtest,String.valueOf(System.currentTimeMillis())+".bin");
			EasyFile f=new EasyFile(fileSdTestDst);
			String result_text; 
			try 
			{
				long start=System.nanoTime();
				f.copy(fileSdTestSrc);
				// Elapsed copy time in seconds, taken as the nanoTime difference divided by 1e9,
				// so 2500000000 ns gives 2.5, and the MD5 check after it is not part of the
				// timing.
				float diff=(System.nanoTime()-start)/1000000000f;
				boolean successMD5=f.compMD5(fileSdTestSrc);
				Log.d("Calibration","MD5:"+successMD5);
				// A checksum mismatch wins first, and a matching copy is still marked abnormal
				// when it took 0.3 s or less, or 10 s or more, so 2.5 s passes while 0.2 s does
				// not.
				if(successMD5==false)
				{
					result_text="讀寫測試錯誤";	
				} 
				else if(diff<=0.3||diff>=10.0f)
				{
					result_text="讀寫時間異常:"+diff+"秒";		
				}
				else
				{
					result_text="正常:"+diff+"秒";
				}
			} 
			catch (IOException e) 
			{
				// An IOException from either the copy or the checksum replaces the verdict with
				// the file-error text.
				result_text="嚴重錯誤：檔案操作例外";	e.printStackTrace();
			}
			
			
			 
            return result_text; 
        } 
  	 
        @Override 
        protected void onProgressUpdate(Integer... progress) {  
        
        } 
  	
        @Override 
        protected void onPostExecute(String result) 
        { 
        	// Runs on the UI thread after doInBackground returns its text.
        	progressBarBusy.setVisibility(View.INVISIBLE);
        	execFinish=true;
        	sdTestResult.setText(result); 
        } 
  	
        @Override 
        protected void onCancelled(String o) {  
        }
         
	    
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the object built for the current model is non-null, and removing the meter callback
		// and closing the UART stops either one from reporting to this finished page.
		if(em1000!=null)
			em1000.removeCbRdMeter();
		if(uartTest!=null)
			uartTest.close();
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	 
	
	
}
