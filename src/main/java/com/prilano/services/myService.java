/*
 * Wraps the app's calls to its remote backends and mirrors some of their answers into the local
 * Database. SOAP calls are built as a SoapObject in the shared mRequest field and sent through
 * myServiceProcess. The JSON calls go over Apache HttpClient to URLs taken from MyApp or myConfig.
 * Every method except onSaveLog reports through the one shared mResult array: slot 0 holds a
 * Boolean success flag, and slot 1 holds a payload or error text. That array and the SOAP fields
 * are overwritten on each call, so callers must read a result before the next call on the same
 * instance. Exceptions are caught inside each method and returned as false plus their text.
 */
package com.prilano.services;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import com.prilano.configs.myConfig;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.GetMyBookHandler;
import com.prilano.items.GetMyBookData;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class myService {
	/**
	 * Fully qualified class name, used as the log tag by some of the Log calls.
	 */
	private String TAG = myService.class.getName();
	private Context _context;

	private String SOAP_ACTION;
	private String NAMESPACE;
	private String METHOD_NAME;

	/**
	 * Single result array returned by reference from every reporting method. Only indexes 0 and 1
	 * are written in this class, so index 2 stays null. Because the same instance is returned each
	 * time, a caller that keeps the array sees it change on the next call.
	 */
	private Object[] mResult = new Object[3];
	/**
	 * Rebuilt by each SOAP method just before it calls process, so it always holds the latest
	 * request.
	 */
	private SoapObject mRequest;

	private myServiceProcess mMyServiceProcess;
	/**
	 * Application object cast from the context. The JSON methods read URL_DRM and
	 * URL_DOWNLOAD_BOOK from it at call time, so URL changes made there take effect on the next
	 * request.
	 */
	private MyApp cmyapp;

	/**
	 * The helper is created before the cast. If the application context is not a MyApp, the cast
	 * throws and the exception is swallowed. SOAP methods still work in that case, but the methods
	 * that read cmyapp fail inside their own catch and report false.
	 */
	public myService(Context context) {
		try {
			this._context = context;

			this.mMyServiceProcess = new myServiceProcess();
			this.cmyapp = (MyApp) _context.getApplicationContext();
		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * Syncs the user's local book list with the aGetMyBooks reply by parsing it as a DOM. Server
	 * books not stored locally are inserted, matching ones are left alone, and stored books absent
	 * from the reply are hidden. For example, with stored codes {A,B,C} and server codes {B,D}: D
	 * is inserted, B is dropped from the working list, and A and C are hidden. The finally block
	 * closes the database on every path that opened it.
	 */
	public Object[] onGetMyBook_(String pUser, String pDdcode , String pDeviceId) {
		Database database = null;
		try {
			SOAP_ACTION = "http://soap-backend.example/webservices/aGetMyBooks";
			NAMESPACE = "http://soap-backend.example/webservices/";
			METHOD_NAME = "aGetMyBooks";

			mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
			mRequest.addProperty("pUser", pUser);
			mRequest.addProperty("pDdcode" , pDdcode);
			mRequest.addProperty("pDeviceId", pDeviceId);
									

			// process returns a two-part array: a Boolean in slot 0 and, on success, the response
			// XML as a String in slot 1, which is cast below.
			Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
			if ((Boolean) checkResult[0]) {

				database = new Database(_context).open();

				/* Parse XML response */		
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				// getBytes uses the platform default charset, so the XML is re-encoded before the
				// parser reads it.
				Document doc = db.parse(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ));
				
				// Merges adjacent text nodes so that getTextContent returns each field's whole
				// value.
				doc.getDocumentElement().normalize();
				
				NodeList nList_1 = doc.getElementsByTagName("response");
				System.out.println("---------------------------->" + nList_1.getLength());

				// The fixed bound of 1 reads only the first response element. If the reply has
				// none, item(0) is null, the next line throws, and the outer catch reports false.
				for (int temp = 0; temp < 1; temp++) {
					Node nNode_1 = nList_1.item(temp);
					
					System.out.println("\nCurrent Element :" + nNode_1.getNodeName());
					
					if (nNode_1.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode_1;
						System.out.println("fDdcode : " + eElement.getElementsByTagName("fDdcode").item(0).getTextContent());						
					}
				}
				
				// Same single-element read for ebookqty. Its fqty value is only printed; the loop
				// further down walks every ebooks element regardless of this count.
				NodeList nList_2 = doc.getElementsByTagName("ebookqty");
				System.out.println("---------------------------->" + nList_2.getLength());

				for (int temp = 0; temp < 1; temp++) {
					Node nNode_2 = nList_2.item(temp);
					
					System.out.println("\nCurrent Element :" + nNode_2.getNodeName());
					
					if (nNode_2.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode_2;
						System.out.println("qty : " + eElement.getElementsByTagName("fqty").item(0).getTextContent());						
					}
				}
				
				// Working copy of the locally stored book codes. Each code the server also returns
				// is removed, so whatever remains after the loop is what the hiding step acts on.
				ArrayList<String> mBookCode = new ArrayList<String>();
				
				/* Get Array from Table Books */
				Object[] chkResultGetBookfromDB = database.onFetchBook(pUser,null);
				if ((Boolean) chkResultGetBookfromDB[0]) {
					Cursor cBooks = (Cursor) chkResultGetBookfromDB[1];
					// Each row is read before moveToNext is called, so the cursor must already sit
					// on its first row when returned. getCount bounds the loop, so an empty result
					// adds nothing.
					for (int p = 0; p < cBooks.getCount(); p++) {
						String mBOOKCODE = cBooks.getString(cBooks
								.getColumnIndex("_code"));
						Log.e(TAG, "KEY_BOOK_BOOKCODE : " + mBOOKCODE);

							mBookCode.add(mBOOKCODE);
						cBooks.moveToNext();
					}

					NodeList nList = doc.getElementsByTagName("ebooks");
					System.out.println("---------------------------->" + nList.getLength());

					for (int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);
						
						System.out.println("\nCurrent Element :" + nNode.getNodeName());
						
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {

							Element eElement = (Element) nNode;
							System.out.println("FBOOKCODE : " + eElement.getElementsByTagName("FBOOKCODE").item(0).getTextContent());							
														
							System.out.println("FNAME : " + eElement.getElementsByTagName("FNAME").item(0).getTextContent());
							System.out.println("FEMAIL : " + eElement.getElementsByTagName("FEMAIL").item(0).getTextContent());
							System.out.println("FCATEGORY : " + eElement.getElementsByTagName("FCATEGORY").item(0).getTextContent());
							System.out.println("FSHORT_DESCRIPTION : " + eElement.getElementsByTagName("FSHORT_DESCRIPTION").item(0).getTextContent());
							System.out.println("Fcover : " + eElement.getElementsByTagName("Fcover").item(0).getTextContent());
							System.out.println("Fsidecover : " + eElement.getElementsByTagName("Fsidecover").item(0).getTextContent());
							System.out.println("FdownloadUrl : " + eElement.getElementsByTagName("FdownloadUrl").item(0).getTextContent());
							System.out.println("Flincen : " + eElement.getElementsByTagName("Flincen").item(0).getTextContent());
							
							// contains compares codes by String equality. If the stored list holds
							// duplicate codes, the remove below takes out only one of them, and
							// the other stays to be hidden.
							if ((!mBookCode.contains(eElement.getElementsByTagName("FBOOKCODE").item(0).getTextContent()))){
								
								// Stores the server's nine text fields in the same order they are
								// printed above, followed by the trailing constant argument.
								Object[] OutputInsert = database.onInsertBook(pUser,
										eElement.getElementsByTagName("FBOOKCODE").item(0).getTextContent(),
										eElement.getElementsByTagName("FNAME").item(0).getTextContent(),
										eElement.getElementsByTagName("FCATEGORY").item(0).getTextContent(),
										eElement.getElementsByTagName("FSHORT_DESCRIPTION").item(0).getTextContent() ,
										eElement.getElementsByTagName("Fcover").item(0).getTextContent(),
										eElement.getElementsByTagName("Fsidecover").item(0).getTextContent(),
										eElement.getElementsByTagName("FdownloadUrl").item(0).getTextContent(),
										eElement.getElementsByTagName("Flincen").item(0).getTextContent(),1);
								// Slot 1 of a successful insert is cast to Long. A value not above
								// zero is only logged, and the loop continues with the next book.
								if ((Boolean) OutputInsert[0]) {
									Log.e(TAG, "Success");
									if (((Long) OutputInsert[1])>0) {
										
									}else{
										Log.e(TAG, "Error");
									}
								}else{
									// A failed insert returns at once. Books not yet visited and
									// the hiding step are skipped, while the finally block still
									// closes the database.
									mResult[0] = false;
									mResult[1] = OutputInsert[1];
									return mResult;
								}
								
								
							}else{
								// A code found on both sides is taken out of the list so that the
								// step below does not hide it.
								mBookCode.remove(eElement.getElementsByTagName("FBOOKCODE").item(0).getTextContent());
							}
						}
					}
					
					/* Books left in the list are no longer on the server: hide them */
					if (mBookCode.size()>0) {
						Log.e(TAG, "Array Book Size != 0");
						for (int i = 0; i < mBookCode.size(); i++) {
							// Passes 0 as the show value for each leftover code. Slot 1 of the
							// result is cast to Integer, and a count of zero is only logged. A
							// false flag aborts the remaining updates.
							Object[] chkResultUpdateShowBook = database.onUpdateShowBook(pUser, mBookCode.get(i), 0);
							
							if ((Boolean) chkResultUpdateShowBook[0]) {
								
								if ((Integer)chkResultUpdateShowBook[1]>0) {
									Log.e(TAG, "Book Hidden Success : "+mBookCode.get(i));
								}else{
									Log.e(TAG, "Book Hidden Error : "+mBookCode.get(i));
								}
								
							}else{
								mResult[0] = false;
								mResult[1] = chkResultUpdateShowBook[1] ;
								return mResult;
							}	
						}
					}
					// On success the caller gets the raw response XML rather than the parsed
					// books.
					mResult[0] = true;
					mResult[1] = checkResult[1];
							
				}else{
					// Failure to read the local list skips all inserts and hiding and returns the
					// database's slot 1 value.
					mResult[0] = false;
					mResult[1] = chkResultGetBookfromDB[1];
				}

			} else {
				mResult[0] = false;
				mResult[1] = checkResult[1];
			}
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}finally{
			if (database!=null) {
				database.close();
			}
		}

		return mResult;
	}

	
	/**
	 * Alternative aGetMyBooks sync that uses GetMyBookHandler with SAX. Instead of diffing, it
	 * deletes all of the user's books and reinserts the reply's entries. Only code, name, category
	 * and description are kept; the other text fields are stored as empty strings.
	 */
	public Object[] onGetMyBook(String pUser, String pDdcode , String pDeviceId) {		
		try {
			
			SOAP_ACTION = "http://soap-backend.example/webservices/aGetMyBooks";
			NAMESPACE = "http://soap-backend.example/webservices/";
			METHOD_NAME = "aGetMyBooks";
	
			mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
			mRequest.addProperty("pUser", pUser);
			mRequest.addProperty("pDdcode" , pDdcode);
			mRequest.addProperty("pDeviceId", pDeviceId);
			
			Object[] checkResult  = mMyServiceProcess.process(mRequest , SOAP_ACTION);
			if ((Boolean) checkResult[0]) {
				
				Database database = new Database(_context).open();
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				GetMyBookHandler myBookXMLHandler = new GetMyBookHandler();
				
				xr.setContentHandler(myBookXMLHandler);
				// The handler collects parsed values during parse, so getMyBookData is read only
				// after parse returns.
				xr.parse(new InputSource(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ) ) );
				GetMyBookData getMyBookXMLData = myBookXMLHandler
						.getMyBookData();
				
						// A found value of "0", compared without case, means no books. The
						// handler's message is returned, and the local list is left untouched.
						if (getMyBookXMLData.getFound().equalsIgnoreCase("0")) {
							mResult[0] = false;
							mResult[1] = getMyBookXMLData.getFMessage();
							
						} else {
							
							// Clears the user's books before reinserting. An exception later in
							// this branch leaves the table only partly refilled.
							database.onDeleteBook(pUser, null);
							int CountBook = getMyBookXMLData.getFqty();							
							// Fqty sets the loop count, while each entry comes from a separate
							// list. If a list is shorter than the count, get(i) throws, and the
							// inner catch logs and skips only that entry.
							for (int i = 0; i < CountBook; i++) {
								try {
									 String fbookcode = getMyBookXMLData.getfBOOKCODE().get(i);
									 String fname = getMyBookXMLData.getfNAME().get(i);
									 String fcategory = getMyBookXMLData.getfCATEGORY().get(i);
									 String fdesc = getMyBookXMLData.getfSHORT_DESCRIPTION().get(i);
									 database.onInsertBook(pUser, fbookcode, fname, fcategory, fdesc, "", "", "", "", 1);	
								} catch (Exception e) {
									// Errors are written both to logcat and, via Logger, to the
									// app's log. The loop then moves on to the next index.
									Log.e(TAG,e.toString());
									Logger.appendLog(_context, e.toString());
								}
							}
							
							mResult[0] = true;
							mResult[1] = checkResult[1];
						}
						// Closed only when parsing and the branch above finish without an
						// exception escaping to the outer catch.
						database.close();

			}else{
				mResult[0] = false;
				mResult[1] = checkResult[1];			
			}
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}
	
	/**
	 * JSON variant of the book sync. It GETs get_mybook with the uid appended to the URL as is.
	 * When result is "true", it replaces the user's books with one row per entry in output.
	 */
	public Object[] onGetMyBook(String pUser) {		
		try {
			
			HttpClient httpClient = Utils.getNewHttpClient();
			HttpGet getRequest = new HttpGet(cmyapp.URL_DRM +"get_mybook?&uid="+pUser);
			getRequest.setHeader("Accept", "application/json");
			getRequest.setHeader("Content-type", "application/json");
			
			HttpResponse reponse = httpClient.execute(getRequest);
			String result = EntityUtils.toString(reponse.getEntity());
			
			JSONObject json = new JSONObject(result);
			
			Database database = new Database(_context).open();
			
			// Only the "result" value decides success. Both outcomes leave slot 1 as an empty
			// string, so callers get no server message.
			if (json.getString("result").equalsIgnoreCase("true")) {
				
				// Output is read as text and reparsed as a JSON array. Each element must carry a
				// data object; if any element does not, getJSONObject or the cast throws partway
				// through the inserts.
				String jsonResponse = json.getString("output");
				
				JSONArray jsonArray = new JSONArray(jsonResponse);
				
				database.onDeleteBook(pUser, null);
				
				for (int i = 0; i < jsonArray.length(); i++) {
					
					JSONObject object = jsonArray.getJSONObject(i);
					JSONObject objectData = (JSONObject) object.get("data");
					
					// field_fmedia_value becomes the book code. category_name fills both the name
					// and the description slots, and the category slot is left empty.
					database.onInsertBook(pUser, objectData.getString("field_fmedia_value"), 
							objectData.getString("category_name"), "", 
							objectData.getString("category_name"), "", "","","",1);	
											
					Log.e(myService.class.getName(), "");									
				}
				
				Log.e(myService.class.getName(), "");
				mResult[0] = true;
				mResult[1] = "";
			}else{
				mResult[0] = false;
				mResult[1] = "";
			}			
			database.close();
			
			Log.e(myService.class.getName(), "");
			
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}
	
	/**
	 * Fetches the remote configuration by POSTing an app_id JSON body to myConfig.urlWebConfig. On
	 * success it replaces the stored config and returns its six values as a String array.
	 */
	public Object[] onGetConfig() {		
		try {
			
			
			JSONObject json = new JSONObject();
			json.put("app_id", "YOUR_APP_ID");
			
			HttpPost httpPost = new HttpPost(myConfig.urlWebConfig);
			
			HttpClient httpClient = new DefaultHttpClient();
			StringEntity strEntity = new StringEntity(json.toString());
			strEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			httpPost.setEntity(strEntity); 
			HttpResponse reponse = httpClient.execute(httpPost);
			String result = EntityUtils.toString(reponse.getEntity());
			
			JSONObject jsonObj = new JSONObject(result);
			
			Database database = new Database(_context).open();
			
			if (jsonObj.getString("result").equalsIgnoreCase("true")) {
				
				// All six keys are read with getString before anything is deleted. A reply missing
				// any of them throws here, and the stored config stays intact.
				String control_revision = jsonObj.getString("control_revision");
				String control_drm_url = jsonObj.getString("drm_url");
				String url_mobile_store = jsonObj.getString("url_mobile_store");
				String url_mobile_mylibrary = jsonObj.getString("url_mobile_mylibrary");
				String url_download_book = jsonObj.getString("url_download_book");
				String url_attach_file = jsonObj.getString("url_attach_file");
				/* Delete Old Config */
				database.onDeleteConfig();
				
				/* Insert Config */
				Object[] chkInsert = database.onInsertConfig(control_revision, control_drm_url, url_mobile_mylibrary, url_mobile_store,url_download_book , url_attach_file);
					if ((Boolean) chkInsert[0]) {
						
												
					}
				
				// The returned array puts store before mylibrary: revision, drm_url, store,
				// mylibrary, download, attach. Callers index it by position.
				String[] result_arr = {control_revision,control_drm_url,url_mobile_store,url_mobile_mylibrary,url_download_book,url_attach_file};		
				mResult[0] = true;
				mResult[1] = result_arr;
			}else{
				mResult[0] = false;
				mResult[1] = "";
			}			
			database.close();
			
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}

	
	/**
	 * Sends aRegisterUser and reads the first registerUser element. An fResult of "1" means
	 * success, and fMessage goes to slot 1 on both outcomes.
	 */
	public Object[] onRegisterUser(String pUser, String pPassword) {
		try {
			SOAP_ACTION = "http://soap-backend.example/webservices/aRegisterUser";
			NAMESPACE = "http://soap-backend.example/webservices/";
			METHOD_NAME = "aRegisterUser";

			mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
			mRequest.addProperty("pUser", pUser);
			mRequest.addProperty("pPassword", pPassword);

			Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
			if ((Boolean) checkResult[0]) {

			
				/* Process Parse XML with User data */		
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				Document doc = db.parse(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ));
							
				doc.getDocumentElement().normalize();
				
				NodeList nList = doc.getElementsByTagName("registerUser");
				System.out.println("---------------------------->" + nList.getLength());

				// Only index 0 is visited. With no registerUser element, item(0) is null and the
				// outer catch reports false.
				for (int temp = 0; temp < 1; temp++) {
					Node nNode = nList.item(temp);
					
					System.out.println("\nCurrent Element :" + nNode.getNodeName());
					
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
																		
						if (eElement.getElementsByTagName("fResult").item(0).getTextContent().equalsIgnoreCase("1")) {		
							mResult[0] = true;								
							mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
						}else{
							mResult[0] = false;								
							mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
						}	
					}else{
						mResult[0] = false;								
						mResult[1] = checkResult[1];
					}

				
				}
			} else {
				mResult[0] = false;
				mResult[1] = checkResult[1];
			}
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}
	
	/**
	 * Same reply handling as onRegisterUser, but it calls aRegisterUserOps and also sends the
	 * profile fields. The surname goes under the property name pSuname.
	 */
	public Object[] onRegisterUserOps(String pUser, String pPassword ,String prefix,String name,String surname,String sex,String birthday,String email) {
		try {
			SOAP_ACTION = "http://soap-backend.example/webservices/aRegisterUserOps";
			NAMESPACE = "http://soap-backend.example/webservices/";
			METHOD_NAME = "aRegisterUserOps";

			mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
			mRequest.addProperty("pUser", pUser);
			mRequest.addProperty("pPassword", pPassword);
			mRequest.addProperty("pPrefix", prefix);
			mRequest.addProperty("pName", name);
			mRequest.addProperty("pSuname", surname);
			mRequest.addProperty("pSex", sex);
			mRequest.addProperty("pBirthday", birthday);
			mRequest.addProperty("pEmail", email);
			
			Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
			if ((Boolean) checkResult[0]) {

			
				/* Process Parse XML with User data */		
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				Document doc = db.parse(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ));
							
				doc.getDocumentElement().normalize();
				
				NodeList nList = doc.getElementsByTagName("registerUser");
				System.out.println("---------------------------->" + nList.getLength());

				for (int temp = 0; temp < 1; temp++) {
					Node nNode = nList.item(temp);
					
					System.out.println("\nCurrent Element :" + nNode.getNodeName());
					
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
																		
						if (eElement.getElementsByTagName("fResult").item(0).getTextContent().equalsIgnoreCase("1")) {		
							mResult[0] = true;								
							mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
						}else{
							mResult[0] = false;								
							mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
						}	
					}else{
						mResult[0] = false;								
						mResult[1] = checkResult[1];
					}

				
				}
			} else {
				mResult[0] = false;
				mResult[1] = checkResult[1];
			}
		} catch (Exception ex) {
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}
	
	
/**
 * Registers through the JSON endpoint user/register with name, pass and mail. A form_errors object
 * in the reply means failure. Otherwise a non-empty uid means success.
 */
public Object[] onRegister(String pUser , String pPass,String pEmail) {
		
		try {
			
			String uri = cmyapp.URL_DRM+"user/register";
			
			JSONObject json = new JSONObject();
			json.put("name", pUser);
			json.put("pass", pPass);
			json.put("mail", pEmail);
			
			HttpPost httpPost = new HttpPost(uri);
			
			HttpClient httpClient = new DefaultHttpClient();
			StringEntity strEntity = new StringEntity(json.toString());
			strEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			httpPost.setEntity(strEntity); 
			HttpResponse reponse = httpClient.execute(httpPost);
			String result = EntityUtils.toString(reponse.getEntity());
			
			Log.e(myService.class.getName(), "");
			
			JSONObject jsonObj = new JSONObject(result);
			
			if (jsonObj.has("form_errors")) {
				JSONObject jsonErrors = jsonObj.getJSONObject("form_errors");
				
				// Html.fromHtml strips the markup from the server's error strings. When both name
				// and mail errors exist, they are joined with no separator.
				if (jsonErrors.has("name") && jsonErrors.has("mail")) {
					
					mResult[0] = false;
					mResult[1] = Html.fromHtml(jsonErrors.getString("name")).toString() + Html.fromHtml(jsonErrors.getString("mail")).toString();
					
				}else if(jsonErrors.has("name")){
					mResult[0] = false;
					mResult[1] = Html.fromHtml(jsonErrors.getString("name")).toString();
				}else{
					mResult[0] = false;
					mResult[1] = Html.fromHtml(jsonErrors.getString("mail")).toString();
				}
				
				
				
			}else{
				// A reply with neither form_errors nor uid makes getString throw, and the catch
				// reports false.
				if (!jsonObj.getString("uid").isEmpty()) {
					
					mResult[0] = true;
					mResult[1] = "";
				}else{
					mResult[0] = false;
					mResult[1] = "";
				}
				
			}	
			
			
		} catch (Exception ex) {
			// Besides returning it, the exception text is appended to the app's log through
			// Logger.
			Logger.appendLog(_context, ex.toString());
			mResult[0] = false;
			mResult[1] = ex.toString();
		}
		return mResult;
	}
	
/**
 * Sends aUserLogin and walks the login elements, returning as soon as it meets the first element
 * node. On an fResult of "1", it replaces the stored user with a row holding pUser and otherwise
 * empty fields.
 */
public Object[] onUserLogin(String pUser, String pPassword, String pDeviceId) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aUserLogin";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aUserLogin";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pUser", pUser);
		mRequest.addProperty("pPassword", pPassword);
		mRequest.addProperty("pDeviceId", pDeviceId);

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {

		
			/* Process Parse XML with User data */		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ));
						
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("login");
			System.out.println("---------------------------->" + nList.getLength());
			
			// If the list has no element nodes, the loop ends without returning, and the code
			// after it reports false with the raw XML.
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				
				System.out.println("\nCurrent Element :" + nNode.getNodeName());
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					
					if (eElement.getElementsByTagName("fResult").item(0).getTextContent().equalsIgnoreCase("1")) {
						
						/* Delete User*/
						Database database = new Database(_context).open();
						database.onDeleteUser();
						database.onInsertUser(pUser, "", "", "", "", "", "", "", "", "", "", "", "", "", pUser, "", "");
						database.close();
						mResult[0] = true;
						mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
						return mResult;
							}else{
								mResult[0] = false;
								mResult[1] = eElement.getElementsByTagName("fMessage").item(0).getTextContent();
								return mResult;
							}	
				}

			
			}
			mResult[0] = false;
			mResult[1] = checkResult[1];
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}


