/*
 * Shows the signed-in user's visitor list in a pull-down list and opens CreateVisitorActivity to
 * add a visitor or edit the one that was tapped. A SearchQueryThread calls the QryVisitorList SOAP
 * method off the UI thread and posts the reply to QueryReturnHandler. That handler runs on the UI
 * thread, parses the XML with SAXXmlService and rebuilds two parallel lists: the records in
 * objsvisitorlist and their display rows in listItem. The isLoadFlagBoolean flag is set when a
 * query starts and cleared when its reply or error is handled, so refresh and resume do not start
 * a second query while one is running.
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
import com.zallelio.xmldata.VisitorListdata;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class VisitorListActivity extends Activity implements PullDownListView.OnRefreshListioner{
	private Button mCancelButton;
	private Button mbt_goVisitEdit;
	private ProgressBar mProgressBar;
	private PullDownListView mPullDownView;
	/**
	 * Used only to delay the refresh and load-more callbacks; query results arrive through
	 * QueryReturnHandler instead.
	 */
	private Handler mHandler = new Handler();
	private Boolean isLoadFlagBoolean = false;
	/**
	 * Static, so it is shared across instances; init replaces it with a new list. Its index i
	 * matches row i of listItem because both are rebuilt together in one pass.
	 */
	public static ArrayList<VisitorListdata> objsvisitorlist;

	private SimpleAdapter listItemAdapter;			// 适配器
	private ListView mvisitor_Listevents;
	private ArrayList<HashMap<String, Object>> listItem;    // 存放文字信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(getWindow());		
		setContentView(R.layout.activity_visitor_list);
		this.findViewById();
		this.setListener();
		this.init();
		
		// The list widget found in findViewById is replaced below by the pull-down view's own
		// inner list, and only that list gets the adapter and listeners.
		mPullDownView =findViewById(R.id.sreach_vistor_list);
		
		mPullDownView.setRefreshListioner(this);
		
		mvisitor_Listevents = mPullDownView.mListView;

        mPullDownView.setMore(false);
        
        listItem = new ArrayList<HashMap<String, Object>>();
        
        listItemAdapter = new SimpleAdapter(this,listItem,// listItem 数据源
				R.layout.list_items, // ListItem 的 XML实现
			          
				new String[] {"ItemTitle","ItemText"}, // listItem 数据源的key
			          
				new int[] {R.id.ItemTitle, R.id.ItemText}// list_items.xml布局文件中的ID
				);
		

		// 添加并且显示
		mvisitor_Listevents.setAdapter(listItemAdapter);
		
		
		// 添加点击
		mvisitor_Listevents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if( objsvisitorlist!=null && objsvisitorlist.size()>0)
				{
					// 列表第一行为下拉刷新头部
					globaldata.gSelectVisitorListdata = objsvisitorlist.get(position-1);
					
					globaldata.giOperateType =2;
					Intent intent= new Intent(VisitorListActivity.this,CreateVisitorActivity.class);
					startActivity(intent);
				}	  	
		    
			}
			
		});
		mvisitor_Listevents.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			}
		});
       
        

	}
	@Override
	public void onRefresh() {

	    // The query waits 1500 ms and is skipped if one is already running.
	    mHandler.postDelayed(new Runnable() {
            public void run() {
            	if(!isLoadFlagBoolean)
            	new SearchQueryThread(QueryReturnHandler).dostart(1);
            }

        }, 1500);
	}

	@Override
	public void onLoadMore() {
        // Only ends the load-more animation and fetches nothing; more-loading is also switched off
        // with setMore(false) after every reply.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mPullDownView.onLoadMoreComplete();
            }
        }, 1500);
	}
	
	@Override  
    public boolean onContextItemSelected(MenuItem menuItem){  
        return super.onContextItemSelected(menuItem);  
    } 
	/**
	 * findViewById
	 */
	private void findViewById() {
		this.mCancelButton = findViewById(R.id.visitlistuCancel);		
		this.mbt_goVisitEdit = findViewById(R.id.bt_addvisitor);		
		this.mProgressBar = findViewById(R.id.visitlistProgressBar);				
		this.mvisitor_Listevents = findViewById(R.id.list);
	}
	/**
	 * setListener
	 */
	private void setListener() {
		
		// Click event for back Button at bottom
		this.mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Click event for add visitor Button
		this.mbt_goVisitEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 globaldata.giOperateType =1;//create new
   	             Intent intent= new Intent(VisitorListActivity.this,CreateVisitorActivity.class);
   	             startActivity(intent);
			}
		});
		
	
		
	}
	
	/**
	 * Sets isLoadFlagBoolean on the UI thread via dostart before onResume runs, so the first
	 * onResume skips its query unless the reply has already been handled.
	 */
	private void init() {
		objsvisitorlist  = new ArrayList<VisitorListdata>();
		
		new SearchQueryThread(QueryReturnHandler).dostart(1);
	}
	
	@Override
	public void onResume() {
		// Reloads when returning from CreateVisitorActivity, so visitors added or edited there
		// appear in the list.
		if(!isLoadFlagBoolean)
        	new SearchQueryThread(QueryReturnHandler).dostart(1);
		super.onResume();
	}
	
	// handler
	Handler QueryReturnHandler= new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			
			 super.handleMessage(msg);
			
			// These resets come before the switch, so they run for success, failure and unknown
			// codes alike and re-enable the next query.
			mProgressBar.setVisibility(View.INVISIBLE);			
			
			 mPullDownView.onRefreshComplete();
	         mPullDownView.setMore(false);
	         isLoadFlagBoolean =false;
	         
			String returnvalue;
			switch (msg.what) {

			case 1:
				returnvalue = msg.getData().getString("message");
				// Keeps the text between the first "=" and the last ";". For a body printed as
				// "R{Result=<Data/>; }" this gives "<Data/>". If either mark is missing, substring
				// throws, outside the try, and nothing is parsed.
				returnvalue = returnvalue.substring(returnvalue.indexOf("=") + 1,returnvalue.lastIndexOf(";"));
				try
				{
					ArrayList<VisitorListdata> arrdata = SAXXmlService.getVisitorListInfos(returnvalue);
					// The parser keeps its result in a static field; clearing it here drops the
					// reference once the caller holds the list.
					SAXXmlService.visitorListdataArr= null;
					
					// The lists are cleared only after parsing succeeds, so a parse exception
					// leaves the previous rows on screen.
					objsvisitorlist.clear();
					listItem.clear();
					
					if(arrdata!=null)
					{
						objsvisitorlist.addAll(0, arrdata);
						
						  ArrayList<HashMap<String, Object>> tempLst = new ArrayList<HashMap<String, Object>>();
						  
						  StringBuffer sbTitleStringBuffer;
						  StringBuffer sbTextStringBuffer ;
						 
						  for(VisitorListdata cardinfo:arrdata){
							  
							  sbTitleStringBuffer= new StringBuffer();
							  // The title is the user name plus a localized suffix, and the text
							  // is "  begin~ end", for example "  0900~ 1700" when the server
							  // sends those strings.
							  sbTitleStringBuffer.append(cardinfo.getVisitorUserNameString()+" "+getString(R.string.gsVisitorString));							  
							  
							  sbTextStringBuffer= new StringBuffer();
							  sbTextStringBuffer.append("  "+cardinfo.getVisitorBeginTimeStirng()+"~ "+cardinfo.getVisitorEndTimeString() );
							  
							  HashMap<String, Object> map = new HashMap<String, Object>();
							  map.put("ItemTitle", sbTitleStringBuffer);
							  map.put("ItemText", sbTextStringBuffer);
							  tempLst.add(map);							  
						  }	
						  listItem.addAll(0, tempLst);
						  
						  listItemAdapter.notifyDataSetChanged();	
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}	

				break;
			case 3: // if Exception,show info
				
				// No dialog is built for an activity that is already finishing.
				if (isFinishing()) break;
				TextView title = new TextView(VisitorListActivity.this);                 
                   title.setText(getString(R.string.gsPrompt));             
                   title.setPadding(0, 25, 0, 0);             
                   title.setGravity(Gravity.CENTER);             
                   title.setTextSize(18);             
                   title.setTextColor(Color.BLACK); 
				
                   AlertDialog alertDialog = new AlertDialog.Builder(VisitorListActivity.this,R.style.AlertDialogCustom)			                   
		                   .setCustomTitle(title)
						.setMessage(getString(R.string.gsTestConnectFailed))
						.setNegativeButton(
								getString(R.string.ucancel),
								new SureClickListener())
						
						.show();
				alertDialog.getWindow() .setBackgroundDrawableResource(R.drawable.shape_bg_waring);
				break;

			default:
				break;
			
					
			}

		};

	}; 
	
	/**
	 * Does nothing on click; the negative button just lets AlertDialog dismiss itself.
	 */
	class SureClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {

		}
	}
	/**
	 * Turns the QryVisitorList XML into VisitorListdata records, one per Item element. Each field
	 * element's text is collected in soapResults and stored on the current record when the element
	 * ends.
	 */
	public static class SAXXmlService extends DefaultHandler {
		public int errcode;// 0
	
		
		/**
		 * Static so the static getVisitorListInfos can return the list this handler built;
		 * concurrent parses would share it.
		 */
		private static ArrayList<VisitorListdata> visitorListdataArr;
		private VisitorListdata visitorListdata = null;
		private String currentTag = null;
		private StringBuffer soapResults;
		

		/**
		 * 解析xml返回生成访客信息列表
		 * @param xml
		 * @return
		 * @throws Exception 
		 */
		public static ArrayList<VisitorListdata> getVisitorListInfos(String xml) throws Exception{
			SAXParserFactory factory = SAXParserFactory.newInstance();
	        SAXParser parser = factory.newSAXParser();
	        SAXXmlService handler = new SAXXmlService();
	        parser.parse(globaldata.readXmlInputStream(xml), handler);
	        return  visitorListdataArr;
		}
		@Override
		public void startDocument() throws SAXException {		
			super.startDocument();
			// Resets the result per document, so XML with no Item elements yields an empty list,
			// not null.
			visitorListdataArr = new ArrayList<VisitorListdata>();		
		}
		
		//处理XML开始部分
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				super.startElement(uri, localName, qName, attributes);
		         // The Item match is case-sensitive, while field names below are matched ignoring
		         // case.
		         if(localName.equals("Item")){
		             visitorListdata = new VisitorListdata();
		         }
		         this.currentTag = localName;
		         // The text buffer restarts at every start tag, so only the text inside the
		         // innermost element is kept.
		         soapResults = new StringBuffer();
							
			}
			
			//处理XML结束部分
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {			
				super.endElement(uri, localName, qName);

				if (soapResults != null) {
					String tempString = soapResults.toString();
					// Field tags are expected inside an Item, since they are written to the record
					// that the enclosing Item created.
					if ("ErrCode".equalsIgnoreCase(this.currentTag)) {
						errcode = Integer.parseInt(tempString);						
					} else if ("CardNo".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorCardNoString(tempString);
					} else if ("PhoneNo".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorPhoneNoString(tempString);
					} else if ("IDCardNo".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorIDCardNoString(tempString);
					} else if ("UserName".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorUserNameString(tempString);
					} else if ("CreateTime".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorCreateTimeString(tempString);
					} else if ("BeginTime".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorBeginTimeStirng(tempString);
					} else if ("EndTime".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorEndTimeString(tempString);
					} else if ("IsLimitTimes".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorIsLimitTimesString(tempString);
					} else if ("TotalTimes".equalsIgnoreCase(this.currentTag)) {
						this.visitorListdata.setVisitorLimitTimesString(tempString);					
					}
				}
				
				// After any end tag, characters() ignores text until the next start tag, so
				// whitespace between elements is not collected.
				this.currentTag = null;
				soapResults = null;

				// Checked after the field handling, so the finished record is appended only when
				// its Item closes.
				if (localName.equals("Item")) {
					visitorListdataArr.add(visitorListdata);
					this.visitorListdata = null;
				}
			}
			
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {			
				super.characters(ch, start, length);
				if (this.currentTag != null) {
					String chars = new String(ch, start, length);
					this.soapResults.append(chars);
				}
			}

			
			@Override
			public void endDocument() throws SAXException {			
				super.endDocument();
			}
		
	}

	/**
	 * A Thread can be started only once, so every query creates a new instance.
	 */
	public class SearchQueryThread extends Thread {
		public Handler handler;

		public int vtId;// query type

		/**
		 * Must be called on the UI thread because it sets the flag and shows the progress bar
		 * before the network work begins in run().
		 */
		public void dostart(int id)
		{
			isLoadFlagBoolean = true;
			mProgressBar.setVisibility(View.VISIBLE);	
			vtId = id;
			this.start();
		}

		public SearchQueryThread(Handler hd) {
			handler = hd;
		}

		public void callWeb() {
			final String METHOD_NAME;

			String timeStampString = null;
			WebserviceUtiler sWebserviceUtiler;
			
			// Only query type 1 builds a request; any other value returns without sending a
			// message.
			if (1 == vtId) {
				METHOD_NAME = "QryVisitorList";
				
				// A 14-digit local timestamp. ValidCode is the MD5 of this timestamp joined to the
				// stored password, so the server can check both without the password being sent.
				// If hashing throws, ValidCode is sent as null.
				timeStampString =new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				
				String validCodeString = null;
				try {
					validCodeString = MD5util.getStringMD5String(timeStampString
																				+ globaldata.gPasswardString);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				String[] namesStrings = { "UserName", "TimeStamp", "ValidCode" };
				Object[] valuesArray = { globaldata.gUserNameString,
						timeStampString, validCodeString

				};
				
				sWebserviceUtiler = new WebserviceUtiler(globaldata.NAMESPACE, METHOD_NAME,globaldata.webServerURLString, namesStrings,valuesArray);

				SoapSerializationEnvelope envelope = null;
				try {
					envelope = sWebserviceUtiler.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}

				// If the call above threw, envelope is still null and the call here throws, so the
				// catch below reports it as message 3.
				try {
					if (envelope.getResponse() != null) {

						String resultString = envelope.bodyIn.toString();

						Message message = handler.obtainMessage();
						Bundle bundle = new Bundle();

						message.what = 1;
						bundle.putString("message", resultString);
						message.setData(bundle);
						handler.sendMessage(message);

					} else {
						// A null response only prints a line; no message is sent.
						System.out.println(" vote faile");
					}
				} catch (Exception e) {
					System.out.println("IO error");

					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();

					// Only the code 3 is read by the handler; the "error" text is carried but not
					// shown.
					message.what = 3;
					bundle.putString("error", e.getMessage());
					message.setData(bundle);
					handler.sendMessage(message);

					e.printStackTrace();

				}
			}
		}

		@Override
		public void run() {
			super.run();
			callWeb();
		}
	}
	
	
}
