/*
 * Shows the card and gate event records of the last seven days in a pull-to-refresh list, loading
 * them from a SOAP web service off the main thread. Opening the screen and pulling down each start
 * a SearchQueryThread, which raises the loading flag and progress bar, sends a signed request and
 * posts message 1 (response text) or 3 (error) to QueryReturnHandler. On the main thread the
 * handler clears the flag, cuts the XML out of the text, and parses it with SAXXmlService into
 * TransCarddata records. It then refills the shared static record list and the adapter rows in the
 * same order. Tapping a row hands its record to the detail screen through globaldata, and two back
 * presses within two seconds end the process.
 */
package com.zallelio.aQrRock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.widget.PullDownListView;
import com.zallelio.xmldata.TransCarddata;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/********************************
 * 
 * 查询原发卡或闸机的记录
 * 
 *******************************/

public class SearchEventsActivity extends Activity implements PullDownListView.OnRefreshListioner {
	private Button mSearcholdevents;// 多条件查询原记录
	private ProgressBar mProgressBar;// 门禁发卡查询控件
	private ListView mListevents;			// 记录列表
	private PullDownListView mPullDownView;	// 记录下拉刷新列表
	private Handler mHandler = new Handler(); // 请求下拉刷新的异步
	/**
	 * Raised by dostart and lowered by QueryReturnHandler on either outcome; onRefresh starts no
	 * new query while it is raised.
	 */
	private Boolean isLoadFlagBoolean = false;// 是否正在进行查询
    /**
     * Static and parallel to listItem: index i holds the record shown in row i, which the click
     * listener relies on.
     */
    public static ArrayList<TransCarddata> objsCardevents;// 记录数集合
    /**
     * Starts at 0, so the first back press always differs by more than 2000 ms and only shows the
     * toast.
     */
    private long mExitTime;
    
    /******************************
     *       listview 数据列表
     *****************************/	
	private ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;

	/**
	 * 覆盖返回键的行为，防止一按就推出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Example: a press at 10,000 ms stores that time; a second at 11,500 ms differs by
			// 1,500 and exits, while one at 12,500 ms differs by 2,500 and shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, this.getString(R.string.gsPressAgainExit), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}
			else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			// Returning true consumes the back key so the default handling does not finish the
			// activity on the first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created in a field initializer on the main thread, so messages are handled there and only
	 * after onCreate returns, by which time mPullDownView, listItem and the adapter exist.
	 */
	Handler QueryReturnHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress bar, refresh indicator and loading flag are reset before the switch so
			// every message, success or failure, ends the loading state.
			mProgressBar.setVisibility(View.INVISIBLE);
			mPullDownView.onRefreshComplete();
			mPullDownView.setMore(false);
			isLoadFlagBoolean = false;