/**
 * Logs in through the JSON endpoint user/login. It stores the returned session and profile as the
 * only local user, and success leaves slot 1 empty.
 */
public Object[] onUserLogin(String pUser , String pPass) {
	try {
		
		JSONObject json = new JSONObject();
		json.put("username", pUser);
		json.put("password", pPass);
		
		HttpPost httpPost = new HttpPost(cmyapp.URL_DRM+"user/login");
		
		HttpClient httpClient = new DefaultHttpClient();
		StringEntity strEntity = new StringEntity(json.toString());
		strEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		httpPost.setEntity(strEntity); 
		HttpResponse reponse = httpClient.execute(httpPost);
		String result = EntityUtils.toString(reponse.getEntity());
		
		JSONObject jsonObj = new JSONObject(result);
		/* Delete User*/
		Database database = new Database(_context).open();
		// The delete runs before the user fields are read. A reply missing any field makes
		// getString throw after the old row is gone, so the table is left with no user and the
		// method reports false.
		database.onDeleteUser();
		
		/* Create New User */
		JSONObject jsonUser = new JSONObject(jsonObj.getString("user"));
		// Token fills two consecutive slots, and the tenth slot, which the anonymous flows fill
		// with the user type, is left empty here.
		database.onInsertUser(jsonUser.getString("uid"), jsonObj.getString("sessid"), jsonObj.getString("token"), jsonObj.getString("token"), 
				jsonObj.getString("session_name"), jsonUser.getString("mail"), jsonUser.getString("status"), jsonUser.getString("theme")
				, jsonUser.getString("data"), "", jsonUser.getString("access"), jsonUser.getString("picture"), 
				jsonUser.getString("timezone"), jsonUser.getString("created"), jsonUser.getString("name"), 
				jsonUser.getString("login"), jsonUser.getString("language"));

		database.close();
		
		mResult[0] = true;
		mResult[1] = "";
		
		
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}
	return mResult;
}

