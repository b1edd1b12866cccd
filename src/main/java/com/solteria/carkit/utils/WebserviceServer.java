/*
 * Calls SOAP 1.0 operations on the service endpoint over HTTP. Each call builds a SoapObject named
 * after the operation, adds a systemID header with userID and password children, and adds
 * parameters by pairing keyList and valueList by index. It then posts with the SOAP action
 * nameSpace + method. The three string-returning variants log and swallow transport errors and
 * return the first property of the response body as text, or null. callWebserviceNo instead lets
 * transport errors propagate and returns nothing.
 */
package com.solteria.carkit.utils;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 调用webservice的接口的实现类
 */
public class WebserviceServer {

	final String nameSpace = "http://serviceInterface.example/";// 命名空间
	/**
	 * Computed when an instance is created, so host() is read once per instance here, while
	 * imgPingUrl() reads it at each call.
	 */
	final String endPoint = "http://" + host() + "/service/services/Service";// ip地址
	final String uesr_name = "YOUR_USER_ID";
	final String uesr_password = "YOUR_PASSWORD";
	/**
	 * Base URL for image paths on the same host as the service.
	 */
	public static String imgPingUrl() { return "http://" + host() + "/service/images/"; }
	// update server host:port: the setting carkit.update.host, read at each call
	static String host() { return System.getProperty("carkit.update.host", "203.0.113.10:8080"); }

