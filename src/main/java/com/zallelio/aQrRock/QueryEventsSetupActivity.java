/*
 * Lets the user pick a start and end date and opens OldEventsResultActivity for that range. init
 * fills in the past seven days and copies them into globaldata, and each date row opens a
 * DatePickerDialog that writes a yyyy-MM-dd string back into its TextView. The query button checks
 * the span with getDaySub, accepts 0 to 90 days, and only then stores both strings in
 * globaldata.gsetupStartString and gsetupEndString, which the result screen reads.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.xmldata.globaldata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QueryEventsSetupActivity extends Activity{
	private Button mCancelButton;
	private Button mqueryoldevents;
	private LinearLayout msetup_startTime;
	private LinearLayout msetup_endTime;
	private TextView mTextView_startTime;
	private TextView mTextView_endTime;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globaldata.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_query_events_setup);
        System.gc();
        findViewById();
        setListener();
        init();
	}
	
    private void findViewById()
    {
    	mCancelButton = this.findViewById(R.id.bt_eventsetupuCancel);
    	mqueryoldevents = this.findViewById(R.id.bt_query_oldevents);
    	msetup_startTime = this.findViewById(R.id.setup_startTime);
    	msetup_endTime = this.findViewById(R.id.setup_endTime);
    	mTextView_startTime = this.findViewById(R.id.textview_startTime);
    	mTextView_endTime = this.findViewById(R.id.textview_endTime);
    }
	/*
	 * 计算两日期相隔天数
	 */
    public static long getDaySub(String beginDateStr,String endDateStr)
    {
         // If either string fails to parse, the exception is printed and this initial 0 is
         // returned.
         long day=0;
         java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
         format.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); // 按日历日计算，不受夏令时影响
         java.util.Date beginDate;
         java.util.Date endDate;
             try
             {
                 beginDate = format.parse(beginDateStr);
                 endDate= format.parse(endDateStr);    
                 // The millisecond gap is divided by 86,400,000; dates three days apart give
                 // 259,200,000 / 86,400,000 = 3.
                 day=(endDate.getTime()-beginDate.getTime())/(24*60*60*1000);    
  
             } catch (ParseException e)
             {
                 e.printStackTrace();
             }
         return day;
    }
    private void setListener()
    {
    	mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	mqueryoldevents.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Both texts are yyyy-MM-dd strings set by init or the date pickers, the format
				// getDaySub parses.
				long daySub = getDaySub(mTextView_startTime.getText().toString(), mTextView_endTime.getText().toString());

				// Spans over 90 days get the same message as reversed ranges below; an end equal
				// to the start gives 0 and passes.
				if(daySub > 90 ){
					Toast.makeText(QueryEventsSetupActivity.this,QueryEventsSetupActivity.this.getString(R.string.gsInputTimeError), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daySub < 0){
					Toast.makeText(QueryEventsSetupActivity.this,QueryEventsSetupActivity.this.getString(R.string.gsInputTimeError), Toast.LENGTH_SHORT).show();
					return;
				}
				// The chosen range reaches OldEventsResultActivity only through these globals, so
				// they are set just before it starts.
				globaldata.gsetupStartString = mTextView_startTime.getText().toString();
				globaldata.gsetupEndString = mTextView_endTime.getText().toString();
				//跳转到相关联日志列表窗口
				Intent intent =new Intent(QueryEventsSetupActivity.this, OldEventsResultActivity.class);
				startActivity(intent);
			}
		});
    	
    	msetup_startTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // The picker opens on today's date, not on the date already shown.
			    Calendar ca = Calendar.getInstance();
			    int mYear = ca.get(Calendar.YEAR);
			    int mMonth = ca.get(Calendar.MONTH);
			    int mDay = ca.get(Calendar.DAY_OF_MONTH);
			    DatePickerDialog dialog = new DatePickerDialog(QueryEventsSetupActivity.this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

			        @Override
			        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			            String days;
			            // DatePicker months are zero-based, so one is added; month and day are
			            // padded to two digits, e.g. month index 2 and day 7 give year-03-07.
			            int month = monthOfYear + 1;
			            if (month < 10) {
			                days = year + "-0" + month;
			            } else {
			                days = year + "-" + month;
			            }
			            if (dayOfMonth < 10) {
			                days = days + "-0" + dayOfMonth;
			            } else {
			                days = days +"-"+ dayOfMonth;
			            }
			            mTextView_startTime.setText(days);
			        }
			    }, mYear, mMonth, mDay);
			    dialog.setTitle("Please select date");
			    dialog.show();
			}
		});
    	
    	msetup_endTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Calendar ca = Calendar.getInstance();
			    int mYear = ca.get(Calendar.YEAR);
			    int mMonth = ca.get(Calendar.MONTH);
			    int mDay = ca.get(Calendar.DAY_OF_MONTH);
			    DatePickerDialog dialog = new DatePickerDialog(QueryEventsSetupActivity.this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

			        @Override
			        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			            String days;
			            int month = monthOfYear + 1;
			            if (month < 10) {
			                days = year + "-0" + month;
			            } else {
			                days = year + "-" + month;
			            }
			            if (dayOfMonth < 10) {
			                days = days + "-0" + dayOfMonth;
			            } else {
			                days = days +"-"+ dayOfMonth;
			            }
			            mTextView_endTime.setText(days);
			        }
			    }, mYear, mMonth, mDay);
			    dialog.setTitle("Please select date");
			    dialog.show();
			}
		});
    }
    
    /**
     * The default range is the last seven days, a span of 7 that passes the 0 to 90 check. The
     * globals are set here too, so they hold this range before the query button is pressed.
     */
    private void init()
    {
    	//设置显示时间,最后一周为默认时间
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = simpleDateFormat.format(new Date());
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        ca.add(Calendar.DATE, -7);
        Date d = ca.getTime();
        String lastDayDate = simpleDateFormat.format(d);
        mTextView_startTime.setText(lastDayDate);
        mTextView_endTime.setText(todayDate);
        //全局数据设置
        globaldata.gsetupStartString = mTextView_startTime.getText().toString();
        globaldata.gsetupEndString = mTextView_endTime.getText().toString();
    }
}