/**
 * Registers through annonymous_register and stores the returned user as the only local user.
 * Success returns the uid in slot 1.
 */
public Object[] onUserLoginFacebook(String pUser , String pPass) {
		String result = "";
		
		try {	
			
			Utils.getUUID(_context);
			HttpClient httpClient = Utils.getNewHttpClient();
			HttpGet getRequest = new HttpGet(cmyapp.URL_DRM +"annonymous_register&name="+pPass+"&pass="+pPass+"&mail="+pPass);
			getRequest.setHeader("Accept", "application/json");
			getRequest.setHeader("Content-type", "application/json");
			
			HttpResponse reponse = httpClient.execute(getRequest);
			result = EntityUtils.toString(reponse.getEntity());

			JSONObject json = new JSONObject(result);
			// The nested output and user objects are each copied by serialising and reparsing;
			// their values are then read from the copies.
			JSONObject jsonObj = new JSONObject(json.getJSONObject("output").toString());
			JSONObject jsonUser = new JSONObject(jsonObj.getJSONObject("user").toString());
						
			/* Create User*/
			Database database = new Database(_context).open();
			database.onDeleteUser();
			
			// Default user type, replaced by the reply's init value when output carries one.
			String field_user_type= "_init";
			
			if (jsonObj.has("init")) {
				
				field_user_type = jsonObj.getString("init");
			}				
			
			Log.e(myService.class.getName(), "");
			database.onInsertUser(jsonUser.getString("uid"), jsonObj.getString("sessid"), jsonObj.getString("token"), jsonObj.getString("token"), 
					jsonObj.getString("session_name"), jsonUser.getString("mail"), jsonUser.getString("status"), jsonUser.getString("theme")
					, jsonUser.getString("data"), field_user_type, jsonUser.getString("access"), jsonUser.getString("picture"), 
					jsonUser.getString("timezone"), jsonUser.getString("created"), jsonUser.getString("name"), 
					jsonUser.getString("login"), jsonUser.getString("language"));
			
	        database.close();

			mResult[0] = true;
			mResult[1] = jsonUser.getString("uid");
			
		} catch (JSONException e) {
			/* The server may answer with a JSON array holding an error message */
			try {									
				
				JSONArray jsonArray = new JSONArray(result);
				mResult[0] = false;
				mResult[1] = jsonArray.get(0);
				
			}catch (JSONException e2) {
				mResult[0] = false;
				mResult[1] = e2.toString();
			}			   	             	                  	           	            
		}  catch(Exception ex) {		
		
			Log.e(myService.class.getName(), ex.toString());
			
			mResult[0] = false;
			mResult[1] = ex.toString();
		}				

	return mResult;
}

