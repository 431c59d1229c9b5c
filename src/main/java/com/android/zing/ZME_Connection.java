/*
 * Sends form-encoded or multipart POST requests through one shared HttpClient, set up in the
 * static initializer, and turns the JSON replies into a result or a ZME_Error. request goes
 * through doRequest, which stamps version and platform parameters and posts via createPostRequest.
 * upload builds a multipart body from a file header, fields from buildMultipartFields and a
 * closing boundary, then streams it through MultipartEntity. Both paths read the reply the same
 * way: a non-zero error_code becomes a ZME_Error carrying error_message and error_type, and
 * otherwise the data member is returned.
 */
package com.android.zing;

import android.util.Log;

import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.multipart.MultipartEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TlsSocketFactory;

/**
 * Mobile service API connection class
 */
public final class ZME_Connection {
	public static final int BUFFER_SIZE = 4096;
	
	/**
	 * These pieces share MultipartEntity.BOUNDARY, so the header, each field and the closing line
	 * all use the same separator. The closing form adds the trailing "--".
	 */
	protected static final String contentType= "multipart/form-data; boundary=" + MultipartEntity.BOUNDARY;
    protected static final String boundaryStart = "--" + MultipartEntity.BOUNDARY + "\r\n";
    protected static final String boundaryEnd = "--" + MultipartEntity.BOUNDARY + "--\r\n";
	
	/**
	 * Built once by the static block and then shared by every request and upload. The thread-safe
	 * connection manager lets concurrent calls use it.
	 */
	private static HttpClient httpClient = null;
	
