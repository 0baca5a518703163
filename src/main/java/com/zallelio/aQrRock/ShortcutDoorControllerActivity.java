/*
 * Fetches the user's door controllers from a SOAP web service on a background thread and shows
 * them in a pull-to-refresh list. SearchQueryThread.callWeb signs each request with an MD5 of a
 * timestamp plus the stored password, then posts a message to QueryReturnHandler: what=1 with the
 * response body text, or what=3 when any exception occurs. The handler cuts the XML out of that
 * text, parses it with SAXXmlService into ControlListdata objects, stores them in the static
 * objsControllers and rebuilds the rows. isLoadFlagBoolean keeps a pull-down refresh from starting
 * a second query while one is still pending. Tapping a row stores the chosen controller in
 * globaldata and opens ShortcutOpenDoorActivity, and onResume rebuilds the rows from the cached
 * list.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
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
import com.zallelio.xmldata.ControlListdata;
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

public class ShortcutDoorControllerActivity extends Activity implements PullDownListView.OnRefreshListioner
{
	/**
	 * Static, so the list outlives this instance; each parse replaces it as a whole, and the item
	 * click handler and onResume both read it.
	 */
	public static ArrayList<ControlListdata> objsControllers;//这里再保存一份

	private ProgressBar mSearchProgressBar;
	private Button mCancelButton;
	private ListView mControlListView;//这个是内置的一个ListView
	private PullDownListView mPullDownView;//这个是外部封装的自定义PullDownView对象,之后设置里面封装的ListView为mControlListView
	private ArrayList<HashMap<String, Object>> listItem;// 存放文字、图片信息
	private SimpleAdapter listItemAdapter;// 适配器
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(getWindow());
		setContentView(R.layout.activity_shortcut_door_controller);
		// These must run in this order, because init shows the progress bar that findViewById
		// binds and then starts the first query.
		findViewById();
		setListener();
		init();
		
		mPullDownView = findViewById(R.id.sreach_control_list);
		mPullDownView.setRefreshListioner(this);// 数据刷新监听
		// Replaces the list view bound in findViewById with the one held inside the pull-down
		// wrapper, so the adapter and listeners below are attached to the wrapper's list.
		mControlListView = mPullDownView.mListView;// 填充ListView,来自于自定义的PullDownView,来自于自定义PullDownView里的ListView成员
		mPullDownView.setMore(false);
		
		listItem = new ArrayList<HashMap<String, Object>>();// 初始化ArrayList
		// 创建一个SimpleAdapter，用来制定该Adapter中的每行的组建
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.list_items,
				new String[] { "ItemTitle", "ItemText" }, new int[] {	R.id.ItemTitle, R.id.ItemText });
		// Row values are StringBuffers; SimpleAdapter binds each one to its TextView through
		// toString.
		mControlListView.setAdapter(listItemAdapter);
		
		// 添加及其点击ListView某一项所触发的事件
		mControlListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(objsControllers != null && objsControllers.size() > 0)
				{
					// Subtracts one from the position before indexing the cached list, so row
					// position 1 maps to the first controller. When the list is empty the next
					// activity still starts, and whatever selection globaldata already holds is
					// left in place.
					globaldata.gSelectControlListdata = objsControllers.get(position - 1);
				}
				Intent intent = new Intent(ShortcutDoorControllerActivity.this, ShortcutOpenDoorActivity.class);
				startActivity(intent);
			}
		});
		mControlListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}

	/**
	 * Created on the main thread, so both delayed runnables below run on the main thread, where
	 * isLoadFlagBoolean is also written.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onRefresh()
	{
		// After a 1.5 s delay, starts a new query only if none is in flight. QueryReturnHandler
		// clears the flag when any result message arrives.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(!isLoadFlagBoolean)
				{
					isLoadFlagBoolean = true;
					// The flag is set before the thread starts, so a second pull before the reply
					// comes back is ignored.
					new SearchQueryThread(QueryReturnHandler).dostart(1);
				}
			}
		}, 1500);
	}

	private void findViewById()
	{
		mSearchProgressBar = findViewById(R.id.searchProgressBar);
		mControlListView = findViewById(R.id.list);
		mCancelButton = findViewById(R.id.uCancel);
	}

	private void setListener()
	{
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	private void init()
	{
		// Starts with an empty list, so onResume, which runs right after onCreate, finds size 0
		// and leaves the rows empty until the first reply arrives.
		objsControllers = new ArrayList<ControlListdata>();
		mSearchProgressBar.setVisibility(View.VISIBLE);
		new SearchQueryThread(QueryReturnHandler).dostart(1);
		isLoadFlagBoolean = true;
	}

	@Override
	public void onLoadMore()
	{
		// Load-more is switched off with setMore(false); this callback only hides the footer after
		// 1.5 s and fetches nothing.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mPullDownView.onLoadMoreComplete();// 记得把刷新的footerView隐藏
			}
		}, 1500);
	}

	@Override
	public void onResume()
	{
		// Rebuilds the rows from the cached list each time this screen returns, so the shortcut
		// star reflects settings saved elsewhere. It does nothing while the list is null or empty.
		if(objsControllers != null && objsControllers.size() > 0)
		{
			listItem.clear();
			SharedPreferences settings = getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE); // 取控制器参数
			String shortcutlineid = settings.getString("ShortcutLineID", "");
			String shortcutdpuid = settings.getString("ShortcutDPUID", "");
			for(ControlListdata acontrollerlist : objsControllers)
			{
				//构造显示的字符串
				StringBuffer strname = new StringBuffer();
				strname.append(acontrollerlist.getdPUNameString());
				if(!shortcutlineid.equals("") && shortcutlineid.equals(acontrollerlist.getLineidString()) && shortcutdpuid.equals(acontrollerlist.getdPUIDString()))
				{
					strname.append("        *  ");
				}
				StringBuffer strtype = new StringBuffer();
				strtype.append(acontrollerlist.getModelString());
				// Version, connection state and IP are each appended after two spaces, and only
				// when non-null. Connected must equal "True" exactly, so any other non-null value
				// shows the offline text. Example: model "X", version null, Connected "True" and
				// IP null give "X  " followed by the online string.
				if(acontrollerlist.getVersionString() != null)
					strtype.append("  " + acontrollerlist.getVersionString());
				
				if(acontrollerlist.getConnectedString() != null)
				{
					if(acontrollerlist.getConnectedString().equals("True"))
						strtype.append("  " + getString(R.string.gsOnLine));
					else
						strtype.append("  " + getString(R.string.gsNotOnLine));
				}
				if(acontrollerlist.getDpuIPString() != null)
					strtype.append("  " + acontrollerlist.getDpuIPString());
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTitle", strname);
				map.put("ItemText", strtype);
				listItem.add(map);
			}
			
			// 通知列表控件数据有变动
			listItemAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	/**
	 * Guards against overlapping queries; set by init and onRefresh, and cleared only in
	 * handleMessage.
	 */
	private Boolean isLoadFlagBoolean = false;
	Handler QueryReturnHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every reply, success or error, hides the spinner, ends the pull-refresh animation
			// and clears the load flag before the message type is checked.
			super.handleMessage(msg);
			mSearchProgressBar.setVisibility(View.INVISIBLE);
			mPullDownView.onRefreshComplete();
			mPullDownView.setMore(false);
			isLoadFlagBoolean = false;
			switch (msg.what)
			{
			case 1:
				String result = msg.getData().getString("message");
				// Keeps the text between the first '=' and the last ';' of the body string. For a
				// body printed as a{b=X; }, this yields X.
				String soapresult = result.substring(result.indexOf("=") + 1, result.lastIndexOf(";"));

				try
				{
					// The assignment happens only after parsing returns, so a parse exception
					// leaves objsControllers and the current rows unchanged.
					objsControllers = SAXXmlService.getControlListInfos(soapresult);
					listItem.clear();
					SharedPreferences settings = getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE); // 取控制器参数
					String shortcutlineid = settings.getString("ShortcutLineID", "");
					String shortcutdpuid = settings.getString("ShortcutDPUID", "");
					for(ControlListdata acontrollerlist : objsControllers)
					{
						//构造显示的字符串
						StringBuffer strname = new StringBuffer();
						strname.append(acontrollerlist.getdPUNameString());
						if(!shortcutlineid.equals("") && shortcutlineid.equals(acontrollerlist.getLineidString()) && shortcutdpuid.equals(acontrollerlist.getdPUIDString()))
						{
							strname.append("        *  ");
						}
						StringBuffer strtype = new StringBuffer();
						strtype.append(acontrollerlist.getModelString());
						if(acontrollerlist.getVersionString() != null)
							strtype.append("  " + acontrollerlist.getVersionString());
						
						if(acontrollerlist.getConnectedString() != null)
						{
							if(acontrollerlist.getConnectedString().equals("True"))
								strtype.append("  " + getString(R.string.gsOnLine));
							else
								strtype.append("  " + getString(R.string.gsNotOnLine));
						}
						if(acontrollerlist.getDpuIPString() != null)
							strtype.append("  " + acontrollerlist.getDpuIPString());						
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemTitle", strname);
						map.put("ItemText", strtype);
						listItem.add(map);						
					}
					
					// 通知列表控件数据有变动
					listItemAdapter.notifyDataSetChanged();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (SAXException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// Sent by callWeb for any exception, including the case where the call itself failed
			// and left the envelope null.
			case 3:
				Toast.makeText(ShortcutDoorControllerActivity.this, getString(R.string.gsServerUnsupportString), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Each instance runs one query and reports back only through the handler it was given.
	 */
	public class SearchQueryThread extends Thread
	{
		public int vtId;
		// 定义Handler对象
		public Handler handler;

		// 定义构造方法，传入handler对象
		public SearchQueryThread(Handler handler)
		{
			this.handler = handler;
		}

		/**
		 * A Thread can be started only once, so every query needs a new SearchQueryThread.
		 */
		public void dostart(int rtId)
		{
			this.vtId = rtId;
			this.start();
		}

		public void callWeb()
		{
			Date currentTime = new Date();
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");  
		    // The yyyyMMddHHmmss pattern gives a 14-digit local-time stamp, which is sent as
		    // TimeStamp and also hashed into ValidCode.
		    String timestamp = formatter.format(currentTime);

			String validcode = null;
			try
			{
				// If hashing throws, validcode stays null and the request is still sent with that
				// null value.
				validcode = MD5util.getStringMD5String(timestamp + globaldata.gPasswardString);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}	
			
			// 使用soap访问webservice
			// 指定WebService调用的方法名
			String methodName = "GetControllers";

			String[] propertyName = { "UserName","TimeStamp","LineID","DpuID","ValidCode" };
			Object[] propertyValue = { globaldata.gUserNameString,timestamp,"-1","-1",validcode };
			// 调用WebService
			WebserviceUtiler utiler = new WebserviceUtiler(globaldata.NAMESPACE, methodName, globaldata.webServerURLString, propertyName, propertyValue);
			SoapSerializationEnvelope soapEnvelope = null;
			try
			{
				soapEnvelope = utiler.getWebServicesReturner();
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
			}
			// soapEnvelope 为 null 时下面会抛出异常，按错误处理
			try
			{
				if (soapEnvelope.getResponse() != null)
				{

					// The body's toString text is what the handler later trims at '=' and ';'
					// before parsing.
					String str_return = soapEnvelope.bodyIn.toString();// 从SoapEnv 中提取返回的数据，转成string

					// bundle是为了给message添加data的额外信息值
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 1;
					b.putString("message", str_return);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				else
				{
					System.out.println(" vote faile");
				}
			}
			catch (Exception e)
			{
				System.out.println("IO error");
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				msg.what = 3;
				b.putString("error",e.getMessage());
				msg.setData(b);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
		
		@Override
		public void run()
		{
			super.run();
			callWeb();
		}
	}

	/**
	 * A SAX handler that turns each Item element into one ControlListdata. Its result list is
	 * static so that the static entry point can return it after parse completes.
	 */
	public static class SAXXmlService extends DefaultHandler
	{
		private ControlListdata controlListdata = null;
		private String currentTag = null;
		private static ArrayList<ControlListdata> controlListdatasArr;
		public int errcode;
		private StringBuffer soapResults;

		public static ArrayList<ControlListdata> getControlListInfos(String objlistresponse) throws Exception
		{
			// 解析控制器列表返回的 XML，每个 Item 元素生成一个 ControlListdata

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SAXXmlService sh = new SAXXmlService();
			parser.parse(globaldata.readXmlInputStream(objlistresponse), sh);
	
			// Returns the list that startDocument created and that endElement filled during this
			// parse.
			return controlListdatasArr;
		}

		/**
		 * 在开始解析 XML 文件前被调用
		 * this is the first callback method called. It's used for general set-up, not for element-specific processing. 
		 */
		public void startDocument() throws SAXException
		{
			super.startDocument();
			// A new list at each document start keeps earlier parses' records out of this result.
			controlListdatasArr = new ArrayList<ControlListdata>();
	
		}
	
		/**
		 * 在解析到每一个开始标签时被调用 this is a structure event, called before the content itself, 
		 * attributes, is available, or any nested elements have been parsed. 
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
	
			// 以下的依据ControlListdata的Tag标签进行数据读取
			if (localName.equals("Item"))
			{
				// Opens a new record; the child field elements that follow write into it until the
				// matching Item end tag.
				controlListdata = new ControlListdata();
			}
	
			this.currentTag = localName;
	
			// A new buffer at every start tag means only text after the most recent start tag is
			// collected.
			this.soapResults = new StringBuffer();
		}
	
		/**
		 *在解析到每一个结束标签时被调用， this is the counterpart to startElement().
		 * Most SAX applications only make use of this callback 
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			
			if (currentTag != null)
			{
				// Assigns the text of the element just closed. For example, <DPUName>Gate
				// A</DPUName> calls setdPUNameString("Gate A"). Field tags are matched ignoring
				// case, while Item is matched exactly.
				String valueString = soapResults.toString();
				if ("ErrCode".equalsIgnoreCase(this.currentTag))
				{
					// Non-numeric ErrCode text throws NumberFormatException, which stops the parse
					// and ends up in the handler's catch blocks.
					errcode = Integer.parseInt(valueString);
				}
				else if ("LineID".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setLineidString(valueString);
				}
				else if ("LineName".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setLineNameString(valueString);
				}
				else if ("DPUID".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setdPUIDString(valueString);
				}
				else if ("DPUName".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setdPUNameString(valueString);
				}
				else if ("DpuIP".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setDpuIPString(valueString);
				}
				else if ("DoorCount".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setDoorCountString(valueString);
				}
				else if ("DpuType".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setDpuTypeString(valueString);
				}
				else if ("Model".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setModelString(valueString);
				}
				else if ("Version".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setVersionString(valueString);
				}
				else if ("HostName".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setHostNameString(valueString);
				}
				else if ("IsLiftCtrl".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setIsLiftCtrlString(valueString);
				}
				else if ("IsTimeCtrl".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setIsTimeCtrlString(valueString);
				}
				else if ("IsLinkCtrl".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setIsLinkCtrlString(valueString);
				}
				else if ("SupportTempCard".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setSupportTempCardString(valueString);
				}
				else if ("SupportSuperPIN".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setSupportSuperPINString(valueString);
				}
				else if ("Connected".equalsIgnoreCase(this.currentTag))
				{
					controlListdata.setConnectedString(valueString);
				}
			}
			// Clearing both fields means a parent's end tag that follows a child's end tag, such
			// as Item's, assigns nothing.
			this.currentTag = null;
			this.soapResults = null;
	
			// 判断是否 ControlListdata 元素结束
			if (localName.equals("Item"))
			{
				// Stores the finished record only when the exact Item end tag is reached.
				controlListdatasArr.add(controlListdata);
				controlListdata = null;
			}
		}
	
		/**
		 * 在遇到xml文档字符时被调用
		 * 
		 * @param ch
		 *            xml文档的字符
		 * @param start
		 *            起始处
		 * @param length
		 *            读取的字符长度
		 */
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Text is kept only while an element is open and its end tag has not yet been seen, so
			// whitespace after an end tag is dropped. The parser may deliver one value in several
			// chunks, which is why the text is appended.
			if (currentTag != null)
			{
				String valueString = new String(ch, start, length);
				soapResults.append(valueString);
			}
		}
	
		/**
		 * 在完成整个文档的解析后被调用
		 */
		public void endDocument()
		{
			
		}
		
	}

}