/**
 * Sends aUserLogout. A successful call returns the fixed text "success" and discards the SOAP
 * reply body.
 */
public Object[] onUserLogout(String pUser , String pDeviceId) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aUserLogout";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aUserLogout";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pUser", pUser);
		mRequest.addProperty("pDeviceId", pDeviceId);
		

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {		

				mResult[0] = true;
				mResult[1] = "success";
			
											
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}

/**
 * GETs ddebook_logout for the session. The body is parsed only to check that it is a JSON object,
 * so a non-JSON reply reports false, and its content is otherwise ignored.
 */
public Object[] onUserLogout(String sessid) {
	
	try {
		
		HttpClient httpClient = Utils.getNewHttpClient();
		HttpGet getRequest = new HttpGet(cmyapp.URL_DRM +"ddebook_logout&session_id="+sessid);
		getRequest.setHeader("Accept", "application/json");
		getRequest.setHeader("Content-type", "application/json");
		
		HttpResponse reponse = httpClient.execute(getRequest);
		String result = EntityUtils.toString(reponse.getEntity());
		
		new JSONObject(result);
			
		mResult[0] = true;
		mResult[1] = "";
		
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}
	return mResult;
}


/**
 * Creates an anonymous account from the device UUID with fixed suffixes for name, password and
 * mail. The response is handled exactly as in onUserLoginFacebook.
 */
