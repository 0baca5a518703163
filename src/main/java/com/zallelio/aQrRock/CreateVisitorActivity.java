/*
 * Creates, modifies or deletes a visitor record through a SOAP web service call. The shared
 * globaldata.giOperateType picks the mode: 1 fills default times for a new visitor, other values
 * load globaldata.gSelectVisitorListdata into the form, and 3 is set only while a delete is in
 * flight. Form input and picker results are gathered into fields that SearchQueryThread sends from
 * a background thread, and QueryReturnHandler gets the reply on the main thread. SAXXmlService
 * parses the reply, writing the result code into the static errorcode and the returned card number
 * into globaldata, and the handler chooses its message from that code and the mode.
 * isLoadFlagBoolean blocks a second create request while one is running.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.math.NumberUtils;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @Description: 访客二维码
 */

public class CreateVisitorActivity extends Activity {
	/**
	 * Captured once in onCreate, so the pickers open at the hour, minute and date of that moment,
	 * not of the moment they are shown.
	 */
	private Calendar calendar;
	private Button mCancelButton,mCreateGuest;
	
	private static int pickerFieldId;
	private TextView mTextView_startDate;
	private TextView mTextView_endDate;
	private TextView mTextView_startTime;
	private TextView mTextView_endTime;
	
	private LinearLayout msetup_startTime;//时
	private LinearLayout msetup_endTime;//时
	private LinearLayout msetup_startDate;//天
	private LinearLayout msetup_endDate;//天
	
	private Button mshowDelVisitor,mgoShowQRCode;
	private ProgressBar mProgressBar;
	/**
	 * Static because the static nested SAXXmlService sets it while parsing and holds no reference
	 * to the activity; the handler resets it to -1 before each parse, so a reply without an
	 * ErrCode element reads as -1.
	 */
	private static int errorcode = -1;
	//输入参数
	private EditText metVisitorNameStr,metvisitorPhoneNoStr,metvisitorIDCardNoStr,metNumberTimes;
	
	/**
	 * Values sent by callWeb; vstartTimeStr and vendTimeStr are kept as "yyyy-MM-dd HH:mm:ss", the
	 * form getDaySub parses, and mIsLimitTimes holds the text "true" or "false".
	 */
	private String vstartTimeStr,vendTimeStr,visitorNameStr,visitorPhoneNoStr,visitorIDCardNoStr,mIsLimitTimes,mLimitTime;
		