	public String callWebservice(String method) {

		SoapObject soapObject = new SoapObject(nameSpace, method);

		// 添加认证
		Element[] userinfo = new Element[1];
		// The header is a single systemID element whose two children carry the user id and
		// password as text. The same shape is built in every method here.
		userinfo[0] = new Element();
		userinfo[0].setName("systemID");

		Element user = new Element();
		user.setName("userID");
		user.addChild(Node.TEXT, uesr_name);
		userinfo[0].addChild(Node.ELEMENT, user);

		Element password = new Element();
		password.setName("password");
		password.addChild(Node.TEXT, uesr_password);
		userinfo[0].addChild(Node.ELEMENT, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);

		envelope.headerOut = userinfo;

		envelope.bodyOut = soapObject;// 用于调用webservice的参数
		// With this flag, ksoap2 encodes the request in the style that .NET SOAP services expect.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(soapObject);// 关连输出

		HttpTransportSE httpTransportSE = new HttpTransportSE(endPoint);

		// 调用接口
		try {
			// A failed call is only logged and the method goes on, leaving bodyIn unset or a
			// fault, which the checks below turn into null.
			httpTransportSE.call(nameSpace + method, envelope);
		} catch (Exception e) {
			Log.i("exception", "访问无参数的webservice接口抛出异常信息!");
			e.printStackTrace();
		}

		// 2、获得服务器端返回的对象SoapObject
		try {
			SoapObject response = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// a SOAP fault comes back as another type: no answer
		SoapObject resultObject = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;

		// The first child of the response body is returned as text; for a response wrapping one
		// return value, that value's string form is returned.
		if (resultObject != null && !"".equals(resultObject)) {
			return resultObject.getProperty(0).toString();
		}
		return null;

	}

	/**
	 * No result is read. IO and XML parsing errors from the transport reach the caller. Both lists
	 * must be non-null, and valueList must be at least as long as keyList; extra values are
	 * ignored.
	 */
	public void callWebserviceNo(String method, List<String> keyList,
			List<String> valueList) throws IOException, XmlPullParserException {

		SoapObject soapObject = new SoapObject(nameSpace, method);

		// 添加认证
		Element[] userinfo = new Element[1];
		userinfo[0] = new Element();
		userinfo[0].setName("systemID");

		Element user = new Element();
		user.setName("userID");
		user.addChild(Node.TEXT, uesr_name);
		userinfo[0].addChild(Node.ELEMENT, user);

		Element password = new Element();
		password.setName("password");
		password.addChild(Node.TEXT, uesr_password);
		userinfo[0].addChild(Node.ELEMENT, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.headerOut = userinfo;

		// Key i is paired with value i, so the two lists must be in the same order.
		for (int i = 0; i < keyList.size(); i++) {// 循环传参
			soapObject.addProperty(keyList.get(i), valueList.get(i));
		}

		envelope.bodyOut = soapObject;// 用于调用webservice的参数

		envelope.dotNet = true;

		envelope.setOutputSoapObject(soapObject);// 关连输出

		HttpTransportSE httpTransportSE = new HttpTransportSE(endPoint);

		// 调用接口
		httpTransportSE.call(nameSpace + method, envelope);

	}

	/**
	 * A null keyList sends the operation with no parameters.
	 */
	public String callWebservice(String method, List<String> keyList,
			List<String> valueList) {

		SoapObject soapObject = new SoapObject(nameSpace, method);

		// 添加认证
		Element[] userinfo = new Element[1];
		userinfo[0] = new Element();
		userinfo[0].setName("systemID");

		Element user = new Element();
		user.setName("userID");
		user.addChild(Node.TEXT, uesr_name);
		userinfo[0].addChild(Node.ELEMENT, user);

		Element password = new Element();
		password.setName("password");
		password.addChild(Node.TEXT, uesr_password);
		userinfo[0].addChild(Node.ELEMENT, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.headerOut = userinfo;

		if (keyList != null) {
			for (int i = 0; i < keyList.size(); i++) {// 循环传参

				soapObject.addProperty(keyList.get(i), valueList.get(i));
			}
		}

		envelope.bodyOut = soapObject;// 用于调用webservice的参数

		envelope.dotNet = true;

		envelope.setOutputSoapObject(soapObject);// 关连输出

		HttpTransportSE httpTransportSE = new HttpTransportSE(endPoint);

		// 调用接口
		try {
			httpTransportSE.call(nameSpace + method, envelope);
		} catch (Exception e) {
			Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}

		// 2、获得服务器端返回的对象SoapObject
		SoapObject resultObject;
		try {
			// A fault body is not a SoapObject, so the cast throws, the exception is caught and
			// null is returned.
			resultObject = (SoapObject) envelope.bodyIn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (resultObject != null && !"".equals(resultObject)) {
			return resultObject.getProperty(0).toString();
		}

		return null;

	}
	
	/**
	 * Same as the string variant, but the values are Objects passed straight to addProperty, and
	 * keyList must be non-null because it is not checked.
	 */
	public String callWebserviceNew(String method, List<String> keyList,
			List<Object> valueList) {

		SoapObject soapObject = new SoapObject(nameSpace, method);

		// 添加认证
		Element[] userinfo = new Element[1];
		userinfo[0] = new Element();
		userinfo[0].setName("systemID");

		Element user = new Element();
		user.setName("userID");
		user.addChild(Node.TEXT, uesr_name);
		userinfo[0].addChild(Node.ELEMENT, user);

		Element password = new Element();
		password.setName("password");
		password.addChild(Node.TEXT, uesr_password);
		userinfo[0].addChild(Node.ELEMENT, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.headerOut = userinfo;

		 
			for (int i = 0; i < keyList.size(); i++) {// 循环传参
 
				soapObject.addProperty(keyList.get(i), valueList.get(i));
			} 

		envelope.bodyOut = soapObject;// 用于调用webservice的参数

		envelope.dotNet = true;

		envelope.setOutputSoapObject(soapObject);// 关连输出

		HttpTransportSE httpTransportSE = new HttpTransportSE(endPoint);

		// 调用接口
		try {
			httpTransportSE.call(nameSpace + method, envelope);
		} catch (Exception e) {
			Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}

		// 2、获得服务器端返回的对象SoapObject
		SoapObject resultObject = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		if (resultObject != null && !"".equals(resultObject)) {
			return resultObject.getProperty(0).toString();
		}

		return null;

	}
}