public Object[] onAnonymousLogin() {
		String result = "";
		
		try {	
			
			// getUUID is called once per value. The three strings match only if it returns the
			// same id on each call.
			String name = Utils.getUUID(_context)+ "@anon-user";
			String password = Utils.getUUID(_context) + "ANONPASS";
			String email = Utils.getUUID(_context)+ "@anon-user";
			Utils.getUUID(_context);
			
			HttpClient httpClient = Utils.getNewHttpClient();
			// Values are concatenated into the query without encoding, so characters such as & or
			// spaces in the id would change the request.
			HttpGet getRequest = new HttpGet(cmyapp.URL_DRM +"annonymous_register&name="+name+"&pass="+password+"&mail="+email);
			getRequest.setHeader("Accept", "application/json");
			getRequest.setHeader("Content-type", "application/json");
			
			HttpResponse reponse = httpClient.execute(getRequest);
			result = EntityUtils.toString(reponse.getEntity());
			
			
			JSONObject json = new JSONObject(result);
			JSONObject jsonObj = new JSONObject(json.getJSONObject("output").toString());
			JSONObject jsonUser = new JSONObject(jsonObj.getJSONObject("user").toString());
						
			/* Create User*/
			Database database = new Database(_context).open();
			database.onDeleteUser();
			
			String field_user_type= "_init";
			
			if (jsonObj.has("init")) {
				
				field_user_type = jsonObj.getString("init");
			}				
			
			Log.e(myService.class.getName(), "");
			database.onInsertUser(jsonUser.getString("uid"), jsonObj.getString("sessid"), jsonObj.getString("token"), jsonObj.getString("token"), 
					jsonObj.getString("session_name"), jsonUser.getString("mail"), jsonUser.getString("status"), jsonUser.getString("theme")
					, jsonUser.getString("data"), field_user_type, jsonUser.getString("access"), jsonUser.getString("picture"), 
					jsonUser.getString("timezone"), jsonUser.getString("created"), jsonUser.getString("name"), 
					jsonUser.getString("login"), jsonUser.getString("language"));
			
	        database.close();

			mResult[0] = true;
			mResult[1] = jsonUser.getString("uid");
			
		} catch (JSONException e) {
			/* The server may answer with a JSON array holding an error message */
			try {									
				
				JSONArray jsonArray = new JSONArray(result);
				mResult[0] = false;
				mResult[1] = jsonArray.get(0);
				
			}catch (JSONException e2) {
				mResult[0] = false;
				mResult[1] = e2.toString();
			}			   	             	                  	           	            
		}  catch(Exception ex) {		
		
			Log.e(myService.class.getName(), ex.toString());
			
			mResult[0] = false;
			mResult[1] = ex.toString();
		}				

	return mResult;
}
	

