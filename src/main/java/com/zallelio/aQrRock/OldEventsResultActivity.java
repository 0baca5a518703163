/*
 * Shows the card-event log for the date range held in globaldata as a paged list with
 * pull-to-refresh and load-more. Each query runs on a new SearchQueryThread, which calls the
 * GetVisitorTransCardLog web service and posts the raw SOAP body to QueryReturnHandler on the main
 * thread. The handler cuts the body down to its XML, parses it with SAXXmlService, and appends
 * rows to both objsCardevents and listItem. While parsing, the parser writes the static paging
 * fields endPageNo, totalRecordsString and SetPullDownViewFlag, which the handler and onLoadMore
 * then read. isLoadFlagBoolean keeps onRefresh and onLoadMore from starting a request while one is
 * in flight.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.widget.PullDownListView;
import com.zallelio.xmldata.TransCarddata;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class OldEventsResultActivity extends Activity implements PullDownListView.OnRefreshListioner {

	private ListView mListevents;
	private TextView mTitle;
	private Button mCancelButton;
	private ProgressBar mProgressBar;
	private TextView mLvtitle;
	public PullDownListView mPullDownView;
	/**
	 * Records in display order, kept index-for-index with listItem so a clicked row can be mapped
	 * back to its record.
	 */
	private ArrayList<TransCarddata> objsCardevents = new ArrayList<TransCarddata>();
	// 页号
	private static int pageIndex;
	/**
	 * These statics are shared with the static SAXXmlService parser, which sets endPageNo,
	 * totalRecordsString and SetPullDownViewFlag as it reads each page.
	 */
	private static String totalRecordsString;
	private static int endPageNo;
	/**
	 * True when the last parsed TotalPage exceeded pageIndex; decides whether the list offers
	 * load-more.
	 */
	private static Boolean SetPullDownViewFlag = false;
	private Handler mHandler = new Handler();
	private ArrayList<HashMap<String, Object>> listItem;// 存放文字信息
	private SimpleAdapter listItemAdapter;// 适配器
	/**
	 * True from dostart until QueryReturnHandler runs; onRefresh and onLoadMore skip their request
	 * while it is set.
	 */
	private Boolean isLoadFlagBoolean = false;
	/**
	 * Set by onRefresh so the next successful result clears the old rows before appending, instead
	 * of adding page 1 again below them.
	 */
	private Boolean ChangeDispDataClearFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(getWindow());
		setContentView(R.layout.activity_old_events_result);
		findViewById();
		setListener();
		// init starts the first query before mPullDownView is assigned below; QueryReturnHandler
		// uses that view, and it runs on the main thread only after onCreate has returned.
		init();

		//下拉刷新控件设置
		mPullDownView = findViewById(R.id.sreach_oldevents_list);
		mPullDownView.setRefreshListioner(this);
		// Replaces the list found in findViewById, so the adapter and click listener below go on
		// the pull-down view's own list.
		mListevents = mPullDownView.mListView;
		// Load-more stays hidden until the first result sets it from SetPullDownViewFlag.
		mPullDownView.setMore(false);//暂时下拉不显示栏设定，当第一次加载数据后显示更多
		listItem = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new SimpleAdapter(this, listItem,// 数据来源
				R.layout.list_items,// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "ItemTitle", "ItemText" },
				// 两个TextView ID
				new int[] { R.id.ItemTitle, R.id.ItemText });
		// 添加并且显示
		mListevents.setAdapter(listItemAdapter);
		mListevents.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // The AdapterView
															// where the click
															// happened
					View view, // The view within the AdapterView that was
								// clicked
					int position, // The position of the view in the adapter
					long id // The row id of the item that was clicked
			) {
				if(objsCardevents != null && objsCardevents.size() > 0){
					// Position is offset by one, so position 1 selects objsCardevents index 0. The
					// chosen record reaches the detail screen through globaldata, not through the
					// Intent.
					globaldata.gSelectCarddataDetail = objsCardevents.get(position-1);
				}
				// 跳转到detail页面
				Intent intent = new Intent(OldEventsResultActivity.this,CardEventsDetailActivity.class);
				startActivity(intent);
			}
		});
		// 添加长按点击
		mListevents.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Runs 1.5 s later on the main thread. A refresh restarts at page 1 and sets
		// ChangeDispDataClearFlag so the new page replaces the old rows; it is skipped while a
		// request is in flight.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isLoadFlagBoolean) {
					//更新数据源
					ChangeDispDataClearFlag = true;
					pageIndex = 1;
					endPageNo = 1;
					totalRecordsString = "0";
					new SearchQueryThread(QueryReturnHandler).dostart(1);
				}
			}
		}, 1500);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Loads only while pages remain: with TotalPage 3 and pageIndex 1, pageIndex
				// becomes 2 and that page is fetched and appended.
				if (endPageNo > pageIndex) {
					if (!isLoadFlagBoolean) {
						//更新数据源
						pageIndex++;
						new SearchQueryThread(QueryReturnHandler).dostart(1);
					}
				}
			}
		}, 1500);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	private void findViewById() {
		mListevents = this.findViewById(R.id.list);
		mLvtitle = this.findViewById(R.id.lvtitlestatus);
		mTitle = this.findViewById(R.id.title_query_result);
		mCancelButton = this.findViewById(R.id.bt_oldeventuCancel);
		mProgressBar = this.findViewById(R.id.searchProgressBar);
	}

	private void setListener() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // 关闭Activity
			}
		});
	}

	private void init() {

		// Resets the records and the static paging state, because the statics keep their values
		// from any earlier instance of this activity.
		objsCardevents = new ArrayList<TransCarddata>();
		pageIndex = 1;
		endPageNo = 1;
		totalRecordsString = "0";
		isLoadFlagBoolean = true;
		mProgressBar.setVisibility(View.VISIBLE);

		//启动查询线程
		new SearchQueryThread(QueryReturnHandler).dostart(1);
		// 设置结果显示标题
		mTitle.setText(this.getString(R.string.gsOldCardeventsString));
		// Shows the range with a loading text until the first result replaces it with
		// totalRecordsString.
		mLvtitle.setText(globaldata.gsetupStartString+"~"+globaldata.gsetupEndString+"      "+
				this.getString(R.string.gsTotalNum)+this.getString(R.string.loading));
	}
	
	/**
	 * Handles messages from SearchQueryThread on the main thread: what 1 carries the SOAP body
	 * under "message", what 3 reports a failed call. Both first end the refresh and load-more
	 * animations, hide the progress bar and clear isLoadFlagBoolean.
	 */
	Handler QueryReturnHandler = new Handler() {
		public void handleMessage(Message msg) { // handle message
			super.handleMessage(msg);
			mPullDownView.onLoadMoreComplete();
			mPullDownView.onRefreshComplete();
			mProgressBar.setVisibility(View.INVISIBLE);
			isLoadFlagBoolean = false;
			switch(msg.what){
				case 1:
					//显示成功信息
					Bundle bundle = msg.getData();
					String xmlString = bundle.getString("message");
					// Keeps only the text between the first '=' and the last ';'; for example
					// "a=bc;d" becomes "bc".
					xmlString = xmlString.substring(xmlString.indexOf("=")+1,xmlString.lastIndexOf(";"));
					try {
						// Parsing also updates endPageNo, totalRecordsString and
						// SetPullDownViewFlag, so the lines below read the values for this page.
						ArrayList<TransCarddata> tmpobjsCarddata = SAXXmlService.getTransCardInfos(xmlString);
					/*
					 * If EndPageNo more pageNo index. More
					 */
					if(SetPullDownViewFlag)
						mPullDownView.setMore(true);
					 else
						mPullDownView.setMore(false);
					//刷新时清空原有数据
					if(ChangeDispDataClearFlag){
						ChangeDispDataClearFlag = false;
						listItem.clear();
						objsCardevents.clear();
					}
					mLvtitle.setText(globaldata.gsetupStartString+"~"+globaldata.gsetupEndString+"      "+
							OldEventsResultActivity.this.getString(R.string.gsTotalNum)+totalRecordsString);
					// Records and rows are appended in the same order, keeping the index match the
					// click listener relies on.
					objsCardevents.addAll(tmpobjsCarddata);
					for(TransCarddata tmpCarddata : tmpobjsCarddata){
						// Title is event time then event name; text is card number, person name
						// and dot name. Parts are joined by two spaces and skipped when null.
						StringBuffer caption = new StringBuffer();
						if(tmpCarddata.geteVTimeString() != null){
							caption.append(tmpCarddata.geteVTimeString());
						}
						if(tmpCarddata.geteVNameString() != null){
							caption.append("  "+tmpCarddata.geteVNameString());
						}
						StringBuffer description = new StringBuffer();
						if(tmpCarddata.getCardNOString() != null){
							description.append(tmpCarddata.getCardNOString());
						}
						if(tmpCarddata.getPersonnalNameString() != null){
							description.append("  "+tmpCarddata.getPersonnalNameString());
						}
						if(tmpCarddata.getDotNameString() != null){
							description.append("  "+tmpCarddata.getDotNameString());
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemTitle", caption); // 标题
						map.put("ItemText", description); // 内容
						listItem.add(map);
					}
					//将父类适配器内容改变
					listItemAdapter.notifyDataSetChanged();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				// A failed call shows a prompt dialog whose only button just closes it;
				// isFinishing avoids showing a dialog on an activity that is closing.
				case 3: {
					if (isFinishing()) break;
					TextView title = new TextView(OldEventsResultActivity.this);
					title.setText(OldEventsResultActivity.this.getString(R.string.gsPrompt));
					title.setPadding(0, 25, 0, 0);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(18);
					title.setTextColor(Color.BLACK);
					AlertDialog alertDialog = new AlertDialog.Builder(OldEventsResultActivity.this,R.style.AlertDialogCustom)
							.setCustomTitle(title)
							.setMessage(OldEventsResultActivity.this.getString(R.string.gsConnectFailed))
							.setNegativeButton(OldEventsResultActivity.this.getString(R.string.ucancel),
							               new DialogInterface.OnClickListener() {
							                   public void onClick(DialogInterface dialog, int which) {

							                   }
							               }).show();
					alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
				}
				break;
			}
		}
	};

	/**
	 * Each instance runs one query; Thread.start may only be called once, so a new thread is made
	 * per request.
	 */
	public class SearchQueryThread extends Thread{
		public Handler handler;
		public int vtId;
		public SearchQueryThread(Handler handler){
			this.handler = handler;
		}
		/**
		 * Called on the main thread: marks a request in flight and shows the progress bar before
		 * the background call begins.
		 */
		public void dostart(int vtId){
			isLoadFlagBoolean = true;
			mProgressBar.setVisibility(View.VISIBLE);
			this.vtId = vtId;//不用,只是留作纪念
			start();
		}

		/**
		 * Builds the request from globaldata and the current pageIndex, runs it on this thread,
		 * and posts the outcome to handler.
		 */
		public void callWeb() {
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			final String CallTime = df.format(new Date());
			// 校验码: 时间戳加密码的MD5
		    String md5d = null;
			try {
				// ValidCode is the MD5 of the call timestamp followed by
				// globaldata.gPasswardString; if hashing throws, md5d stays null and is sent that
				// way.
				md5d = MD5util.getStringMD5String(CallTime+globaldata.gPasswardString);  //source string is sensitive
			} catch (IOException e) {
				e.printStackTrace();
			}
			SoapSerializationEnvelope envelope = null;
			//除查询时间外默认为全部
			String UserNameString = globaldata.gUserNameString;
			// Whole days are covered: the start date gets midnight and the end date the last
			// second of its day.
			String startTimeString = globaldata.gsetupStartString+"T00:00:00";
			String endTimeString = globaldata.gsetupEndString+"T23:59:59";
			String mPageIndex = Integer.toString(pageIndex);
			String mNumPerPage = "40"; // 每页40条
			//检测当前语言
			String currentLaguage = "CHS";
			// Any default language other than zh asks the service for ENG results.
			if(!Locale.getDefault().getLanguage().equals("zh")){
				currentLaguage = "ENG";
			}
			//分配参数名
			String[] propertyList = new String[] { "UserName", "TimeStamp", "PhoneNo",
			                     "StartTime", "EndTime", "LineID",
			                     "DpuID", "DotID", "PageIdx",
			                     "NumPerPage","Language","ValidCode"}; 
			//分配参数值
			Object[] propertyValuesList = new Object[] { UserNameString, CallTime, null,
													  startTimeString, endTimeString, "-1",
													  "-1", "-1", mPageIndex,
													  mNumPerPage, currentLaguage, md5d};
			// Values line up by position with propertyList: PhoneNo is null and LineID, DpuID and
			// DotID are fixed at -1, so only the time range, page and language vary per call.
			WebserviceUtiler callservices = new WebserviceUtiler(globaldata.NAMESPACE, "GetVisitorTransCardLog",globaldata.webServerURLString, propertyList, propertyValuesList);
			/* 获取结果*/
			try {
				envelope = callservices.getWebServicesReturner();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			String resultString = null;
			try {
				// If the call threw above, envelope is still null, this line throws, and the catch
				// posts what 3 so the handler shows the failure dialog. A null response posts
				// nothing.
				if (envelope.getResponse() != null) {
					resultString = envelope.bodyIn.toString();

					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();
					message.what = 1;
					bundle.putString("message", resultString);
					message.setData(bundle);
					handler.sendMessage(message);
				} else {
					System.out.println(" vote faile");
				}
			} catch (Exception e) {
				System.out.println("IO error");

				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				message.what = 3;
				bundle.putString("error", e.getMessage());
				message.setData(bundle);
				handler.sendMessage(message);
				e.printStackTrace();
			}

		}
		public void run() {
			super.run();

			callWeb();
		}
		
	}
	//使用Sax解析网络传回的日志数据
    public static class SAXXmlService extends DefaultHandler {
    	/**
    	 * Static so getTransCardInfos can return it after parsing; startDocument replaces it with
    	 * a new list on each parse.
    	 */
    	private static ArrayList<TransCarddata> transCarddataArr;
    	private TransCarddata transCarddata = null;
    	private String currentTag = null;
    	private StringBuffer soapResults;
        public int errcode;
		public static ArrayList<TransCarddata> getTransCardInfos(String tmpString)
				throws Exception {
			//从工厂获取实例
			SAXParserFactory factory = SAXParserFactory.newInstance();
			//实例化解析器对象
			SAXParser parser = factory.newSAXParser();
			//实例化解析处理器
			SAXXmlService saxXmlService = new SAXXmlService();
			// Parsing runs synchronously on the caller's thread, here the main thread via
			// QueryReturnHandler.
			parser.parse(globaldata.readXmlInputStream(tmpString),
					saxXmlService);
			// when xml is right, return 
			return transCarddataArr;
		}

		//解析准备
		public void startDocument() throws SAXException {
			super.startDocument();
			transCarddataArr = new ArrayList<TransCarddata>();
		}
		
		/**
		 * An Item element starts a new record; every element resets the text buffer so only its
		 * own character data is collected.
		 */
		public void startElement(String uri, String localName, String qName, 
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Item")) {
				transCarddata = new TransCarddata();
			}
			this.currentTag = localName;
			// 将char字符串缓冲区位置复位
			this.soapResults = new StringBuffer();
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// soapResults is null at a closing tag that follows another closing tag, such as Item,
			// so field handling runs only for elements that hold text directly.
			if (this.soapResults != null) {
				String valueString = soapResults.toString();
				if ("ErrCode".equalsIgnoreCase(currentTag))
					errcode = Integer.parseInt(valueString);
				else
				if("TotalPage".equalsIgnoreCase(currentTag)) {
					// Besides storing the page count, decides load-more: with TotalPage 2 and
					// pageIndex 1 the flag becomes true, and on page 2 it becomes false.
					endPageNo = Integer.parseInt(valueString);
					if (endPageNo > pageIndex)
						SetPullDownViewFlag = true;
					else
						SetPullDownViewFlag = false;
				}
				else
				if ("TotalRecord".equalsIgnoreCase(currentTag))
					totalRecordsString = valueString;
				else
				if ("EVTime".equalsIgnoreCase(currentTag)) {
					// The two helpers turn a yyyy-MM-dd HH:mm:ss value into yy-MM-dd HH:mm:ss,
					// dropping the first two year digits.
					Date EVTimeTmp = strToDateLong(valueString);
					valueString = dateToStrLong(EVTimeTmp);
					transCarddata.seteVTimeString(valueString);
				}
				else
				if ("LineID".equalsIgnoreCase(currentTag)) {
					transCarddata.setLineidString(valueString);
				}
				else
				if ("LineName".equalsIgnoreCase(currentTag)) {
					transCarddata.setLineNameString(valueString);
				}
				else
				if ("DPUID".equalsIgnoreCase(currentTag)) {
					transCarddata.setdPUIDString(valueString);
				}
				else
				if ("DPUName".equalsIgnoreCase(currentTag)) {
					transCarddata.setdPUNameString(valueString);
				}
				else
				if ("DotID".equalsIgnoreCase(currentTag)) {
					transCarddata.setDotIDString(valueString);
				}
				else
				if ("DotName".equalsIgnoreCase(currentTag)) {
					transCarddata.setDotNameString(valueString);
				}
				else
				if ("CardNO".equalsIgnoreCase(currentTag)) {
					transCarddata.setCardNOString(valueString);
				} 
				else
				if ("PersonnalID".equalsIgnoreCase(currentTag)) {
					transCarddata.setPersonnalIDString(valueString);
				}
				else
				if ("PersonnalCode".equalsIgnoreCase(currentTag)) {
					transCarddata.setPersonnalCodeString(valueString);
				}
				else
				if ("PersonnalName".equalsIgnoreCase(currentTag)) {
					transCarddata.setPersonnalNameString(valueString);
				}
				else
				if ("DeptName".equalsIgnoreCase(currentTag)) {
					transCarddata.setDeptNameString(valueString);
				}
				else
				if ("EVCode".equalsIgnoreCase(currentTag)) {
					transCarddata.seteVCodeString(valueString);
				}
				else
				if ("EVName".equalsIgnoreCase(currentTag)) {
					transCarddata.seteVNameString(valueString);
				}
				else
				if ("AddressName".equalsIgnoreCase(currentTag)) {
					transCarddata.setAddressNameString(valueString);
				}
				else
				if ("Description".equalsIgnoreCase(currentTag)) {
					transCarddata.setDescriptionString(valueString);
				}
			}
			// The finished record is added at its closing tag, so records keep document order.
			if (localName.equals("Item")) {
				transCarddataArr.add(transCarddata);
				transCarddata = null;
			}
			this.currentTag = null;
			this.soapResults = null;
		}

		/**
		 * parse with a ParsePosition returns null instead of throwing when the text does not match
		 * the pattern.
		 */
		public static Date strToDateLong(String strDate) 
		{
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = formatter.parse(strDate, pos);
				return strtodate;
			} catch (Exception e) {
				return null;
			}
		}

		public static String dateToStrLong(java.util.Date dateDate) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yy-MM-dd HH:mm:ss");
				String dateString = formatter.format(dateDate);
				return dateString;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Character data for one element can arrive over several calls, so it is appended rather
		 * than assigned; text outside an open leaf element is ignored because currentTag is null
		 * then.
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (this.currentTag != null) 
			{
				String valueString = new String(ch, start, length);
				this.soapResults.append(valueString); 
			}
		}

		public void endDocument() throws SAXException {}
    }

}
