/*
 * Fetches a list of access-door points from a SOAP web service, shows their names in a spinner and
 * sends a fault report for the chosen point. init starts a background SearchQueryThread in mode 1
 * (GetAccessDoorList); the Submit button starts one in mode 2 (ReportDevice). Each thread posts
 * its result to QueryReturnHandler on the main thread: what=1 for the list, what=4 for the report
 * reply and what=3 when the call fails. The handler pulls the XML out of the reply text and parses
 * it with SAXXmlService, which fills the static point list or sets the static errorcode.
 * isLoadFlagBoolean is set while a request is running so Submit does nothing in that time.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

public class FaultRepairActivity extends Activity {
    /**
     * True from dostart until the handler receives a message; while true, Submit clicks are
     * ignored.
     */
    private boolean isLoadFlagBoolean = false;
    /**
     * Static result code of the last report, written by the SAX parser when it meets an ErrCode
     * element; -1 means none has been read yet.
     */
    private static int errorcode = -1;
    private ArrayAdapter<String> doorDotAdapter;
    private ArrayList<String> mDoorDotNames;
    private Button mCancelButton, mbt_submit;
    private EditText met_ProblemContent;
    private ProgressBar mProgressBar;
    private Spinner mspinner_doordots;
    /**
     * Static list shared with the spinner listener; its order matches mDoorDotNames, so a spinner
     * position indexes both lists.
     */
    public static ArrayList<ControlDotListdata> objsControlDots = new ArrayList<ControlDotListdata>();
    /**
     * Ids of the selected point, copied from objsControlDots by the handler and the spinner
     * listener and sent as parameters of the report; the description is read from the text box
     * when Submit is clicked.
     */
    private String mLineIDString, mDpuIDString, mDotIDString, mProblemContentString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the window's status-bar style is in place when the layout
        // is inflated.
        globaldata.setTranslucentStatus(FaultRepairActivity.this.getWindow());


        setContentView(R.layout.activity_fault_repair);
        // Views must be found before listeners are set and before init uses the spinner and
        // progress bar.
        findViewById();
        setListener();
        init();

    }

    private void findViewById() {

        mCancelButton = findViewById(R.id.faultRepairuCancel);
        mProgressBar = findViewById(R.id.faultRepairProgressBar);
        mbt_submit = findViewById(R.id.bt_faultRepairSubmit);
        met_ProblemContent = findViewById(R.id.et_problemContent);
        mspinner_doordots = findViewById(R.id.spinner_doordots);

    }

    private void setListener() {

        mCancelButton.setOnClickListener(v -> {
            FaultRepairActivity.this.finish();
        });

        mbt_submit.setOnClickListener(v -> {
            if (!isLoadFlagBoolean) {
                // mDotIDString stays "" from init until a point list has loaded, so this blocks a
                // report with no point chosen.
                if (mDotIDString.equals("")) {
                    Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultRepairDotEmptyString), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text is trimmed first, so whitespace-only input counts as empty and does not
                // count toward the 200-character limit.
                mProblemContentString = met_ProblemContent.getText().toString().trim();
                if (mProblemContentString.equals("")) {
                    Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultContextEmptyString), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mProblemContentString.length() > 200) {
                    Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultRepairContextMaxLengthString), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A new thread is made for each request because a Thread object can be started
                // only once.
                new SearchQueryThread(QueryReturnHandler).dostart(2);
            }
        });

    }

    private void init() {

        isLoadFlagBoolean = false;
        // Resets the static code so a value left by an earlier instance of this screen is not
        // read.
        errorcode = -1;

        mDoorDotNames = new ArrayList<String>();
        // The adapter wraps mDoorDotNames directly, so the handler refreshes the spinner by
        // changing that list and calling notifyDataSetChanged.
        doorDotAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDoorDotNames);
        doorDotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspinner_doordots.setAdapter(doorDotAdapter);
        mspinner_doordots.setOnItemSelectedListener(new SpinnerDoorDotSelectedListener());
        mspinner_doordots.setVisibility(View.VISIBLE);
        mLineIDString = "";
        mDpuIDString = "";
        mDotIDString = "";

        // Loads the point list at startup; the spinner stays empty until the what=1 message
        // arrives.
        new SearchQueryThread(QueryReturnHandler).dostart(1);

    }

    /**
     * Runs on the main thread and handles every message the worker threads post, so it is the only
     * place that changes views after a request.
     */
    Handler QueryReturnHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cleared for every message kind, including failures, so the user can submit again
            // afterwards.
            isLoadFlagBoolean = false;

            mProgressBar.setVisibility(View.INVISIBLE);

            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    String result = b.getString("message");
                    // The reply text carries the XML between the first '=' and the last ';'. For
                    // "R{x=<a/>; }", '=' is at index 3 and ';' at index 8, so substring(4, 8)
                    // gives "<a/>".
                    int resultStart = result.indexOf("=");
                    int resultEnd = result.lastIndexOf(";");
                    String xmlString = result.substring(resultStart + 1, resultEnd);
                    try {
                        ArrayList<ControlDotListdata> controlDotList = SAXXmlService.getControlDotListInfos(xmlString);
                        // Only drops the parser's static reference; controlDotList still points to
                        // the same list, so the copy below is not affected.
                        SAXXmlService.controlDotListdatasArr = null;

                        // An empty or missing list leaves the previous points, names and selection
                        // unchanged.
                        if (controlDotList != null && controlDotList.size() > 0) {
                            objsControlDots.clear();
                            // Inserting at 0 into the cleared list keeps the parsed order, so
                            // index i here matches name i in the spinner.
                            objsControlDots.addAll(0, controlDotList);
                            mDoorDotNames.clear();
                            for (int i = 0; i < objsControlDots.size(); i++) {
                                mDoorDotNames.add(objsControlDots.get(i).getDotNameString());
                            }

                            mspinner_doordots.setSelection(0);
                            // The first point's ids are copied right away, so Submit has a point
                            // even if the spinner never reports a selection.
                            mLineIDString = objsControlDots.get(0).getLineidString();
                            mDpuIDString = objsControlDots.get(0).getdPUIDString();
                            mDotIDString = objsControlDots.get(0).getDotIDString();


                            doorDotAdapter.notifyDataSetChanged();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 3:
                    // Skips the dialog when the activity is closing, because a dialog cannot be
                    // shown for a window that is going away.
                    if (isFinishing()) break;
                    TextView titleView = new TextView(FaultRepairActivity.this);
                    titleView.setText(getString(R.string.gsPrompt));// 这里创建Title
                    titleView.setPadding(0, 25, 0, 0);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextSize(18);
                    titleView.setTextColor(Color.BLACK);

                    // The cancel button's listener is empty; clicking it only dismisses the
                    // dialog.
                    AlertDialog addDialog = new AlertDialog.Builder(FaultRepairActivity.this, R.style.AlertDialogCustom)
                            .setCustomTitle(titleView).setMessage(getString(R.string.gsConnectFailed))
                            .setNegativeButton(getString(R.string.ucancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();

                    Window dialogWindow = addDialog.getWindow();

                    // The background is set after show(), once the dialog's window has been
                    // created.
                    dialogWindow.setBackgroundDrawableResource(R.drawable.shape_bg_waring);
                    break;

                case 4:
                    b = msg.getData();
                    result = b.getString("message");
                    resultStart = result.indexOf("=");
                    // Unlike case 1, the XML ends at the first ';' in the reply, not the last.
                    resultEnd = result.indexOf(";");
                    xmlString = result.substring(resultStart + 1, resultEnd);
                    try {

                        // Reset before parsing so that a reply with no ErrCode element leads to
                        // the error toast instead of an old success code.
                        errorcode = -1;

                        // getDealOKInfos always returns 0, so the toast chosen below depends only
                        // on errorcode set while parsing.
                        int  dealResult = SAXXmlService.getDealOKInfos(xmlString);

                        if (dealResult == 0) {

                            // Only ErrCode 0 counts as success; -1 (no code found) and any other
                            // value show the error message.
                            if (errorcode == 0) {
                                Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultRepairOKString), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultRepairErrorString), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(FaultRepairActivity.this, getString(R.string.gsFaultRepairErrorString), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }

        }
    };

    /**
     * Runs one SOAP call off the main thread; vtId picks the operation (1 list, 2 report) and the
     * result reaches the UI only through handler messages.
     */
    public class SearchQueryThread extends Thread {
        public Handler handler;
        public int vtId;

        public SearchQueryThread(Handler h) {
            this.handler = h;
        }

        /**
         * Called on the main thread, so the progress bar and busy flag are set before the
         * background work starts.
         */
        public void dostart(int vtid) {
            mProgressBar.setVisibility(View.VISIBLE);
            isLoadFlagBoolean = true;
            vtId = vtid;
            start();
        }

        public void run() {
            super.run();
            callWeb();
        }

        public void callWeb() {
            if (vtId == 1) {
                String webService_url = globaldata.webServerURLString;
                // The 14-digit timestamp is sent and also hashed with the password into ValidCode,
                // so the server can check both values.
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String validcodeString;
                try {
                    validcodeString = MD5util.getStringMD5String(timestamp + globaldata.gPasswardString);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // If hashing fails, the request is still sent, with a null ValidCode.
                    validcodeString = null;
                }
                String[] names = {"UserName", "TimeStamp", "ValidCode"};
                Object[] objs = {globaldata.gUserNameString, timestamp, validcodeString};

                WebserviceUtiler m_ws = new WebserviceUtiler(globaldata.NAMESPACE, "GetAccessDoorList", webService_url, names, objs);
                // Stays null if the call throws. The getResponse call below then throws too, and
                // that exception is reported as what=3.
                SoapSerializationEnvelope soapEnvelope = null;
                try {
                    soapEnvelope = m_ws.getWebServicesReturner();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                try {

                    if (soapEnvelope.getResponse() != null) {
                        // The whole response body is sent as text; the handler cuts the XML out of
                        // it.
                        String strbackInfo = soapEnvelope.bodyIn.toString();
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        msg.what = 1;
                        b.putString("message", strbackInfo);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        // A null response only prints to the console: no message is sent, so the
                        // progress bar and busy flag are not reset.
                        System.out.println(" vote faile");
                    }

                } catch (Exception err) {
                    System.out.println("IO error");
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    msg.what = 3;
                    // The handler for what=3 does not read this "error" value; it only shows a
                    // fixed connection-failed dialog.
                    b.putString("error", err.getMessage());
                    msg.setData(b);
                    handler.sendMessage(msg);
                    err.printStackTrace();
                }

            } else if (vtId == 2) {
                String webService_url = globaldata.webServerURLString;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // ReportTime uses a date-time format with a literal 'T', unlike the compact
                // timestamp that is hashed.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String timestamp = sdf.format(new Date());
                String dateString = sdf2.format(new Date());
                String validcodeString;
                try {
                    validcodeString = MD5util.getStringMD5String(timestamp + globaldata.gPasswardString);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    validcodeString = null;
                }
                String[] names = {"UserName", "TimeStamp", "LineID", "DpuID", "DotID", "Describe", "ReportTime", "ValidCode"};
                // The ids come from the current spinner selection and the description from the
                // validated text. Both are read on this worker thread when the request is built.
                Object[] objs = {globaldata.gUserNameString, timestamp, mLineIDString, mDpuIDString, mDotIDString, mProblemContentString, dateString, validcodeString};

                WebserviceUtiler m_ws = new WebserviceUtiler(globaldata.NAMESPACE, "ReportDevice", webService_url, names, objs);
                SoapSerializationEnvelope soapEnvelope = null;
                try {
                    soapEnvelope = m_ws.getWebServicesReturner();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                try {

                    if (soapEnvelope.getResponse() != null) {
                        String strbackInfo = soapEnvelope.bodyIn.toString();
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        msg.what = 4;
                        b.putString("message", strbackInfo);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        System.out.println(" vote faile");
                    }

                } catch (Exception err) {
                    System.out.println("IO error");
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    msg.what = 3;
                    b.putString("error", err.getMessage());
                    msg.setData(b);
                    handler.sendMessage(msg);
                    err.printStackTrace();
                }

            }
        }
    }

    // 门禁点列表的SAX数据解析类
    public static class SAXXmlService extends DefaultHandler {

        /**
         * Holds the point being built between an Item start tag and its end tag; null outside an
         * Item.
         */
        private ControlDotListdata controlDotListdata = null;
        /**
         * Static, so the result outlives the handler instance that getControlDotListInfos creates.
         * It is replaced at the start of each parse.
         */
        private static ArrayList<ControlDotListdata> controlDotListdatasArr;
        private String currentTag = null;
        private StringBuffer soapResults;
        public int errcode;

        /**
         * Parses the XML with a new handler instance and returns the list that startDocument
         * created and endElement filled.
         */
        public static ArrayList<ControlDotListdata> getControlDotListInfos(String xmlString) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            SAXXmlService handler = new SAXXmlService();
            parser.parse(globaldata.readXmlInputStream(xmlString), handler);

            return controlDotListdatasArr;
        }

        /**
         * The parse is run only for its side effect on the static errorcode; the value returned is
         * always 0.
         */
        public static int getDealOKInfos(String xmlString) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            SAXXmlService handler = new SAXXmlService();
            parser.parse(globaldata.readXmlInputStream(xmlString), handler);

            return 0;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            controlDotListdatasArr = new ArrayList<ControlDotListdata>();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equals("Item")) {
                controlDotListdata = new ControlDotListdata();
            }
            // Each start tag resets the buffer, so only text after the most recent start tag is
            // collected.
            currentTag = localName;
            soapResults = new StringBuffer();
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // currentTag is null after any end tag, so a container closing after its children does
            // not overwrite a field with its own text.
            if (currentTag != null) {
                String currentValue = soapResults.toString();

                if ("ErrCode".equalsIgnoreCase(currentTag)) {
                    // Integer.parseInt throws on non-numeric text; the exception ends the parse
                    // and reaches the caller's catch block.
                    errcode = Integer.parseInt(currentValue);
                    errorcode = Integer.parseInt(currentValue);
                } else if ("LineID".equalsIgnoreCase(currentTag)) {
                    // Field tags are stored on the current Item, so they must appear inside an
                    // Item element.
                    controlDotListdata.setLineidString(currentValue);
                } else if ("LineName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setLineNameString(currentValue);
                } else if ("DpuID".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setdPUIDString(currentValue);
                } else if ("DpuName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setdPUNameString(currentValue);
                } else if ("DotID".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotIDString(currentValue);
                } else if ("DotName".equalsIgnoreCase(currentTag)) {
                    controlDotListdata.setDotNameString(currentValue);
                }

            }
            soapResults = null;
            currentTag = null;
            // The finished point is added only when its Item closes, so points are kept in
            // document order.
            if (localName.equals("Item")) {
                controlDotListdatasArr.add(controlDotListdata);
                controlDotListdata = null;

            }

        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            if (currentTag != null) {
                String temp = new String(ch, start, length);
                // SAX may deliver an element's text in several pieces, so they are added to the
                // buffer instead of replacing it.
                soapResults.append(temp);
            }

        }

        @Override
        public void endDocument() throws SAXException {
        }
    }

    class SpinnerDoorDotSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position comes from the spinner, whose items were built from objsControlDots in the
            // same order, so it is a valid index into this list.
            mLineIDString = objsControlDots.get(position).getLineidString();
            mDpuIDString = objsControlDots.get(position).getdPUIDString();
            mDotIDString = objsControlDots.get(position).getDotIDString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