/**
 * Sends aVerifyDDCode and prints the fResult of the first Tverify element. Success means only that
 * the SOAP call succeeded, whatever fResult says, so callers must inspect the raw XML in slot 1.
 */
public Object[] onVerifyDDCode(String pUser ,String pDeviceId, String pDdcode) {
	Database database = null;
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aVerifyDDCode";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aVerifyDDCode";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pUser", pUser);
		mRequest.addProperty("pDeviceId", pDeviceId);
		mRequest.addProperty("pDdcode", pDdcode);
				

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {

			database = new Database(_context).open();

			/* Parse XML response */		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(new ByteArrayInputStream( ((String) checkResult[1]).getBytes() ));
						
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("Tverify");
			System.out.println("---------------------------->" + nList.getLength());

			// Only the first Tverify element is read. With none, the next line throws, and the
			// catch reports false.
			for (int temp = 0; temp < 1; temp++) {
				Node nNode = nList.item(temp);
				
				System.out.println("\nCurrent Element :" + nNode.getNodeName());
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					System.out.println("fResult : " + eElement.getElementsByTagName("fResult").item(0).getTextContent());							
				}

			
			}
			mResult[0] = true;
			mResult[1] = checkResult[1];
							
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}finally{
		if (database!=null) {
			database.close();
		}
	}

	return mResult;
}



