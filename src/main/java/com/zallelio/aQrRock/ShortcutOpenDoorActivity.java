/*
 * Lists the door points of the controller held in globaldata.gSelectControlListdata and lets the
 * user mark one of them as the shortcut door. init starts a SearchQueryThread, which calls the
 * GetControllerDots web service and posts the reply text to QueryReturnHandler. The handler runs
 * on the main thread, parses the reply with SAXXmlService, filters the points and calls
 * addViewItem for each one shown. Each row's click listener saves or clears the shortcut keys in
 * the "AccessBLT_UserData" preferences, using stateArr and imgIconArr, which are filled in display
 * order.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.ControlDotListdata;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class ShortcutOpenDoorActivity extends Activity  {

    private LinearLayout mListItemsView;
    private ProgressBar mSearchProgressBar;
    /**
     * Offset added to the dot number when a state-2 row is saved as the shortcut, so dot 3 on a
     * controller whose door count equals its type is stored as ShortcutDotID 98.
     */
    private final int 		mStartOpenDot=95;
    public static ArrayList<ControlDotListdata> objsControlDots = new ArrayList<ControlDotListdata>();
    private Button mCancelButton;
    private Boolean isLoadFlagBoolean=false;
    /**
     * Indexed by the 1-based display position minus one, so at most 128 rows can be shown;
     * imgIconArr below uses the same slots.
     */
    private int[] stateArr=new int[128];
    private ImageView[] imgIconArr=new ImageView[128];
    /**
     * Door count and controller type are parsed when the activity is constructed, so
     * globaldata.gSelectControlListdata must already be set and hold numeric strings before this
     * activity starts.
     */
    private int changeItemIndex,
                tDpuCount=Integer.parseInt(globaldata.gSelectControlListdata.getDoorCountString()),
                tDpuType =Integer.parseInt(globaldata.gSelectControlListdata.getDpuTypeString());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globaldata.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_shortcut_open_door);
        findViewById();
        setListener();
        init();
    }
    private void findViewById() {

        mSearchProgressBar = findViewById(R.id.searchProgressBar);
        mListItemsView=findViewById(R.id.ls_door_item_v);
        mCancelButton =findViewById(R.id.uCancel);
    }

    private void setListener() {
        mCancelButton .setOnClickListener(v->
            ShortcutOpenDoorActivity.this.finish());
    }

    private void init(){
        mSearchProgressBar.setVisibility(View.VISIBLE);
         SearchQueryThread searchQueryThread = new SearchQueryThread(QueryReturnHandler);
        isLoadFlagBoolean=true;
        searchQueryThread.dostart(1,0);
    }

        /**
         * Created on the thread that constructs the activity, so handleMessage runs on the UI
         * thread and may touch views. what 1 carries the SOAP body under "message", and what 3
         * reports a failed call.
         */
        Handler QueryReturnHandler=new Handler() {

        /*主要接受子线程所发送的消息*/
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mSearchProgressBar.setVisibility(View.INVISIBLE);
            isLoadFlagBoolean=false;
            switch(msg.what){
                case 1:
                    String soapMsgString = msg.getData().getString("message");
                    // Keeps only the text between the first '=' and the last ';' of the body
                    // string, so "R{Result=<X/>; }" becomes "<X/>" for the SAX parser.
                    soapMsgString = soapMsgString.substring(soapMsgString.indexOf("=")+1,
                            soapMsgString.lastIndexOf(";"));
                    try {
                        int tAddOPendots=0;
                        objsControlDots = SAXXmlService.getControlDotListInfos(soapMsgString);
                        // Rows are replaced only when the service reported error code 0 and at
                        // least one point came back; otherwise the current rows stay.
                        if(SAXXmlService.receErrorCode==0 && objsControlDots!=null && objsControlDots.size()>0) {
                            mListItemsView.removeAllViews();

                            // For "FPC" models, only the first tDpuCount entries are checked, and
                            // of those only points whose ID is at most the door count are shown,
                            // with no DotType filter.
                            if(globaldata.gSelectControlListdata.getModelString().substring(0,3).equals("FPC")){


                                for (int i = 0; i < tDpuCount && i < objsControlDots.size(); i++) {
                                    ControlDotListdata dotitem = objsControlDots.get(i);
                                    int tdotid = Integer.parseInt(dotitem.getDotIDString());

                                    if(tdotid<= tDpuCount){
                                        // Running 1-based row number; it is both the index printed
                                        // on the row and the slot used in stateArr and imgIconArr.
                                        tAddOPendots++;
                                        SharedPreferences spself = getSharedPreferences("AccessBLT_UserData", MODE_PRIVATE);
                                        String tShortcutLineID = spself.getString("ShortcutLineID","");
                                        String tShortcutDPUID = spself.getString("ShortcutDPUID", "");
                                        String tShortcutDotID = spself.getString("ShortcutDotTag", "");

                                        int shortcutFlag=0;
                                        // The row starts lit only when the saved line, DPU and dot
                                        // tag all match this controller and point; an empty saved
                                        // line ID means no shortcut is set.
                                        if(!tShortcutLineID.equals("")){
                                            if(tShortcutLineID.equals(globaldata.gSelectControlListdata.getLineidString())){
                                                if(tShortcutDPUID.equals(globaldata.gSelectControlListdata.getdPUIDString())){
                                                    if(tdotid==Integer.parseInt(tShortcutDotID))
                                                        shortcutFlag=1;
                                                }
                                            }
                                        }
                                        addViewItem(Integer.parseInt(dotitem.getDotIDString()),
                                                2,
                                                (dotitem.getDotNameString()),
                                                tAddOPendots, shortcutFlag);
                                    }
                                }
                            }else {
                                /*将数据显示在listView中*/
                                for (int i = 0; i < objsControlDots.size(); i++) {
                                    ControlDotListdata dotitem =objsControlDots.get(i);
                                    // In the non-FPC branch, only points whose DotType is "1" are
                                    // listed.
                                    if (!dotitem.getDotTypeString().equals("1")) continue;

                                    int tdotid=Integer.parseInt(dotitem.getDotIDString());
                                    // 门数与控制器类型不一致时只显示奇数点
                                    if(tDpuCount==tDpuType || tdotid%2!=0) {
                                        tAddOPendots++;


                                        SharedPreferences spself = getSharedPreferences("AccessBLT_UserData", MODE_PRIVATE);
                                        String tShortcutLineID = spself.getString("ShortcutLineID", "");
                                        String tShortcutDPUID = spself.getString("ShortcutDPUID", "");
                                        String tShortcutDotID = spself.getString("ShortcutDotTag", "");
                                        int shortcutFlag = 0;
                                        if (!tShortcutLineID.equals("")) {
                                            if (tShortcutLineID.equals(globaldata.gSelectControlListdata.getLineidString())) {
                                                if (tShortcutDPUID.equals(globaldata.gSelectControlListdata.getdPUIDString())) {
                                                    if (tdotid == Integer.parseInt(tShortcutDotID))
                                                        shortcutFlag = 1;
                                                }
                                            }
                                        }
                                        addViewItem(Integer.parseInt(dotitem.getDotIDString()),
                                                2,
                                                (dotitem.getDotNameString()),
                                                tAddOPendots, shortcutFlag);
                                    }
                                }
                            }


                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Skips the dialog when the activity is already closing. Otherwise the
                    // dialog's only button goes back to LoginActivity and closes this screen.
                    if (isFinishing()) break;
                    new AlertDialog.Builder(ShortcutOpenDoorActivity.this)
                            .setTitle(getString(R.string.gsPrompt))
                            .setMessage(getString(R.string.gsConnectFailed))
                            .setNeutralButton(getString(R.string.ucancel), (dialog, which) -> {
                                Intent intent = new Intent(ShortcutOpenDoorActivity.this, LoginActivity.class);
                                startActivity(intent);
                                ShortcutOpenDoorActivity.this.finish();
                                dialog.dismiss();
                            }).show();
            }
        }
    };

    /**
     * Runs one web-service query off the UI thread and reports back only through the handler it
     * was built with.
     */
    public class SearchQueryThread extends Thread {
        public Handler handler;
        public int vtId, changedotids;
        public SearchQueryThread(Handler h) {
            handler = h;
        }
        /**
         * Stores the query kind and then starts the thread, so each instance can be started once;
         * vtId 1 is the dot query.
         */
        public void dostart(int VTID,int cdotids) {
            vtId = VTID;
            changedotids=cdotids;
            start();
        }
        /*查询读取-- */
        public void QueryControllerDot() {

//获取当前时间
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            // The timestamp, formatted as yyyyMMddHHmmss, is sent to the service and is also
            // hashed with the global password to form ValidCode.
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String	 dateNowStr = formatter.format(curDate);

            String tvalidcode="";
            try {
                tvalidcode=MD5util.getStringMD5String(dateNowStr+globaldata.gPasswardString);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Parameter names and values are matched by position. DotID "-1" is sent for every dot
            // query.
            String[] propertyString = new String[] { "UserName", "TimeStamp",
                    "LineID","DpuID","DotID","ValidCode" };
            Object[] propertyObject = new Object[] {
                    globaldata.gUserNameString,
                    dateNowStr,
                    globaldata.gSelectControlListdata.getLineidString(),
                    globaldata.gSelectControlListdata.getdPUIDString(),
                    "-1",
                    tvalidcode};
            WebserviceUtiler	webUtilster = new WebserviceUtiler(
                    globaldata.NAMESPACE,
                    "GetControllerDots",
                    globaldata.webServerURLString, propertyString, propertyObject);
            // If the call throws, envelope stays null, the getResponse call below raises, and the
            // catch reports what 3 to the handler.
            SoapSerializationEnvelope envelope = null;
            try {

                envelope = webUtilster.getWebServicesReturner();
            } catch (IOException e) {
                e.printStackTrace();

            } catch (XmlPullParserException e) {
                e.printStackTrace();

            }

            try {
                // A null response is only printed and sends no message, so the handler is not
                // called for that query.
                if (envelope.getResponse() != null) {
                    String detail = envelope.bodyIn.toString();
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    msg.what = 1;
                    b.putString("message", detail);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    System.out.println(" vote faile");
                }

            } catch (Exception e) {
                System.out.println("IO error");
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                msg.what = 3;
                b.putString("error", e.getMessage());
                msg.setData(b);
                handler.sendMessage(msg);
                e.printStackTrace();

            }

        }



        public void callWeb() {


            // Only vtId 1 does any work; other values let the thread end without sending a
            // message.
            switch (vtId) {
                case 1:
                {

                    //执行查询
                    QueryControllerDot();
                }

                break;

            }

        }

        @Override
        public void run() {
            super.run();
            callWeb();

        }

    }

    /**
     * Inflates one row and records its state and icon in slot i-1. The row is tagged with dState
     * and the icon with the dot ID, and that ID's string form is what gets saved as
     * ShortcutDotTag.
     */
    private void addViewItem(final int dotID,final int dState,final String OpenDoorName,final int i,int shortcutFlag) {

        LayoutInflater inflater = LayoutInflater.from(ShortcutOpenDoorActivity.this);
        View view = inflater.inflate(R.layout.door_list_item, mListItemsView, false);
        view.setTag(dState);

        TextView lbindex = view.findViewById(R.id.tv_index);
        lbindex.setText(String.valueOf(i));

        TextView lbDotName = view.findViewById(R.id.lb_dotid);
        lbDotName.setText(OpenDoorName);

        ImageView imgview = view.findViewById(R.id.img_doticon);
        LinearLayout lshowstateView=view.findViewById(R.id.ll_dotstate);
        imgview.setTag(dotID);
        if(shortcutFlag==1)
            imgview.setBackground(ContextCompat.getDrawable(ShortcutOpenDoorActivity.this,R.drawable.blueledlager));
        else
            imgview.setBackground(ContextCompat.getDrawable(ShortcutOpenDoorActivity.this,R.drawable.blueledlageroff));


        stateArr[i-1]=dState;
        imgIconArr[i-1]=imgview;

        lshowstateView.setOnClickListener(v-> {
            int actionDotID=dotID;
            // The listener reads its state and icon back from the shared arrays through the
            // captured display position, not through the view.
            changeItemIndex=i-1;
            int thatState=stateArr[changeItemIndex];
            ImageView thatImageview=imgIconArr[changeItemIndex];
            // For state-2 rows, when door count and type differ, the dot ID is halved after
            // rounding up, then offset by mStartOpenDot; dot 5 gives 3 + 95 = 98, and with equal
            // count and type it gives 100.
            if(thatState==2){
                if(tDpuCount!=tDpuType)
                    actionDotID=(actionDotID+1)/2;
                actionDotID+=mStartOpenDot;
            }
            SharedPreferences spself = getSharedPreferences("AccessBLT_UserData",MODE_PRIVATE);
            String tShortcutLineID = spself.getString("ShortcutLineID","");
            String tShortcutDPUID = spself.getString("ShortcutDPUID", "");
            String tShortcutDotID = spself.getString("ShortcutDotTag", "");
            // The old shortcut is cleared on screen only when it belongs to this same line and
            // DPU; a shortcut saved for another controller is just overwritten below.
            if(!tShortcutLineID.equals("")){
                if(tShortcutLineID.equals(globaldata.gSelectControlListdata.getLineidString())){
                    if(tShortcutDPUID.equals(globaldata.gSelectControlListdata.getdPUIDString())){
                        // Goes through the icons of the rows now shown, which relies on each child
                        // view having been added by addViewItem in the same order as imgIconArr.
                        for (int k=0;k<mListItemsView.getChildCount();k++){
                            ImageView checkIcon=imgIconArr[k];
                            Log.e("tag",checkIcon.getTag().toString());
                            if(checkIcon.getTag().toString().equals(tShortcutDotID)) {
                                checkIcon.setBackgroundResource(R.drawable.blueledlageroff);
                                break;
                            }
                        }
                        // Tapping the row that is already the shortcut clears all four keys and
                        // returns, so a second tap turns the shortcut off.
                        if(tShortcutDotID.equals(thatImageview.getTag().toString())){
                            SharedPreferences.Editor editor = spself.edit();
                            editor.putString("ShortcutLineID","");
                            editor.putString("ShortcutDPUID", "");
                            editor.putString("ShortcutDotID", "");
                            editor.putString("ShortcutDotTag", "");
                            editor.commit();
                            Toast.makeText(ShortcutOpenDoorActivity.this, getString(R.string.gsSetingShortcutDoorCancelString), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
            // Saves the tapped point as the new shortcut. ShortcutDotID holds the computed dot
            // number and ShortcutDotTag holds the raw dot ID that is used to match rows.
            SharedPreferences.Editor editor = spself.edit();
            editor.putString("ShortcutLineID",globaldata.gSelectControlListdata.getLineidString());
            editor.putString("ShortcutDPUID",globaldata.gSelectControlListdata.getdPUIDString());
            editor.putString("ShortcutDotID", Integer.toString(actionDotID));
            editor.putString("ShortcutDotTag",thatImageview.getTag().toString());
            editor.commit();
            thatImageview.setBackgroundResource(R.drawable.blueledlager);
            Toast.makeText(ShortcutOpenDoorActivity.this, getString(R.string.gsSetingShortcutDoorOKString), Toast.LENGTH_SHORT).show();
        });

        mListItemsView.addView(view);
    }

    /**
     * SAX handler that builds one ControlDotListdata per Item element and copies the text of known
     * child elements into it by case-insensitive name.
     */
    public static class SAXXmlService extends DefaultHandler {
        private ControlDotListdata controlDotListdata = null;
        /**
         * The result list and error code are static, so each parse replaces the list. The error
         * code changes only when an ErrCode element is seen, otherwise it keeps its earlier value.
         */
        private static ArrayList<ControlDotListdata> controlDotListdatasArr;
        private static int receErrorCode;
        private String currentTag=null;
        private StringBuffer soapResults;

        public static ArrayList<ControlDotListdata> getControlDotListInfos(
                String soapText) throws Exception {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            SAXXmlService handler = new SAXXmlService();
            // Parsing runs on the caller's thread, and the list filled by the callbacks is read
            // back from the static field once parse returns.
            sp.parse(globaldata.readXmlInputStream(soapText), handler);

            return controlDotListdatasArr;

        }

        /**开始document文档
         * @throws SAXException */
        public void startDocument() throws SAXException {
            // 在startDocument()方法中实例化controlDotListdatasArr对象，用于缓存解析后的数据对象
            super.startDocument();
            // A fresh list is made for every document, so the list returned by earlier calls is
            // not added to.
            controlDotListdatasArr = new ArrayList<ControlDotListdata>();
        }

        /**开始解析每个元素
         * @throws SAXException
         */
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs) throws SAXException {
            super.startElement(namespaceURI, localName, qName, attrs);
            // An "Item" element must be open before any field element, because field values are
            // written into controlDotListdata.
            if (localName.equals("Item")) {
                controlDotListdata = new ControlDotListdata();
            }
            currentTag = localName; // 设置当前解析的节点名称
            // Every element start resets the text buffer, so only text after the last opening tag
            // is kept.
            soapResults = new StringBuffer();
        }

        /**结束解析元素
         * @throws SAXException
         */
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // currentTag is null once a child element has closed, so text of container elements
            // such as Item is ignored and only leaf elements set values.
            if (currentTag != null) { // 保证当前解析的节点合法
                String soapText = soapResults.toString();
                if ("ErrCode".equalsIgnoreCase(currentTag)) {
                    receErrorCode = Integer.parseInt(soapText);
                } else
                if ("LineID".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setLineidString(soapText);
                } else
                if ("LineName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setLineNameString(soapText);
                } else
                if ("DPUID".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setdPUIDString(soapText);
                } else if ("DPUName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setdPUNameString(soapText);
                } else if ("DotID".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotIDString(soapText);
                } else if ("DotName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotNameString(soapText);
                } else if ("DotType".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotTypeString(soapText);
                } else if ("DotState".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotStateString(soapText);
                } else if ("DotByHand".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotByHandString(soapText);
                }

            }

            soapResults=null;
            currentTag = null; // 调用该方法，当前节点元素解析结束，设置为null。
            // The finished record is added to the list only when its Item closes, after all its
            // fields have been set.
            if (localName.equals("Item")) {
                controlDotListdatasArr.add(controlDotListdata);
                controlDotListdata = null;
            }

        }

        public void endDocument() throws SAXException {


        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one text node in several chunks, so the pieces are appended and read
            // as a whole in endElement.
            if (currentTag != null) {
                String soapText = new String(ch, start, length);
                soapResults.append(soapText);
            }

        }

    }
}
