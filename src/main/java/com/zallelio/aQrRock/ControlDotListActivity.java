/*
 * Shows a pull-to-refresh list of control points fetched from a SOAP web service, and lets the
 * user send a remote door-open request for a tapped point or for a shortcut point stored in shared
 * preferences. Each request runs on a new SearchQueryThread: code 1 fetches the list and code 2
 * sends the door request. The thread posts the raw SOAP body back to QueryReturnHandler on the
 * main thread with what = 1, 4 or 3 (failure). There the payload is cut out of the body and parsed
 * by the SAXXmlService handler. The handler fills the static objsControlDots list and the adapter
 * rows, or reads the static errorcode, which picks the toast. The isLoadFlagBoolean flag stops a
 * second request from starting while one is in flight.
 */
package com.zallelio.aQrRock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.widget.PullDownListView;
import com.zallelio.xmldata.ControlDotListdata;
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

@SuppressWarnings("unused")
public class ControlDotListActivity extends Activity implements PullDownListView.OnRefreshListioner {
	/**
	 * Set twice in onCreate: first from R.id.list, then replaced by the inner list of the
	 * pull-down view, which is the one that gets the adapter.
	 */
	private ListView mControlDotListView;
    private PullDownListView mPullDownView; 
	private ProgressBar mProgressBar;
    private Button mCancelButton,mShortcutOpenDoorButton;
    
	/**
	 * Backing rows for listItemAdapter; each map holds "ItemTitle" (dot name) and "ItemText" (two
	 * spaces plus the DPU name), matching the adapter's from-keys.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
    private SimpleAdapter listItemAdapter;
    
    /**
     * Target of a code-2 request; callWeb reads its line, DPU and dot IDs on the worker thread, so
     * it must be set before dostart(2).
     */
    private ControlDotListdata selectdoordotData;
        