/**
 * Pass-through SOAP call: the flag follows the call's success, and slot 1 holds the raw reply or
 * the helper's error value.
 */
public Object[] onConfirmBookDelete(String pregisterId ,String pbookId) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aConfirmBookDelete";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aConfirmBookDelete";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pregisterId", pregisterId);
		mRequest.addProperty("pbookId", pbookId);
		

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {		

				mResult[0] = true;
				mResult[1] = checkResult[1];
			
											
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}

/**
 * Same pass-through pattern as onConfirmBookDelete, for aActivateUser.
 */
public Object[] onActivateUser(String pUser) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aActivateUser";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aActivateUser";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pUser", pUser);
		

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {		

				mResult[0] = true;
				mResult[1] = checkResult[1];
			
											
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}


/**
 * Downloads one book file into localPath/filename. The request names the book, the file as
 * pBookPage, the user and the device UUID. On any failure, the partly written file is removed.
 */
public Object[] onGetBookStructure(String pUser ,String pBookID , String localPath , String filename) {
	File file = null;
	try {
		
		/* Create Dir */
		File directory = new File(localPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		/*  Connection  */
		int TIME_OUT = 10000;
		// The query values are concatenated without encoding.
		URL myFileUrl = new URL(cmyapp.URL_DOWNLOAD_BOOK + "?pBook=" + pBookID + "&pBookPage=" + filename + "&pUser=" + pUser + "&pDevice=" + Utils.getUUID(_context));
		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		conn.setInstanceFollowRedirects(true);
		InputStream inputStream = conn.getInputStream();

		/* Target File */
		file = new File(directory + "/" + filename);

		/* Process Download File */
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		byte[] buffer = new byte[1024];
		// read returns -1 at end of stream. Only cByte bytes of each chunk are written because the
		// last read may fill the buffer only partly.
		for (int cByte; (cByte = inputStream.read(buffer)) != -1;) {
			bos.write(buffer, 0, cByte);
		}
		bos.close();

		mResult[0] = true;
		mResult[1] = "success";
		
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
		
		// Deletes the target file through Utils.deleteDirectory, passing the file itself.
		if (file != null && file.exists()) {
			Utils.deleteDirectory(file);
		}
		
	}
	return mResult;
}



/**
 * Calls aSetBook for the book and saves the XML reply as pages.xml under myConfig.internalStorage
 * plus the book id.
 */
public Object[] onGetBookXML_(String pBookid) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aSetBook";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aSetBook";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pBookid", pBookid);
		

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {
			
			
			File localFileRootPath = new File(myConfig.internalStorage + pBookid);
			if (!localFileRootPath.exists()) {
				localFileRootPath.mkdirs();
			}
	        
	        // Write errors are caught here and only logged. The method still reports success and
	        // returns the XML, so a caller cannot tell whether pages.xml was written.
	        try {
				// Wrap the response XML in a stream
				InputStream inputStream = new ByteArrayInputStream( ((String) checkResult[1]).getBytes() );
	
	
				// Write the string to a file
				String filePath = localFileRootPath + "/pages.xml";
	
				File file = new File(filePath);
	
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				byte[] buffer = new byte[1024];
				// Copies the in-memory XML to disk in 1024-byte chunks, writing only the bytes
				// each read returned.
				for (int cByte; (cByte = inputStream.read(buffer)) != -1;) {
					bos.write(buffer, 0, cByte);
				}
				bos.close();
			} catch (Exception e) {	
								
				Log.e(myService.class.getName(), e.toString());
				
			}

				mResult[0] = true;
				mResult[1] = checkResult[1];
			
								
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}


	
/**
 * Fire-and-forget logging call. It returns nothing, does not touch mResult, and only logs
 * exceptions.
 */
public void onSaveLog(String pUser , String pDeviceId,String pType,String pDes ) {
		try {			
					
			SOAP_ACTION = "http://soap-backend.example/webservices/aSaveLog";
			NAMESPACE = "http://soap-backend.example/webservices/";
			METHOD_NAME = "aSaveLog";

			mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
			mRequest.addProperty("pUser", pUser);
			mRequest.addProperty("pDeviceId", pDeviceId);
			mRequest.addProperty("pType", pType);
			mRequest.addProperty("pDes", pDes);
					
			
			Object[] result = mMyServiceProcess.process(mRequest , SOAP_ACTION);
			if ((Boolean) result[0]) {
				
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	


/**
 * Password-reset request over SOAP. The device UUID is sent as pDeviceId, and slot 1 carries the
 * raw reply on both outcomes.
 */
public Object[] onForgetPassword2(String pUser) {
	try {
		SOAP_ACTION = "http://soap-backend.example/webservices/aDRM_aForgetPassword";
		NAMESPACE = "http://soap-backend.example/webservices/";
		METHOD_NAME = "aDRM_aForgetPassword";

		mRequest = new SoapObject(NAMESPACE, METHOD_NAME);
		mRequest.addProperty("pUser", pUser);
		mRequest.addProperty("pDeviceId", Utils.getUUID(_context));
		

		Object[] checkResult = mMyServiceProcess.process(mRequest,SOAP_ACTION);
		if ((Boolean) checkResult[0]) {		

				mResult[0] = true;
				mResult[1] = checkResult[1];
			
											
		} else {
			mResult[0] = false;
			mResult[1] = checkResult[1];
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}

	return mResult;
}

/**
 * Password-reset request over JSON: it POSTs the argument as email to user/password_reset.
 */
public Object[] onForgetPassword(String pUser) {
	
	try {
		
		String URL = cmyapp.URL_DRM + "user/password_reset";
		
		JSONObject json = new JSONObject();
		json.put("email", pUser);
		
		HttpPost httpPost = new HttpPost(URL);
		HttpClient httpClient = new DefaultHttpClient();
		StringEntity strEntity = new StringEntity(json.toString());
		strEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		httpPost.setEntity(strEntity); 
		HttpResponse reponse = httpClient.execute(httpPost);
		String result = EntityUtils.toString(reponse.getEntity());
		
		// Success requires the whole body to equal "[true]", ignoring case, so any surrounding
		// whitespace counts as failure. On failure, the raw body is returned.
		if (result.equalsIgnoreCase("[true]")) {			
						
			Log.e(myService.class.getName(), "");
			mResult[0] = true;	
			mResult[1] = "";
			
		}else{
			mResult[0] = false;
			mResult[1] = result;
		}
		
		Log.e(myService.class.getName(), "");
			
	}catch(Exception ex) {			
			
			
		Logger.appendLog(_context, ex.toString());
		
		mResult[0] = false;
		mResult[1] = ex.toString();
	}
	return mResult;
}

	
	
	
/**
 * GETs the given argument as a full URL. A result of "true" gives success with an empty slot 1;
 * otherwise the reply's message is returned.
 */
public Object[] onVerifiedDRM(String xmlFilePath) {
	try {
		HttpClient httpClient = Utils.getNewHttpClient();
		HttpResponse reponse = httpClient.execute(new HttpGet(xmlFilePath));
		JSONObject jsonObj = new JSONObject(EntityUtils.toString(reponse.getEntity()));
		if (jsonObj.getString("result").equalsIgnoreCase("true")) {
			mResult[0] = true;
			mResult[1] = "";
		} else {
			mResult[0] = false;
			mResult[1] = jsonObj.getString("message");
		}
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
	}
	return mResult;
}

public Object[] onGetXCSRFToken(String cookieName , String value){

	try {
		
		HttpClient httpClient = Utils.getNewHttpClient();

		StringEntity orgEntity = new StringEntity(new JSONObject().toString());
		orgEntity.setContentType(new BasicHeader("Set-Cookie", cookieName + value));
		
		HttpPost httppost = null;
		httppost.setEntity(orgEntity);	
		HttpResponse response = httpClient.execute(httppost);
		Log.i("", response.toString());
		String result = EntityUtils.toString(response.getEntity());
			
		mResult[0] = true;
		mResult[1] = result;
		
	}catch (Exception ex) {
		Logger.appendLog(_context, ex.toString());
		mResult[0] = false;
		mResult[1] = ex.toString();
	}
	return mResult;
}


/**
 * POSTs the uid to build_url. Unlike most checks above, result is compared to "true" with
 * case-sensitive equals. On success slot 1 holds url, and otherwise it holds message.
 */
public Object[] getURLStore(String pUser) {
	try {
		
		JSONObject json = new JSONObject();

		json.put("uid", pUser);		
		String url = cmyapp.URL_DRM + "build_url";
		HttpPost httppost = new HttpPost(url);
		
		HttpClient httpClient = new DefaultHttpClient();
		StringEntity orgEntity = new StringEntity(json.toString());
		orgEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		httppost.setEntity(orgEntity);		
		HttpResponse response = httpClient.execute(httppost);
		
		String result = EntityUtils.toString(response.getEntity());
		JSONObject jsonObj = new JSONObject(result);
		if ((jsonObj.getString("result")).equals("true")) {
			mResult[0] = true;	
			mResult[1] = jsonObj.getString("url");
		} else {
			mResult[0] = false;
			mResult[1] = jsonObj.getString("message");
		}
		
		
		
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
		
	}
	return mResult;
}

/**
 * GETs get_mybook.json for the user. On success it returns output as unparsed text for the caller
 * to decode.
 */
public Object[] onDownloadEbook(String pUser) {
	try {
		
		JSONObject json = new JSONObject();

		json.put("uid", pUser);		
		HttpGet httpget = new HttpGet(cmyapp.URL_DRM + "get_mybook.json?uid=" +pUser);
		HttpClient httpClient = new DefaultHttpClient();
		new StringEntity(json.toString());
		
		HttpResponse response = httpClient.execute(httpget);
		
		String result = EntityUtils.toString(response.getEntity());
		JSONObject jsonObj = new JSONObject(result);
		if ((jsonObj.getString("result")).equals("true")) {
			mResult[0] = true;	
			mResult[1] = jsonObj.getString("output");
		} else {
			mResult[0] = false;
			mResult[1] = jsonObj.getString("message");
		}
		
		
		
	} catch (Exception ex) {
		mResult[0] = false;
		mResult[1] = ex.toString();
		// Overwrites the exception text, so every failure, including a parse error or missing key,
		// reaches the caller as this fixed offline message.
		mResult[1] = "Can not connect to server and application play on offline mode.";
	}
	return mResult;
}

}