	static {
		//*****************************************************
	    // BEGIN SOCKET SETTER
	    //*****************************************************
		KeyStore trustStore = null;
	    try {
	        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    } catch (KeyStoreException e) {
	        e.printStackTrace();
	    }
	    try {
	    // Loading with a null stream creates an empty keystore, which is then handed to the socket
	    // factory.
	    trustStore.load(null, null);
	    }
	    catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (CertificateException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    SSLSocketFactory sf = null;
	    try {
	        sf = new TlsSocketFactory(trustStore);
	    } catch (KeyManagementException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (KeyStoreException e) {
	        e.printStackTrace();
	    } catch (UnrecoverableKeyException e) {
	        e.printStackTrace();
	    }
	    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "utf-8");
        // Turning off expect-continue stops the client from sending an Expect: 100-continue header
        // and waiting for the server before sending the body.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        
        // Both the connection setup and each socket read give up after 30000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
	    
	    SchemeRegistry registry = new SchemeRegistry();
	    // Plain http uses port 80, and https uses the custom socket factory on port 443.
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https", sf, 443));

	    ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
	    httpClient = new DefaultHttpClient(ccm, params);
 	}
	
	public static HttpClient getHttpClient(){
		return httpClient;
	}
	/**
	 * do Request
	 * 
	 * @param endPoint
	 * @param params
	 * @return RESPONSE string
	 * @throws HttpException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String doRequest(String endPoint, Map<String, String> params)
            throws HttpException, ClientProtocolException, IOException{
		HttpClient httpClient = getHttpClient();
		// The version and platform keys are written into the caller's map, so the map must be
		// mutable. Any caller values under these keys are replaced.
		params.put("_ver", "6.01");
		params.put("_client_ver", "android-6.01");
		params.put("platform", "android");
		
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		String queryUrl = "";
		for (Map.Entry<String, String> entry : params.entrySet()) {
		    reqParams.add( new BasicNameValuePair(entry.getKey(), entry.getValue()) );
		    
		    queryUrl += entry.getKey() + "=" + URLEncoder.encode(entry.getValue())+"&";
		}
		
		HttpPost httpRequest = createPostRequest(endPoint, reqParams);
		//debug
		Log.d("ZME_Connection", "doRequest-" + endPoint + "?");
		HttpResponse httpResponse = httpClient.execute(httpRequest);
        
		// The raw body is returned whatever the HTTP status is, and the caller parses it.
		return EntityUtils.toString(httpResponse.getEntity());
	}
	
	/**
	 * A reply of {"error_code":0,"data":{...}} returns the data value. A reply of {"error_code":5}
	 * throws ZME_Error("unknown error", "", 5). A body that is not JSON, or one without
	 * error_code, is printed and gives null.
	 */
	public static Object request(String endPoint, Map<String, String> params)
			throws HttpException, ClientProtocolException, IOException, ZME_Error {
		Log.d("ZME_Connection", ">>>> ZME_Connection :: do request with endpoint '" + endPoint + "'");
		long startTime = System.currentTimeMillis();
		
		Object obj = null;
		String resp = doRequest(endPoint, params);
		
		try {
			Log.d("ZME_Connection", ">>>> ZME_Connection:: response => " + resp);
			
			JSONObject json = parseJsonObject(resp);
			if (json == null) {
				throw new ZME_Error("response null", -9999);
			}
			
			Long errorCode = json.getLong("error_code");
			if (errorCode != 0) {
				String errorType = ""; // by default is empty string
				// only if we got error_type
				if (json.has("error_type")) {
					errorType = json.getString("error_type");
				}

				String message;
				// only if we got error_message
				if (json.has("error_message")) {
					message = json.getString("error_message");
				} else {
					message = "unknown error";
				}

				throw new ZME_Error(message, errorType, errorCode.intValue());
			}
			
			obj = json.get("data");
		}
		catch (ZME_Error e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		long endTime = System.currentTimeMillis();
		
		Log.d("ZME_Connection", "<<<< ZME_Connection :: do request with endpoint '" + endPoint + "'-elapse=" + (endTime-startTime) + " msecs");
		
		return obj;
	}
	
	/**
	 * filesize is passed to MultipartEntity along with handler, which is set as its listener.
	 */
	public static Object upload(File fileName, String endPoint, Map<String, String> params, final ZME_ASyncGraphAPI.RequestListener handler, int filesize)
			throws ZME_Error, IOException {
		Log.d("ZME_Connection", ">>>> ZME_Connection :: do upload with endpoint '" + endPoint + "'");
		long startTime = System.currentTimeMillis();
		
		Object obj = null;
        // 1. Open a file stream
		if (fileName.canRead()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(fileName);
	        }
	        catch (Exception e) {
	        	// Arguments are message, type and code, so the message is "upload" and the type is
	        	// the exception text.
	        	throw new ZME_Error("upload", e.getMessage(), -100005);
	        }
	        fin.read(new byte[(int) fileName.length()]);
	        fin.close();
		}
        
		// For "/sdcard/pic.jpg", the name is "pic.jpg" and the extension "jpg", giving
		// Content-Type image/jpg. A path with no dot makes lastIndexOf return -1, so the extension
		// becomes the whole path.
		String imgFileName = fileName.getAbsolutePath().substring(fileName.getAbsolutePath().lastIndexOf("/")+1);
		String imgFileExt = fileName.getAbsolutePath().substring(fileName.getAbsolutePath().lastIndexOf(".")+1);
		
		String resp = "";
		String errorType = "";
		String message = "";
		Long errorCode;
		
		HttpClient httpClient = getHttpClient();
        try {
        	String fields = buildMultipartFields(params);
        	String fileHeader1 = boundaryStart+"Content-Disposition: form-data; name=\"file\"; filename=\""+imgFileName+"\""+ "\r\n"+"Content-Type: image/" + imgFileExt +"\r\n\r\n";
        	
        	// The header and closing line are encoded with the platform default charset, while the
        	// fields are explicitly UTF-8.
        	byte[] data1 = fileHeader1.getBytes();
            byte[] data2 = fields.getBytes("UTF-8");
            byte[] data3 = ("\r\n"+boundaryEnd).getBytes();
            
            BasicHttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(endPoint);
            MultipartEntity entity = new MultipartEntity(fileName, data1, data2, data3, filesize);
            entity.setListener(handler);
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            resp = EntityUtils.toString(response.getEntity());
					
            JSONObject json = parseJsonObject(resp);
            
            if (json == null) {
    			throw new ZME_Error("response null", -9999);
            }
            
            errorCode = json.getLong("error_code");
            if (errorCode != 0) {
				// only if we got error_type
            	if (json.has("error_type")) {
            		errorType = json.getString("error_type");
            	}
				// only if we got error_message
            	if (json.has("error_message")) {
            		message = json.getString("error_message");
            	} else {
            		message = "unknown error";
            	}

    			// Being a Throwable, this ZME_Error passes the catch (Exception) clause below
    			// unchanged. Only real exceptions are rewrapped with code -100005.
    			throw new ZME_Error(message, errorType, errorCode.intValue());
            }
            obj = json.get("data");
		}
        catch (ClientProtocolException e) {
        	// resp is still empty if the failure came before the body was read.
        	throw new ZME_Error("resp='"+resp+ "-" + e.getMessage(), "httpclient-ClientProtocolException", -100005);
        }
        catch (IOException e) {
        	throw new ZME_Error("resp='"+resp+ "-" + e.getMessage(), "httpclient-IOException", -100005);
        }
        catch (Exception e) {
        	throw new ZME_Error("resp='"+resp+ "-" + e.getMessage(), "httpclient-Exception", -100005);
        }
        
        
        long endTime = System.currentTimeMillis();
		
		Log.d("ZME_Connection", "<<<< ZME_Connection :: do upload with endpoint '" + endPoint + "'-elapse=" + (endTime-startTime) + " msecs");
        
		return obj;
	}
	
	/**
	 * Multipart Form
	 * 
	 * @param params
	 * @return multipart form data
	 */
	private static String buildMultipartFields(Map<String, String> params) {
		// Each entry becomes a boundary line, its Content-Disposition header, a blank line, the
		// value and CRLF. For example, {"a":"1"} gives "--B\r\nContent-Disposition: form-data;
		// name=\"a\"\r\n\r\n1\r\n", where B is the boundary. A null or empty map yields "".
		StringBuilder builder = new StringBuilder();
		
		if (params!=null) {
			try {
				if (params.size()>0) {
					for (String key : params.keySet())
					{
						String value = params.get(key);
						builder.append(boundaryStart);
						builder.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
						builder.append(value);
						builder.append("\r\n");
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * POST Create Request
	 * 
	 * @param reqURI
	 * @param params
	 * @return post request
	 * @throws HttpException
	 */
	private static HttpPost createPostRequest(String reqURI, List<NameValuePair> params) throws HttpException {
		HttpPost request = new HttpPost(reqURI);
		try {
			// Parameters are URL-encoded as UTF-8 into an application/x-www-form-urlencoded body.
			UrlEncodedFormEntity body = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(body);
		}
		catch (UnsupportedEncodingException e) {
			Log.d("ZME_Connection", "Got exception in getPostEntity(). Cannot initialize parameter for post request!");
			e.printStackTrace();
			throw new HttpException("Unable to initialize POST request");
		}
		return request;
	}
	
	/**
	 * JSONObject Parser
	 * @param resp JSON string
	 * @return JSONObject
	 * @throws ParseException
	 * @throws JSONException
	 * @throws IOException
	 */
	private static JSONObject parseJsonObject(String resp) throws ParseException, JSONException, IOException {
		return new JSONObject(resp);
    }
}