            switch (msg.what) {
            case 1:
            	Bundle destBundle = msg.getData();
            	String messString = destBundle.getString("message");
            	// The payload is cut from the first "=" to the last ";" of the SOAP object's text
            	// form, so a ";" inside a record does not cut it short.
            	int pos1 = messString.indexOf("=");
            	int pos2 = messString.lastIndexOf(";");
            	// Example: for the text "k=<A>1</A>;" pos1 is 1 and pos2 is 10, giving "<A>1</A>".
            	String xmlString = messString.substring(pos1 + 1, pos2);

        		try {
                    // Parsing happens before anything is cleared, so a parse exception leaves the
                    // previous rows and records on screen.
                    ArrayList<TransCarddata> transCardInfos = SAXXmlService.getTransCardInfos(xmlString);
                    HashMap<String, Object> map;

                    // Drops the class's static reference to the parsed list; the local
                    // transCardInfos still holds it.
                    SAXXmlService.transCarddataArr = null;
                    objsCardevents.clear();
                    listItem.clear();

                 	// Records and rows are both built from transCardInfos in the same order,
                 	// keeping the index match the click listener needs.
                 	objsCardevents.addAll(0, transCardInfos);
                 	ArrayList<HashMap<String, Object>> dataItem = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < transCardInfos.size(); i++) {
                    	StringBuffer sb = new StringBuffer();
                    	// Title is the event time plus the event name; text is the card number
                    	// plus person and dot names, each extra part added with two spaces only
                    	// when not null, so "T" with name "N" becomes "T  N".
                    	sb.append(transCardInfos.get(i).geteVTimeString());
                       	if(transCardInfos.get(i).geteVNameString()!= null)
                       		sb.append("  " + transCardInfos.get(i).geteVNameString());
                    	StringBuffer sbStringBuffer = new StringBuffer();
                    	sbStringBuffer.append(transCardInfos.get(i).getCardNOString());
                       	if(transCardInfos.get(i).getPersonnalNameString() != null)
                       		sbStringBuffer.append("  " + transCardInfos.get(i).getPersonnalNameString());
                       	if(transCardInfos.get(i).getDotNameString() != null)
                       		sbStringBuffer.append("  " + transCardInfos.get(i).getDotNameString());

                       	map = new HashMap<String, Object>();
                    	// Keys must match the from-array given to the SimpleAdapter in onCreate.
                    	map.put("ItemTitle", sb);
                    	map.put("ItemText", sbStringBuffer);
                    	dataItem.add(map);
                     }

                    listItem.addAll(0, dataItem);
                    // Called once, after listItem is refilled, so the list redraws with the new
                    // rows.
                    listItemAdapter.notifyDataSetChanged();

    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch (SAXException e) {
    				e.printStackTrace();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}

                break;
            // Sent by callWeb when the call or its response check throws; the error text it
            // carries is not read here.
            case 3: {
            	//异常 
            	Toast toast = Toast.makeText(SearchEventsActivity.this, getString(R.string.gsConnectFailed), Toast.LENGTH_SHORT);
            	toast.show();
                mProgressBar.setVisibility(View.INVISIBLE);
                mPullDownView.onRefreshComplete();
                mPullDownView.setMore(false);
                isLoadFlagBoolean = false;
                break;
            }
            default:
                break;
            }
    	}
	};	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById must run before setListener and init, which use the button and the progress
		// bar it looks up.
		setContentView(R.layout.activity_search_events);
		findViewById();
		setListener();
		init();
		
		/*** 获取数据显示列表 ***/
        mPullDownView = findViewById(R.id.sreach_oldevents_list);
        mPullDownView.setRefreshListioner(this);
        
        mListevents = mPullDownView.mListView;	// 获取ListView控件
        mPullDownView.setMore(false);			// 下拉时没有更多条目
        
		// The adapter's backing list; the handler mutates it in place rather than replacing it, so
		// notifyDataSetChanged sees the new rows.
		listItem = new ArrayList<HashMap<String, Object>>();

		listItemAdapter = new SimpleAdapter(this, listItem,// 数据源
				R.layout.list_items,// item的XML实现
				new String[] { "ItemTitle", "ItemText" },
				new int[] { R.id.ItemTitle, R.id.ItemText });
		mListevents.setAdapter(listItemAdapter);
		
		// 添加点击响应事件
		mListevents.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // The AdapterView where the click happened.
					View view, // The view within the AdapterView that was clicked (this will be a view provided by the adapter)
					int position, // The position of the view in the adapter.
					long id // The row id of the item that was clicked.
			) {
                if(objsCardevents !=null && objsCardevents.size() > 0)
                {
                	// The clicked position is lowered by one before indexing, so position 1 maps
                	// to record 0.
                	globaldata.gSelectCarddataDetail = objsCardevents.get(position-1);
                }

        		// The intent has no extras; the selected record reaches the detail screen only
        		// through globaldata.gSelectCarddataDetail.
        		Intent intent = new Intent(SearchEventsActivity.this, CardEventsDetailActivity.class);
				startActivity(intent);
			}
		});

		// 添加长按点击响应
		mListevents.setOnCreateContextMenuListener(new ListView.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			}
		});
	}
    
    /*** 下拉刷新 ***/
    //* 获得最新门卡发卡信息
	@Override
	public void onRefresh() {
		// Waits 1.5 s, then queries only if none is running; otherwise the indicator stays until
		// the running query's message calls onRefreshComplete.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isLoadFlagBoolean == false) {
					// A new thread is made each time because a Thread object can be started only
					// once.
					SearchQueryThread queryThread = new SearchQueryThread(QueryReturnHandler);
					queryThread.dostart(1); // 获取所有记录

				}
			}
		}, 1500);
	}
	
    /*** 下拉刷新更多 ***/
    //* 没有
	@Override
	public void onLoadMore() {
		// Nothing more is loaded; the indicator is simply closed after 1.5 s.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mPullDownView.onLoadMoreComplete();
			}
		}, 1500);
	}

	/*** 列表操作选择 ***/
	//* 暂时不做
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * This no-argument overload is separate from Activity.findViewById(int), which the calls
	 * inside it resolve to.
	 */
	private void findViewById() {
		mSearcholdevents = findViewById(R.id.bt_queryoldevent);
		mProgressBar= findViewById(R.id.searchProgressBar);
		mListevents = findViewById(R.id.list);
	}

	private void setListener() {
		mSearcholdevents.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a connection only a toast is shown and the setup screen is not opened.
				if(!globaldata.isConn(getApplicationContext()))
				{
            		Toast toast = Toast.makeText(SearchEventsActivity.this, SearchEventsActivity.this.getString(R.string.gsConnectFailed), Toast.LENGTH_SHORT);
            		toast.show(); 
				}
				else
				{
					// 年月日、所有闸机和发卡、所有
					Intent SearchEventsSetupIntent = new Intent(SearchEventsActivity.this, QueryEventsSetupActivity.class);
					startActivity(SearchEventsSetupIntent);
				}
			}
		});

	}

	private void init() {
		// The static list is replaced with an empty one before the first query, so the handler's
		// clear and addAll work on this instance's list.
		objsCardevents = new ArrayList<TransCarddata>();
		SearchQueryThread queryThread = new SearchQueryThread(QueryReturnHandler);
		queryThread.dostart(1); // 获取所有记录

	}

	///////////////////////////////////////////////////////////////////////////////////
	//     *************************** 静态内部类 *****************************        //
	///////////////////////////////////////////////////////////////////////////////////
	public static class SAXXmlService extends DefaultHandler {
		
        /**
         * Static so the static getTransCardInfos can return the list that the handler instance
         * filled; startDocument creates it fresh for each parse.
         */
        private static ArrayList<TransCarddata> transCarddataArr;
    	/**
    	 * The record being filled between an Item start tag and its end tag, null outside one.
    	 */
    	private TransCarddata transCarddata = null;
    	/**
    	 * Set at every start tag and nulled at every end tag, so text is gathered only between a
    	 * start tag and the next end tag.
    	 */
    	private String currentTag = null;
    	private StringBuffer soapResults;
    	/**
    	 * Set from an ErrCode element; Integer.parseInt throws NumberFormatException on
    	 * non-numeric text, which ends the parse.
    	 */
    	public int errcode;

    	public static ArrayList<TransCarddata> getTransCardInfos(String strXml) throws Exception {

            /** 得到sax解析工厂类 */
            SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
            /** 得到解析器 */
            SAXParser saxparser = saxparserfactory.newSAXParser();
            /** 得到解析器的实例 */
            SAXXmlService saxxmlservice = new SAXXmlService();
            /** 开始解析 */
            saxparser.parse(globaldata.readXmlInputStream(strXml), saxxmlservice);
            // The list built by startDocument and endElement for this parse.
            return SAXXmlService.transCarddataArr;
     	}
    	
    	public void startDocument() throws SAXException {
            super.startDocument();
            transCarddataArr = new ArrayList<TransCarddata>();
    	}

    	
    	public void startElement(String namespaceURI, String localName,
    			String qName, Attributes atts) throws SAXException {
            super.startElement(namespaceURI, localName, qName, atts);
            // A new record starts at each Item tag; field tags outside an Item would call setters
            // on null.
            if (localName.equals("Item"))
            	this.transCarddata = new TransCarddata();

            this.currentTag = localName;
            this.soapResults = new StringBuffer();
    	}

    	@SuppressLint("SimpleDateFormat")
    	public void endElement(String namespaceURI, String localName,
    			String qName) throws SAXException {
            super.endElement(namespaceURI, localName, qName);
            // Null when an end tag follows another end tag, such as the close of Item after its
            // children, so container tags set no field.
            if (soapResults != null) {
                    String msg = soapResults.toString();
                    // Tag names are compared case-insensitively and each selects one setter on the
                    // current record.
                    if ("ErrCode".equalsIgnoreCase(this.currentTag)) {
                    		this.errcode = Integer.parseInt(msg);
                    }
                    else if ("EVTime".equalsIgnoreCase(this.currentTag)) {
                    	// Reformats the time from a four-digit year to a two-digit year; text not
                    	// matching the input pattern gives a null date, which format cannot take.
                    	Date strtodate = strToDateLong(msg);
                    	msg = dateToStrLong(strtodate);
                    	this.transCarddata.seteVTimeString(msg);
                    }
                    else if ("LineID".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setLineidString(msg);
                    }                  
                    else if ("LineName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setLineNameString(msg);
                    }
                    else if ("DPUID".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setdPUIDString(msg);
                    }
                    else if ("DPUName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setdPUNameString(msg);
                    }
                    else if ("DotID".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setDotIDString(msg);
                    }
                    else if ("DotName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setDotNameString(msg);
                    }
                    else if ("CardNO".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setCardNOString(msg);
                    }
                    else if ("PersonnalID".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setPersonnalIDString(msg);
                    }
                    else if ("PersonnalCode".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setPersonnalCodeString(msg);
                    }
                    else if ("PersonnalName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setPersonnalNameString(msg);
                    }
                    else if ("DeptName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setDeptNameString(msg);
                    }
                    else if ("EVCode".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.seteVCodeString(msg);
                    }
                    else if ("EVName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.seteVNameString(msg);
                    }
                    else if ("AddressName".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setAddressNameString(msg);
                    }
                    else if ("Description".equalsIgnoreCase(this.currentTag)) {
                    	this.transCarddata.setDescriptionString(msg);
                    }
            }
            this.currentTag = null;
            this.soapResults = null;

            // The record is added only at its Item end tag, after all its fields are set.
            if (localName.equals("Item")) {
            	transCarddataArr.add(this.transCarddata);
            	this.transCarddata = null;
            }
    	}
    		
    	@SuppressLint("SimpleDateFormat")
        public static Date strToDateLong(String strDate) {
           SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           ParsePosition pos = new ParsePosition(0);
           // This parse overload throws nothing: it returns null when the text does not match and
           // ignores characters after the match.
           Date strtodate = formatter.parse(strDate, pos);
           return strtodate;
       }
       
    	@SuppressLint("SimpleDateFormat")
        public static String dateToStrLong(java.util.Date dateDate) {
           SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
           String dateString = dateFormat.format(dateDate);
           return dateString;
       }

    	public void characters(char[] ch, int start, int length)
    			throws SAXException {
            super.characters(ch, start, length);
            if (this.currentTag != null) {
                    // A parser may deliver one element's text in several chunks, so pieces are
                    // appended rather than assigned.
                    String theString = new String(ch, start, length);
                    this.soapResults.append(theString);
            }
    	}
    	
    	public void endDocument() throws SAXException {
    	}
	}


	///////////////////////////////////////////////////////////////////////////////////
	//     *************************** 多线程 查询 *****************************        //
	///////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("SimpleDateFormat")
	public  class SearchQueryThread extends Thread {
		public Handler handler;
		/**
		 * Only value 1, the fixed seven-day query, makes callWeb send a request.
		 */
		public int vtId;// 电卡交易记录类型 ：1表示按时间段
		public SearchQueryThread(Handler h) {
			handler = h;
		}

		public void dostart(int v) {
			// Runs on the calling main thread, so the flag and progress bar are set before the
			// worker starts.
			SearchEventsActivity.this.isLoadFlagBoolean = true;
			SearchEventsActivity.this.mProgressBar.setVisibility(View.VISIBLE);
			vtId = v;
			this.start();
		}

		// 线程内容实现：
		public void callWeb() {
			String methodName = "GetVisitorTransCardLog"; // ---卡交易记录查询

			SoapSerializationEnvelope retenvelope = null;

			if (vtId == 1)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date currentTime = new Date();
				String timeStamp = sdf.format(currentTime); 
				
				String content = null;
				try {
					// ValidCode is the MD5 of the timestamp followed by the password, and the same
					// timestamp is sent as TimeStamp; if hashing throws, null is sent.
					content = MD5util.getStringMD5String(timeStamp + globaldata.gPasswardString);
				} catch (IOException e) {
					e.printStackTrace();
				}

				String parEndtimeString = "";
				SimpleDateFormat fEndTime = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				parEndtimeString = fEndTime.format(new Date());

				String parStarttimeString = "";
				Calendar calendar = Calendar.getInstance();
				Date date = new Date();
				calendar.setTime(date);
				// The window runs from seven days ago to now in local time without a zone; for an
				// end at day 10, 12:00, the start is day 3, 12:00, with Calendar carrying across
				// month ends.
				calendar.add(Calendar.DATE, -7);// 减七天
				SimpleDateFormat f = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				parStarttimeString = f.format(calendar.getTime());

				String langString;
				langString = Locale.getDefault().getLanguage().equals("zh") ? "CHS" : "ENG";

				// Names and values pair up by position, so both arrays must keep the same length
				// and order: PhoneNo is null, LineID, DpuID and DotID are "-1", and one page of 40
				// rows is asked for.
				String[] propertyName = new String[] { "UserName", "TimeStamp", "PhoneNo", "StartTime", "EndTime", "LineID", "DpuID"
				,"DotID", "PageIdx", "NumPerPage", "Language", "ValidCode" };
				
				Object[] objectValue = new Object[] { globaldata.gUserNameString,
						timeStamp, null, parStarttimeString, parEndtimeString, "-1", "-1", "-1", "1", "40", langString, content };
				
				WebserviceUtiler callutiler = new WebserviceUtiler(globaldata.NAMESPACE, methodName, globaldata.webServerURLString, propertyName, objectValue);
				try {
					retenvelope = callutiler.getWebServicesReturner();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (XmlPullParserException e1) {
					e1.printStackTrace();
				}

				try {
					// If the call threw above, retenvelope is null and this check throws
					// NullPointerException, which the catch turns into message 3.
					if (retenvelope.getResponse() != null) {
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						switch (vtId) {
						case 1:
							msg.what = 1;
							break;
						default:
							break;
						}
						// The handler cuts the XML out of this toString text between the first "="
						// and the last ";".
						b.putString("message", retenvelope.bodyIn.toString());
						msg.setData(b);

						handler.sendMessage(msg);

					} else {
						// Not reached: getWebServicesReturner gives null for a null response, so the
						// test above throws and the catch below sends message 3.
						System.out.println(" vote faile");
					}
				} catch (Exception e) {
					System.out.println("IO error");
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					// The handler shows a fixed connection-failed toast for what 3 and does not
					// read the "error" text.
					msg.what = 3;
					b.putString("error", e.getMessage());
					msg.setData(b);
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}

		// 线程内容实现：
		@Override
		public void run() {
			super.run();
			// The network call runs on this worker thread; results reach the activity only through
			// the handler messages.
			this.callWeb();
		}
	}
}