	/**
	 * True from dostart until the handler runs, so a click on the create button during a request
	 * does nothing.
	 */
	private boolean isLoadFlagBoolean = false;//用来区分查询
	/**
	 * Written only in the delete dialog; the handler copies it back into globaldata.giOperateType
	 * after a delete that does not close the screen.
	 */
	private int mOperateTypeBeforeDel;//删除前的操作类型
	
	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_create_visitor);
		
		calendar = Calendar.getInstance();  
		// Views must be looked up before setListener and init use them, so this order is required.
		findViewById();
		setListener();
		init();
	}
	private void findViewById(){
		mCancelButton = findViewById(R.id.guestuCancel);
		mCreateGuest = findViewById(R.id.bt_guestcreate);
		
		mProgressBar = findViewById(R.id.guestProgressBar);
		msetup_startDate = findViewById(R.id.guest_startDate);
		msetup_endDate = findViewById(R.id.guest_endDate);
		mTextView_startDate  = findViewById(R.id.textview_startDate);
		mTextView_endDate = findViewById(R.id.textview_endDate);
		
		msetup_startTime = findViewById(R.id.guest_startTime);
		msetup_endTime = findViewById(R.id.guest_endTime);
		mTextView_startTime  = findViewById(R.id.textview_startTime);
		mTextView_endTime = findViewById(R.id.textview_endTime);
		
		metVisitorNameStr = findViewById(R.id.et_guestacount);
		metvisitorPhoneNoStr = findViewById(R.id.et_guestphoneno);
		metvisitorIDCardNoStr = findViewById(R.id.et_questidcardno);
		
		mshowDelVisitor = findViewById(R.id.bt_showDelVisitor);
		mgoShowQRCode = findViewById(R.id.bt_goShowQRCode);
		metNumberTimes = findViewById(R.id.et_guestNumberTimes);
	}
	
	private void setListener(){
		mCancelButton.setOnClickListener(view->{this.finish();});
		
		//删除访客提示窗口
		mshowDelVisitor.setOnClickListener(view->{DelVisitorDialog();});
		
		msetup_startTime.setOnClickListener(view-> {
			// pickerFieldId tells the shared picker callbacks which field to update: 0 start time,
			// 1 start date, 2 end time, 3 end date. It is static, so it is shared by every instance
			// of this activity.
			pickerFieldId = 0;
			showTime();
		});
		
		msetup_startDate.setOnClickListener(view-> {
			pickerFieldId = 1;
			showDailog();
		});
		
		msetup_endTime.setOnClickListener(view-> {
			pickerFieldId = 2;
			showTime();
		});
		
		msetup_endDate.setOnClickListener(view-> {
			pickerFieldId = 3;
			showDailog();
		});
		
		// Checks run in order: empty name, all-digit name, empty phone, empty ID number, then the
		// day span; the first failure shows a toast and nothing is sent.
		mCreateGuest.setOnClickListener(view-> {
			if(!isLoadFlagBoolean){
				visitorNameStr = metVisitorNameStr.getText().toString().trim();
				visitorPhoneNoStr = metvisitorPhoneNoStr.getText().toString().trim();
				visitorIDCardNoStr = metvisitorIDCardNoStr.getText().toString().trim();
				mLimitTime = metNumberTimes.getText().toString().trim();
				
				if(visitorNameStr.equals(""))
					Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsp_InputUsernameString), Toast.LENGTH_SHORT).show();
				else if(NumberUtils.isDigits(visitorNameStr))//判断字符串是否全为数字
					Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsUsernameNotAllNoString), Toast.LENGTH_SHORT).show();
				else if(visitorPhoneNoStr.equals(""))
					Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsp_InputPhoneNoString), Toast.LENGTH_SHORT).show();
				else if(visitorIDCardNoStr.equals(""))
					Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsp_InputIDCardNoString), Toast.LENGTH_SHORT).show();
				else
				{
					// Example: an end three days and two hours after the start gives 3 and passes;
					// four full days gives 4 and is rejected; an end not after the start gives -1.
					long qSubDays = getDaySub(vstartTimeStr,vendTimeStr);//取得两日时间差
					//有效期不超过3天，且结束时间须晚于开始时间
					if(qSubDays>3){
						Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsVisitorInputTimeErrorString), Toast.LENGTH_SHORT).show();
						return;
					}
					else if(qSubDays<0){
						Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsVisitorInputTimeErrorString), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// An empty count field means no limit, but a count of "1" is still sent.
					if(mLimitTime.equals(""))
					{
						mIsLimitTimes = "false";
						mLimitTime = "1";//全面处理成1
					}
					else 
						mIsLimitTimes = "true";
					
					// 1 is the only request type callWeb acts on.
					new SearchQueryThread(QueryReturnHandler).dostart(1);
				}
			}
		});
		
		mgoShowQRCode.setOnClickListener(view->{
			Intent intent = new Intent(CreateVisitorActivity.this, ShowQRCodeActivity.class);
			startActivity(intent);
		});
		
	}
	
	private void init(){
		// Mode 1 is a new visitor; any other value fills the form from the visitor held in
		// globaldata.gSelectVisitorListdata.
		if(globaldata.giOperateType == 1)
		{
			SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat myTimeFormat = new SimpleDateFormat("HH:mm:ss");
			
			Calendar cal_1;
			cal_1 = Calendar.getInstance();
			Date curDate = new Date();
			cal_1.setTime(curDate);
			// Default window is tomorrow from 09:00:00 to 11:00:00 on a single date; the same
			// Calendar is reused and only its hour changed for the end.
			cal_1.add(Calendar.DAY_OF_MONTH, 1);//取后一天
			cal_1.set(Calendar.HOUR_OF_DAY, 9);
			cal_1.set(Calendar.MINUTE, 0);
			cal_1.set(Calendar.SECOND, 0);
			String dateString = myDateFormat.format(cal_1.getTime());
			String timeString_start = myTimeFormat.format(cal_1.getTime());
			cal_1.set(Calendar.HOUR_OF_DAY, 11);
			String timeString_end = myTimeFormat.format(cal_1.getTime());
		
			mTextView_startTime.setText(timeString_start);
			mTextView_endTime.setText(timeString_end);
			mTextView_startDate.setText(dateString);
			mTextView_endDate.setText(dateString);
			
			vstartTimeStr = dateString+" "+timeString_start;
			vendTimeStr =  dateString+" "+timeString_end;
			
			// Both stay off until the handler turns them on after a successful create, which also
			// stores the returned card number.
			mgoShowQRCode.setEnabled(false);
			mshowDelVisitor.setEnabled(false);
			mIsLimitTimes = "false";
			mLimitTime = "1";//全面处理成1
		}
		else
		{
			mCreateGuest.setText(getString(R.string.gsguestModifyString));
			metVisitorNameStr.setText(globaldata.gSelectVisitorListdata.getVisitorUserNameString());
			metvisitorIDCardNoStr.setText(globaldata.gSelectVisitorListdata.getVisitorIDCardNoString());
			metvisitorPhoneNoStr.setText(globaldata.gSelectVisitorListdata.getVisitorPhoneNoString());
			vstartTimeStr = globaldata.gSelectVisitorListdata.getVisitorBeginTimeStirng();
			vendTimeStr = globaldata.gSelectVisitorListdata.getVisitorEndTimeString();
			if(globaldata.gSelectVisitorListdata.getVisitorIsLimitTimesString().equalsIgnoreCase("true"))
			{
				mIsLimitTimes = "true";
				mLimitTime = globaldata.gSelectVisitorListdata.getVisitorLimitTimesString();
				metNumberTimes.setText(mLimitTime);
			}
			else
			{
				mIsLimitTimes = "false";
				mLimitTime = "1";//全面处理成1
			}
		
			SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat myTimeFormat = new SimpleDateFormat("HH:mm:ss");
			// One ParsePosition is reused, and parse moves its index past the text it read, so the
			// index is set again before each parse.
			ParsePosition pos=new ParsePosition(0);//给定开始解析位置
			
			pos.setIndex(0);//设置开始解析位置
			Date dateStart = myDateFormat.parse(vstartTimeStr, pos);
			pos.setIndex(0);//设置开始解析位置
			Date dateEnd = myDateFormat.parse(vendTimeStr, pos);
			
			// Index 10 is just past the ten-character "yyyy-MM-dd" part of the stored string, so
			// the time format reads the clock part.
			pos.setIndex(10);//设置开始解析位置
			Date dateStartT = myTimeFormat.parse(vstartTimeStr, pos);
			pos.setIndex(10);//设置开始解析位置
			Date dateEndT = myTimeFormat.parse(vendTimeStr, pos);
			
			mTextView_startTime.setText(myTimeFormat.format(dateStartT));
			mTextView_endTime.setText(myTimeFormat.format(dateEndT));
			mTextView_startDate.setText(myDateFormat.format(dateStart));
			mTextView_endDate.setText(myDateFormat.format(dateEnd));
			
		}
		// Cleared here so the screen starts with no request pending and no result code.
		isLoadFlagBoolean = false;
		errorcode = -1;
		
	}
	
	/**
	 * Returns whole days from begin to end, truncated by integer division of the millisecond gap
	 * by 86,400,000.
	 */
	public static long getDaySub(String beginTimeString,String endTimeString){  
        long day=0;  
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        Date beginDate;  
        Date endDate;  
        try {  
            beginDate = simpleDateFormat.parse(beginTimeString); 
            endDate = simpleDateFormat.parse(endTimeString);  
            // Example: 09:00:00 to 11:00:00 on one date is 7,200,000 ms, which divides to 0.
            day=(endDate.getTime()-beginDate.getTime())/(24*60*60*1000);  
            // An end at or before the start becomes -1, so 0 means a positive gap under one day or
            // a parse failure.
            if(endDate.getTime()-beginDate.getTime() <=0)
            	day = -1;
        } catch (java.text.ParseException e) {  
            // On a ParseException the trace is printed and day keeps its 0.
            e.printStackTrace();  
        }  
        return day;  
    } 
	
	/**
	 * Asks before sending the delete request; the cancel button only closes the dialog.
	 */
	private void DelVisitorDialog() {
		//自定制标题
		TextView title = new TextView(this);
		title.setText(getString(R.string.gsDelVisitorMsgStr));
		title.setPadding(0,25,0,0);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		title.setTextColor(Color.BLACK);
		AlertDialog.Builder builder= new AlertDialog.Builder(this,R.style.AlertDialogCustom);
		builder.setCustomTitle(title);
		builder.setMessage(getString(R.string.gsSureDelVisitorString));
		
		builder.setPositiveButton(getString(R.string.gsDone),    (dialogInterface,  i)->{
				// The operate type is switched to 3 before the request is sent. callWeb sends this
				// value as OperateType, and the handler uses it to choose the success message and
				// to close the screen. A delete that fails gives the former type back.
				mOperateTypeBeforeDel = globaldata.giOperateType;
				globaldata.giOperateType = 3;
				new SearchQueryThread(QueryReturnHandler).dostart(1);
				dialogInterface.dismiss();
		});
		builder.setNeutralButton(getString(R.string.gsCancel), (dialog, which)-> {
			dialog.cancel();
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Shared by the start and end time fields; pickerFieldId, set by the click listener, tells the
	 * callback which one to update, and the picker runs in 24-hour mode.
	 */
	private void showTime(){
		
		// 设置时间模式    
        android.app.TimePickerDialog timePickerDialog=new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, (view,  hourOfDay,  minute)-> {
        	// Pads hour and minute to two digits and adds zero seconds, e.g. hour 9 and minute 5
        	// give "09:05:00".
        	String time = (hourOfDay < 10 ? "0"+hourOfDay : Integer.toString(hourOfDay)) + ":" + (minute < 10 ? "0"+minute : Integer.toString(minute)) + ":00";
            if(pickerFieldId == 0)
            {
        		mTextView_startTime.setText(time);
    			// The date is taken from the view, so the stored value keeps whatever date was
    			// already chosen.
    			vstartTimeStr = mTextView_startDate.getText().toString()+" "+time;
            }
        	else if(pickerFieldId == 2)
    		{
        		mTextView_endTime.setText(time);
    			vendTimeStr = mTextView_endDate.getText().toString()+" "+time;
    		}
        	
        },calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
        
        // 隐藏软键盘
        timePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	private void showDailog(){
		
		android.app.DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, (view,  year,  monthOfYear, dayOfMonth)-> {
			
			// monthOfYear is zero-based, so one is added before padding, e.g. month 0 and day 7
			// end in "-01-07"; the year is not padded.
			String date = year + "-" +((monthOfYear+ 1) < 10 ? "0"+(monthOfYear+ 1) : Integer.toString((monthOfYear+ 1))) + "-" + (dayOfMonth < 10 ? "0"+dayOfMonth : Integer.toString(dayOfMonth));
			if(pickerFieldId == 1)
            {
            	mTextView_startDate.setText(date);
    			// The time is taken from the view, so changing the date keeps the chosen time.
    			vstartTimeStr = date+" "+mTextView_startTime.getText().toString();
            }
        	else if(pickerFieldId == 3)
    		{
        		mTextView_endDate.setText(date);
        		vendTimeStr = date+" "+mTextView_endTime.getText().toString();
    		}
        },calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));// 显示当前日期
		
		datePickerDialog.show();
		// 隐藏软键盘
		datePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Created on the main thread during field setup, so messages from SearchQueryThread run there
	 * and may touch views; what 1 carries the SOAP body under "message", what 3 reports a failed
	 * call.
	 */
	Handler QueryReturnHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Cleared first, whatever the outcome, so the create button works again.
			isLoadFlagBoolean = false;
			mProgressBar.setVisibility(View.INVISIBLE);
			switch(msg.what){
				case 1:
				   String rebackString = msg.getData().getString("message");
				   // Takes the text between the first "=" and the first ";" of the body string and
				   // passes it to the XML parser.
				   String dealInfos = rebackString.substring(rebackString.indexOf("=")+1, rebackString.indexOf(";"));
				   
				   try {
					   errorcode = -1;
					    
						// getDealOKInfos returns 0 whenever parsing completes; a parse failure
						// throws into the catch blocks, which only print the trace, so no toast
						// appears.
						if(SAXXmlService.getDealOKInfos(dealInfos)==0)
						{
							isLoadFlagBoolean = false;
							
							if(errorcode == 0)	//返回码为0
							{
								// On a successful create the form values, the current time and the
								// card number the parser stored in
								// globaldata.gVistQRCodeCardNoString go into
								// globaldata.gSelectVisitorListdata.
								if(globaldata.giOperateType == 1){
									mgoShowQRCode.setEnabled(true);
									mshowDelVisitor.setEnabled(true);
									
									SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String mDateTime = mDateFormat.format(new Date());
									globaldata.gSelectVisitorListdata.setVisitorUserNameString(visitorNameStr);
									globaldata.gSelectVisitorListdata.setVisitorIDCardNoString(visitorIDCardNoStr);
									globaldata.gSelectVisitorListdata.setVisitorPhoneNoString(visitorPhoneNoStr);
									globaldata.gSelectVisitorListdata.setVisitorCreateTimeString(mDateTime);
									globaldata.gSelectVisitorListdata.setVisitorBeginTimeStirng(vstartTimeStr);
									globaldata.gSelectVisitorListdata.setVisitorEndTimeString(vendTimeStr);
									globaldata.gSelectVisitorListdata.setVisitorCardNoString(globaldata.gVistQRCodeCardNoString);
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsCreateVisitorOKString), Toast.LENGTH_SHORT).show();
								}
								else if(globaldata.giOperateType == 2)
								{
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gs_ModifyVisitorOKString), Toast.LENGTH_SHORT).show();
								}
								else
								{
									// Only a successful delete closes the screen.
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsDelVisitorOKString), Toast.LENGTH_SHORT).show();
									finish();
								}
					    	}
							else if(errorcode == -1) //用户名已存在
							{		
								// Because errorcode is reset to -1 before parsing, this branch
								// also covers a reply with no ErrCode, and every mode shows the
								// same name-exists message.
								if(globaldata.giOperateType == 1)
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsRegisterUserNameExistString), Toast.LENGTH_SHORT).show();
									
								else if(globaldata.giOperateType == 2)
								{
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsRegisterUserNameExistString), Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsRegisterUserNameExistString), Toast.LENGTH_SHORT).show();
								}
							}
							else if(errorcode == -3) //手机号码已存在
							{
								// Only a create reports a duplicate phone number; modify and
								// delete show their generic failure text.
								if(globaldata.giOperateType == 1)
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsVisitorPhoneNoExistString), Toast.LENGTH_SHORT).show();
								else if(globaldata.giOperateType == 2)
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gs_ModifyVisitorFailedString), Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsDelVisitorFailedString), Toast.LENGTH_SHORT).show();
							}
							else //其他错误码
							{
								if(globaldata.giOperateType == 1)
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsCreateVisitorFailedString), Toast.LENGTH_SHORT).show();
								else if(globaldata.giOperateType == 2)
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gs_ModifyVisitorFailedString), Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(CreateVisitorActivity.this, getString(R.string.gsDelVisitorFailedString), Toast.LENGTH_SHORT).show();
							}
						}
						
				} catch (IOException | SAXException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				   break;
			   case 3:
				   // The failure dialog is skipped when the activity is already finishing.
				   if (isFinishing()) break;
				   TextView title = new TextView(CreateVisitorActivity.this);
					title.setText(getString(R.string.gsPrompt));
					title.setPadding(0,25,0,0);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(18);
					title.setTextColor(Color.BLACK);
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateVisitorActivity.this,R.style.AlertDialogCustom);
					builder.setCustomTitle(title);
					 builder.setMessage(getString(R.string.gsConnectFailed));  
				     builder.setNegativeButton(getString(R.string.ucancel), (dialog, which)-> {
				    	  
				      });  
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					Window dialogWindow = alertDialog.getWindow(); //设置对话框背景
					dialogWindow.setBackgroundDrawableResource(R.drawable.shape_bg_waring);
				   break;
			}
			// After a delete that did not close the screen, the mode saved in the dialog is
			// restored; a successful delete calls finish first and leaves 3 in place.
			if(globaldata.giOperateType == 3 && !isFinishing())
				globaldata.giOperateType = mOperateTypeBeforeDel;
		}
	};
	
	//解析XML数据
	public static class SAXXmlService extends DefaultHandler{
		/**
		 * Set at each opening tag and cleared at each closing tag, so characters only collects
		 * text inside an open element.
		 */
		private String currentTag = null;
		private StringBuffer soapResults;
		private globaldata gsdata = null;
		
		/**
		 * A new handler is built for each call; the result arrives through errorcode and
		 * globaldata, and the return value is 0 whenever parsing finishes.
		 */
		public static int getDealOKInfos(String xmlString) throws Exception{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止加载外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			SAXXmlService handler = new SAXXmlService();
			InputStream inputStream = globaldata.readXmlInputStream(xmlString);
			parser.parse(inputStream, handler);
			return  0;
		}
		
		@Override
		public void startDocument() throws SAXException{
			super.startDocument();
			// A fresh globaldata per document; it only receives the card number.
			gsdata = new globaldata();
		}
		
		public void startElement(String namespaceURL,String localName,String qName,Attributes attr)
		throws SAXException{
			super.startElement(namespaceURL, localName, qName, attr);
			currentTag = localName;
			// The buffer restarts at each opening tag, so at a closing tag it holds just the text
			// after the last opening tag, which is the innermost element's text.
			soapResults = new StringBuffer();
		}
		
		public void endElement(String namespeceURL,String localName,String qName)
		throws SAXException{
			super.endElement(namespeceURL, localName, qName);
			if(soapResults != null){
				String tempResults = soapResults.toString();
				if("ErrCode".equalsIgnoreCase(currentTag)){
					// Non-numeric text makes parseInt throw, which ends the parse.
					errorcode = Integer.parseInt(tempResults);
				}
				else if("CardNo".equalsIgnoreCase(currentTag)){
					gsdata.setresultVerifyNoString(tempResults);
					// Also written to the static field that the handler reads on a successful
					// create.
					globaldata.gVistQRCodeCardNoString = tempResults;
				}
			}
			// Clearing both means text between a closing tag and the next opening tag is ignored.
			currentTag = null;
			soapResults = null;
		}
		
		@Override
		public void characters(char ch [],int start,int length)
		throws SAXException{
			super.characters(ch, start, length);
			if(currentTag != null)
			{
				String temp = new String(ch,start,length);
				soapResults.append(temp);
			}
		}
		
		public void endDocument() throws SAXException{
		}
	}	
	
	/**
	 * A Thread can be started only once, so each request builds a new instance and calls dostart
	 * on the main thread.
	 */
	public class SearchQueryThread extends Thread{
		public Handler handler ;
		public int vtId;
		public SearchQueryThread (Handler handler){
			this.handler = handler;
		}
		
		public void dostart(int vType){
			// Set on the calling thread before start so the flag and progress bar take effect at
			// once.
			isLoadFlagBoolean = true;
			mProgressBar.setVisibility(View.VISIBLE);
			vtId = vType;
			this.start();
		}
		
		public void callWeb()
		{
			if(vtId == 1)
			{
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				// The 14-digit timestamp is sent as TimeStamp, and ValidCode is the MD5 of that
				// timestamp followed by globaldata.gPasswardString.
				String timeStamp = timeFormat.format(new Date());
			
				String validCodeString = null;
				try {
					validCodeString = MD5util.getStringMD5String(timeStamp+globaldata.gPasswardString);			
				} catch (IOException e) {
					e.printStackTrace();
				}
				SoapSerializationEnvelope callResult = null;
				String vcardNoString = null;
				// A new visitor sends a null card number; modify and delete send the selected
				// visitor's.
				if(globaldata.giOperateType != 1)
					vcardNoString = globaldata.gSelectVisitorListdata.getVisitorCardNoString();
				String  methodName = "CreateVisitor";			
				// The same "CreateVisitor" method serves all three modes, told apart by
				// OperateType; names and values pair up by position, thirteen each, and
				// VisitorPassword is always sent as null.
				String [] propertyNames = new String[]{"UserName","TimeStamp","OperateType","VisitorCardNo","VisitorName","VisitorPassword","VisitorPhoneNo","VisitorIDCardNo",
						"StartTime","EndTime","IsLimitTimes","TotalTimes","ValidCode"
				};
				Object [] propertyValues = new Object[]{globaldata.gUserNameString,timeStamp,String.valueOf(globaldata.giOperateType),
						vcardNoString,visitorNameStr,null,visitorPhoneNoStr,visitorIDCardNoStr,
						vstartTimeStr,vendTimeStr,mIsLimitTimes,mLimitTime,validCodeString
				};
				
				WebserviceUtiler webmethod = new WebserviceUtiler(globaldata.NAMESPACE,methodName,globaldata.webServerURLString, propertyNames, propertyValues);
				try {					
					callResult = webmethod.getWebServicesReturner();
				} catch (IOException | XmlPullParserException e1) {
					e1.printStackTrace();
				}
				
				try {
					// If the call threw above, callResult is still null and this line
					// throws. The catch block then reports it to the handler as what 3.
					if(callResult.getResponse() != null)
					{
						String rebackString = callResult.bodyIn.toString();						
						Message msg = handler.obtainMessage();
						Bundle result = new Bundle();
						msg.what = 1;
						result.putString("message", rebackString);
						msg.setData(result);
						handler.sendMessage(msg);
					}
					else
					{
						// A null response only prints this line; no message reaches the handler.
						System.out.println(" vote faile");
					}
				}catch(Exception e)
				{
					// Any exception here, including the null callResult case, reaches the handler
					// as what 3 with the exception message under "error".
					Message msg = handler.obtainMessage();
					Bundle result = new Bundle();
					msg.what = 3;
					result.putString("error", e.getMessage());
					msg.setData(result);
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}
		/**
		 * Runs on the new thread, so the network call stays off the main thread.
		 */
		public void run()
		{
			super.run();
			callWeb();
		}
	}
}