    private Handler mHandler = new Handler();
    /**
     * True from dostart until QueryReturnHandler receives any message; item taps, refresh and the
     * shortcut button are ignored while it is set.
     */
    private Boolean isLoadFlagBoolean = false;
    
    
    /**
     * Static and index-aligned with listItem, so a tapped row maps to the dot at the same index.
     */
    public static ArrayList<ControlDotListdata> objsControlDots = new ArrayList<ControlDotListdata>();
    
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; every message
	 * first hides the progress bar, ends the pull-down refresh and clears the busy flag.
	 */
	@SuppressLint("HandlerLeak")
	Handler QueryReturnHandler = new Handler(){
		
	   @Override
	   public void handleMessage(Message msg) {
		   super.handleMessage(msg); 
		   mProgressBar.setVisibility(View.INVISIBLE);
		   
		   mPullDownView.onRefreshComplete();
		   mPullDownView.setMore(false);
		   isLoadFlagBoolean= false;

		   switch (msg.what) {
		   case 1: {
					Bundle bundle = msg.getData();
					String xml = bundle.getString("message");
					
					// Keeps the text between the first '=' and the last ';'; e.g. "A{B=<x/>; }"
					// gives substring(4, 8) = "<x/>", which is the XML handed to the parser.
					xml = xml.substring(xml.indexOf("=") + 1, xml.lastIndexOf(";"));
					try {
						@SuppressWarnings("unused")
						ArrayList<ControlDotListdata> datas = SAXXmlService.getControlDotListInfos( xml);
						// The returned list is still held in datas, so dropping the parser's
						// static reference does not lose the results.
						SAXXmlService.controlDotListdatasArr = null;
						// The old dots and rows are cleared only after parsing succeeds; on a
						// parse exception the previous list stays on screen.
						ControlDotListActivity.objsControlDots.clear();
						listItem.clear();//首先清空SimpleAdapter内容
						
						ControlDotListActivity.objsControlDots.addAll(0,datas);
						ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
						for (ControlDotListdata obj : datas) {
							StringBuffer dotname = new StringBuffer()
									.append(obj.getDotNameString());
							StringBuffer dpuNamesb = new StringBuffer()
									.append("  " + obj.getdPUNameString());
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ItemTitle", dotname);
							map.put("ItemText", dpuNamesb);
							newItems.add(map);
						}

						// Rows are added in the same order as objsControlDots so both lists stay
						// index-aligned.
						listItem.addAll(0, newItems);

						listItemAdapter.notifyDataSetChanged();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
		   }
		   case 3:
				// Skipping the dialog when the activity is finishing avoids showing a window for
				// an activity that is being torn down.
				if (isFinishing()) break;
				TextView title = new TextView(ControlDotListActivity.this);
        	    // 你可以根据需要去设置title
        	    title.setText(getString(R.string.gsPrompt));
        	    title.setPadding(0, 25, 0, 0);
        	    title.setGravity(Gravity.CENTER);
        	    title.setTextSize(18);
        	    title.setTextColor(Color.BLACK);
        	    // Failure dialog for what = 3; the "error" text put in the bundle by callWeb is
        	    // not read here.
        	    AlertDialog dialog = new AlertDialog.Builder(ControlDotListActivity.this,R.style.AlertDialogCustom)
					.setCustomTitle(title)
					.setMessage(getString(R.string.gsConnectFailed))
					.setNegativeButton(getString(R.string.ucancel),
							new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
        	    dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);//设置对话框背景
		        break;
			case 4: {
				Bundle bundle = msg.getData();
				String xml = bundle.getString("message");

				// Unlike case 1, this cuts at the first ';', so a payload containing ';' would be
				// truncated there.
				xml = xml.substring(xml.indexOf("=") + 1, xml.indexOf(";"));
				try {
					// errorcode is reset first so a response without an ErrCode element counts as
					// failure; getDealOKInfos returns ERROR_SUCCESS whenever parsing completes, so
					// the toast is chosen by the ErrCode value the parser stored. A non-numeric
					// ErrCode throws NumberFormatException, which the last catch turns into the
					// failure toast.
					errorcode = -1;
					@SuppressWarnings("unused")
					int OK = SAXXmlService.getDealOKInfos( xml);
					//处理成功
					if(OK == SAXXmlService.ERROR_SUCCESS){
						//远程开门设置成功
						if(errorcode == SAXXmlService.ERROR_SUCCESS){
							Toast.makeText(ControlDotListActivity.this, ControlDotListActivity.this.getString(R.string.gsRemoteDoorSuccess) , Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(ControlDotListActivity.this, ControlDotListActivity.this.getString(R.string.gsRemoteDoorFailed) , Toast.LENGTH_SHORT).show();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ControlDotListActivity.this, getString(R.string.gsRemoteDoorFailed), Toast.LENGTH_SHORT).show();
				} catch (SAXException e) {
					e.printStackTrace();
					Toast.makeText(ControlDotListActivity.this, getString(R.string.gsRemoteDoorFailed), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ControlDotListActivity.this, getString(R.string.gsRemoteDoorFailed), Toast.LENGTH_SHORT).show();
				}
				break;
			}

		default:
			break;
		}
	   }
   };

	/**
	 * init() starts the first fetch before listItem, the adapter and mPullDownView exist. This
	 * works because the reply is handled on the main looper, which cannot process it until
	 * onCreate returns.
	 */
	@SuppressWarnings("static-access")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    globaldata.setTranslucentStatus(getWindow());
		setContentView(R.layout.activity_controldotlist);

		findViewById();//初始化控件

		setListener();//设置监听器

		//初始化
		init();
		
        mPullDownView = findViewById(R.id.sreach_controldot_list);
        mPullDownView.setRefreshListioner(this);

		mControlDotListView = mPullDownView.mListView;
		// 默认不显示加载更多
		mPullDownView.setMore(false);
		
      //生成动态数组
        listItem = new ArrayList<HashMap<String, Object>>();

      //生成适配器的Item和动态数组对应的元素
        listItemAdapter = new SimpleAdapter(this, listItem,
                                          R.layout.list_opendoor_items,
                                          new String[] {"ItemTitle", "ItemText"},
                                          new int[] {R.id.ItemTitle, R.id.ItemText}
                                          );
        
        mControlDotListView.setAdapter(listItemAdapter);
        
        //添加点击
        mControlDotListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// Taps are ignored while a request is running or before any dots are loaded.
					if ((objsControlDots != null && objsControlDots.size() > 0) && !isLoadFlagBoolean) {
						// The position is reduced by one before indexing, so the row at position 1
						// selects objsControlDots entry 0.
						selectdoordotData = objsControlDots.get(position - 1);
						new SearchQueryThread(QueryReturnHandler).dostart(2);
				}
			}
		  });
        
        mControlDotListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {   
            public void onCreateContextMenu(ContextMenu menu, View v,   
                    ContextMenu.ContextMenuInfo menuInfo) {   
            }   
        });
        
	} //protected void onCreate(Bundle savedInstanceState) 

	/**
	 * pulldown刷新
	 */
	public void onRefresh() {
		// After a 1.5 s delay, a refresh starts a new list fetch unless another request is still
		// running.
		mHandler.postDelayed(new Runnable() {
			public void run() {
		        if(!isLoadFlagBoolean){
		        	isLoadFlagBoolean = true;
		        	new SearchQueryThread(QueryReturnHandler).dostart(1);
		        }
			}
		}, 1500);
	}

	/**
	 * 加载更多
	 */
	public void onLoadMore() {
		// 引用Handler使线程在1.5秒后才执行
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Only ends the load-more animation; no data is fetched.
				mPullDownView.onLoadMoreComplete();// 此方法完成加载功能
			}
			
		}, 1500);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Method name: findViewById Description: 初始化控件 Parameters:
	 */
	private void findViewById() {
		mCancelButton = findViewById(R.id.doordotuCancel);
		mProgressBar = findViewById(R.id.doordotProgressBar);
		mControlDotListView = findViewById(R.id.list);
		mShortcutOpenDoorButton = findViewById(R.id.bt_ShortcutOpenDoor);
	}

	/**
	 * Method name: init Description: 初始化Parameters:
	 */
	private void init() {
        // Gives selectdoordotData a non-null value before any tap or shortcut replaces it.
        selectdoordotData = new ControlDotListdata();
    	//启动查询点名单线程
    	new SearchQueryThread(QueryReturnHandler).dostart(1);
	}

	/**
	 * Method name: setListener Description: 控件的监听器 Parameters:
	 */
	private void setListener() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mShortcutOpenDoorButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			public void onClick(View v) {
				if(!isLoadFlagBoolean){
					// Shortcut IDs come from the "AccessBLT_UserData" preferences; an empty LineID
					// means no shortcut is set and nothing is sent.
					SharedPreferences settings=getSharedPreferences("AccessBLT_UserData", MODE_PRIVATE);
					String LineID = settings.getString("ShortcutLineID", "");//通过key读取数据
					String DpuID =  settings.getString("ShortcutDPUID", "");//通过key读取数据
					String DotID =  settings.getString("ShortcutDotID", "");//通过key读取数据
					
					if(LineID.equals("")){
						Toast.makeText(ControlDotListActivity.this, ControlDotListActivity.this.getString(R.string.gsShortcutNotSettingString) , Toast.LENGTH_SHORT).show();
						return;
					}
					// A fresh object holds only the three IDs that callWeb sends for code 2.
					selectdoordotData = new ControlDotListdata();
					selectdoordotData.setLineidString(LineID);
					selectdoordotData.setdPUIDString(DpuID);
					selectdoordotData.setDotIDString(DotID);
					mProgressBar.setVisibility(View.VISIBLE);
					new SearchQueryThread(QueryReturnHandler).dostart(2);
					isLoadFlagBoolean=true;
				}
			}
		});
		
	}

	/**
	 * Shared between the SAX handler, which writes the ErrCode value, and case 4 of
	 * QueryReturnHandler, which reads it on the same thread right after parsing.
	 */
	private static int errorcode = -1;
	
	/**
	 * Class name: SAXXmlService 
	 * Description: 解析XML对点名单的解析解析器。
	 */
	public static class SAXXmlService extends DefaultHandler {
		/**
		 * Returned by getDealOKInfos and compared against errorcode in the handler.
		 */
		private static final int ERROR_SUCCESS = 0;

		@SuppressWarnings("unused")
		public int errcode;
		
		/**
		 * The dot being built; set on an "Item" start tag and added to the list on its end tag, so
		 * field tags must appear inside an Item.
		 */
		private ControlDotListdata controlDotListdata = null;	//实体对象
		
		/**
		 * Static, so getControlDotListInfos can return the list that startDocument created on the
		 * handler instance.
		 */
		private static ArrayList<ControlDotListdata> controlDotListdatasArr;	//实体List数组
		private StringBuffer soapResults;	//当前元素的字符内容
		/**
		 * Name of the innermost open element; cleared on every end tag so text between closing
		 * tags is not collected.
		 */
		private String currentTag = null;	//当前标志，用String做标记，不用obj，效率高。
	    
	  	/**
		 * Method name: getControlDotListInfos
		 * Description: 解析点名单列表信息
		 * Parameters: xml : XML字符串
		 * Return Value: ArrayList<obj>
		 */
	    public static ArrayList<ControlDotListdata> getControlDotListInfos(String xml) throws Exception {
			// 1,创建 SAX解析 工厂
			SAXParserFactory spf = SAXParserFactory.newInstance();// 得到xml解析工厂
			// 2,创建解析器
			SAXParser parser = spf.newSAXParser(); 
			// 3,创建内容处理器
			SAXXmlService handler = new SAXXmlService();
			// 4.读取并解析xml文档
			parser.parse(globaldata.readXmlInputStream(xml), handler);
			// 5.返回解析的结果
			return controlDotListdatasArr;
		}
	    
	  	/**
		 * Method name: getDealOKInfos
		 * Description: 解析远程开门的处理结果，结果码保存在errorcode中
		 * Parameters: xml : XML字符串
		 * Return Value: int
		 */
	    public static int getDealOKInfos(String xml) throws Exception {
			// 1,创建 SAX解析 工厂
			SAXParserFactory spf = SAXParserFactory.newInstance();// 得到xml解析工厂
			// 2,创建解析器
			SAXParser parser = spf.newSAXParser(); 
			// 3,创建内容处理器
			SAXXmlService handler = new SAXXmlService();
			// 4.读取并解析xml文档
			parser.parse(globaldata.readXmlInputStream(xml), handler);
			// 5.返回解析的结果
			return ERROR_SUCCESS;
		}
	    
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Each parse starts with a new list, so a result never carries dots from an earlier
			// response.
			controlDotListdatasArr = new ArrayList<ControlDotListdata>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// Matching uses localName, so element names are compared without any namespace prefix.
			if (localName.equals("Item")) {
				controlDotListdata = new ControlDotListdata();
			}
			this.currentTag = localName;

			// A new buffer per element stops text from a previous element leaking into this one,
			// since characters may arrive in several chunks.
			soapResults=new StringBuffer();//必须重新分配
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			if (this.currentTag != null) {
				String info = new String(ch, start, length);//截取这段字符串
				soapResults.append(info);//有过程字符，增加字符
			}
		}
		
		 @Override
         public void endElement(String uri, String localName, String qName) throws SAXException {

                 super.endElement(uri, localName, qName);
                 // When an Item closes, its children's end tags have already cleared currentTag,
                 // so no field is set and only the list add below runs.
                 if (this.currentTag != null) {//判断读取的标识。
             		String info = soapResults.toString();//取出整个字符
                     // The == check only speeds up an exact match; equalsIgnoreCase makes the tag
                     // match case-insensitive.
                     if ("ErrCode"==currentTag||currentTag.equalsIgnoreCase("ErrCode")) {    
                         // Stored both on the instance and in the static errorcode that the
                         // activity reads.
                         errcode = Integer.parseInt(info);
                         errorcode = Integer.parseInt(info);
                     } else if ("LineID"==currentTag||currentTag.equalsIgnoreCase("LineID")) {   //线路id
                         controlDotListdata.setLineidString(info);
                     } else if ("LineName"==currentTag||currentTag.equalsIgnoreCase("LineName")) {//线路名称
                         controlDotListdata.setLineNameString(info);
                     } else if ("DpuID"==currentTag||currentTag.equalsIgnoreCase("DpuID")) {//设备id
                         controlDotListdata.setdPUIDString(info);
                     } else if ("DpuName"==currentTag||currentTag.equalsIgnoreCase("DpuName")) {//设备名称
                         controlDotListdata.setdPUNameString(info);
                     } else if ("DotID"==currentTag||currentTag.equalsIgnoreCase("DotID")) {//点id
                         controlDotListdata.setDotIDString(info);
                     } else if ("DotName"==currentTag||currentTag.equalsIgnoreCase("DotName")) {//点名称
                         controlDotListdata.setDotNameString(info);
                     }
                 }
             soapResults=null;
             currentTag = null;//读取结束，后标志清空。
             if (localName.equals("Item")) {//到元素的最后
            	 controlDotListdatasArr.add(controlDotListdata);
            	 controlDotListdata = null;
             }
         }

		 @Override
		 public void endDocument() throws SAXException {
			super.endDocument();
		 }
	}
	
	//网络查询线程
	public class SearchQueryThread extends Thread {
		/**
		 * Each request uses a new instance because a Thread can be started only once.
		 */
		public Handler handler;
		public int vtId;

		public SearchQueryThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Must be called on the main thread since it shows the progress bar; it sets the busy flag
		 * before the worker starts.
		 */
		public void dostart(int vid) {
			isLoadFlagBoolean=true;
			mProgressBar.setVisibility(View.VISIBLE);
			vtId = vid;
			this.start();
		}
		
		/**
		 * Both branches build a 14-digit yyyyMMddHHmmss timestamp and a ValidCode of MD5(timestamp
		 * + password), call a named SOAP method, and post the body as a string.
		 */
		public void callWeb() {
			//获取点名单数据线程
			if(vtId==1)
			{
				// 开始调用网络服务
			    Date currentTime = new Date();
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String timesString = formatter.format(currentTime);
				String md5checkinfoString = null;
				try {
					// If hashing throws, ValidCode stays null and is still sent.
					md5checkinfoString = MD5util.getStringMD5String(timesString+globaldata.gPasswardString);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String[] names={"UserName","TimeStamp","ValidCode"};
				Object[] objects = { globaldata.gUserNameString, timesString,md5checkinfoString };
				WebserviceUtiler wu=new WebserviceUtiler(globaldata.NAMESPACE, "GetAccessDoorList",
						globaldata.webServerURLString,names,objects);

				// If the call throws, env stays null and env.getResponse() below throws, which the
				// catch turns into a what = 3 message.
				SoapSerializationEnvelope env = null;
				try {
					env = wu.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {

					if (env.getResponse() != null) {	
						String webString = env.bodyIn.toString();
						//产生消息，把结果交给主线程
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						
						msg.what = 1;//成功的标志
						bundle.putString("message", webString);
						msg.setData(bundle);

						handler.sendMessage(msg);
					} else {
						// No message is sent here, so the busy flag and progress bar stay set
						// until another message arrives.
						System.out.println(" vote faile");
					}
				} catch (Exception err) {
					System.out.println("IO error");
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();

					msg.what = 3;//失败的标志
					bundle.putString("error", err.getMessage());
					msg.setData(bundle);

					handler.sendMessage(msg);
					err.printStackTrace();
				}
			}
			
			
			//远程开门设置线程
			if(vtId==2)
			{
				// 开始调用网络服务
			    Date currentTime = new Date();
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String timesString = formatter.format(currentTime);
				String md5checkinfoString = null;
				try {
					md5checkinfoString = MD5util.getStringMD5String(timesString+globaldata.gPasswardString);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Names and values are paired by index; Status and BacktoNormal are sent as the
				// fixed string "1".
				String[] names={"UserName","TimeStamp","LineID","DpuID","DotID","Status","BacktoNormal","ValidCode"};
				Object[] objects = { globaldata.gUserNameString, timesString,selectdoordotData.getLineidString(),
						selectdoordotData.getdPUIDString(), selectdoordotData.getDotIDString(), 
						"1","1",
							md5checkinfoString // 校验码：时间戳+密码的MD5值
																			};
				WebserviceUtiler wu=new WebserviceUtiler(globaldata.NAMESPACE, "ChangeOneDotStatus",
						globaldata.webServerURLString,names,objects);
					
				SoapSerializationEnvelope env = null;
				try {
					env = wu.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {

					// A reply is posted with what = 4, so QueryReturnHandler reads it as a
					// door-request result rather than a list.
					if (env.getResponse() != null) {	
						String webString = env.bodyIn.toString();
						//产生消息，把结果交给主线程
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						
						msg.what = 4;//成功的标志
						bundle.putString("message", webString);
						msg.setData(bundle);

						handler.sendMessage(msg);
					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception err) {
					System.out.println("IO error");
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();

					msg.what = 3;//失败的标志
					bundle.putString("error", err.getMessage());
					msg.setData(bundle);
					handler.sendMessage(msg);
					err.printStackTrace();
				}
			}
		}		
		
		/**
		 * super.run() does nothing here because the thread has no Runnable; the work is done by
		 * callWeb on this worker thread.
		 */
		public void run() {
			super.run();
			callWeb();
		}
	}	
}
