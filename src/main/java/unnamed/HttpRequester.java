/*
 * Sends an HTTP GET or POST through a shared Apache HttpClient connection manager and returns the
 * response body as a string. A static initializer sets timeouts, HTTP/1.1 and UTF-8, builds an
 * empty key store and a TlsSocketFactory for https, and registers both schemes in a thread-safe
 * connection manager. request creates a DefaultHttpClient on that manager when none exists, builds
 * the GET query or POST form, and decompresses gzip bodies. It clears the client in finally, so
 * the next call creates a new one. Timeout, protocol and most I/O errors are logged and rethrown,
 * while ConnectException yields an empty string.
 */
package unnamed;

import android.util.Log;

import com.android.zing.ZME_RequestMethodEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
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
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * HTTP request. Handle HTTP GET, HTTP POST(currently used)
 * 
 */
final class HttpRequester {

	public static String logTag = "ZME_Request";
	
	/**
	 * Timeouts in milliseconds; the static block copies them into httpParams once, and later lines
	 * there set the connect and socket values to 30000 again.
	 */
	public static int connectTimeout = 30000;
	public static int socketTimeout = 30000;
	public static int poolTimeout = 20000;

	/**
	 * client connection manager
	 */
	private static ClientConnectionManager connectionManager = null;
	
	/**
	 * HTTP params
	 */
	private static HttpParams httpParams;
	
	/**
	 * HTTP client
	 */
	private HttpClient client = null; 
	
	/**
	 * debug mode
	 */
	private boolean debugLog = false;
	
	/**
	 * singleton instance
	 */
	private static HttpRequester instance = null;

	/**
	 * singleton method
	 * 
	 * @return instance
	 */
	public static HttpRequester getInstance() {
		// Created on first call; every caller shares the same client and debugLog fields, which
		// request overwrites on each call.
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	/**
	 * init HTTP params
	 */
	static {
		// Runs once when the class loads, so every client built later shares these params and the
		// connection manager created below.
		httpParams = new BasicHttpParams();
		
		// Disables Expect: 100-continue, so POST bodies are sent without waiting for an interim
		// server reply.
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		
    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(httpParams, "utf-8");
    // These two calls set the connect and socket timeouts again to 30*1000 = 30000 ms, so the
    // final values match the field defaults.
    HttpConnectionParams.setConnectionTimeout(httpParams,30*1000);
    HttpConnectionParams.setSoTimeout(httpParams, 30*1000);
    
    // Create and initialize scheme registry
    KeyStore trusted = null;
    try {
        // Key store of the platform default type; load(null, null) below initialises it empty, and
        // TlsSocketFactory receives it.
        trusted = KeyStore.getInstance(KeyStore.getDefaultType()); 
    } catch (KeyStoreException e) {
        e.printStackTrace();
        trusted = null;
    }

    try {
        trusted.load(null, null);
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    } catch (CertificateException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    
    SSLSocketFactory sf = null;
    try {
        sf = new TlsSocketFactory(trusted);
    } catch (KeyManagementException e) {
    	Log.e(logTag, e.getMessage());
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        sf = null;
    } catch (KeyStoreException e) {
        e.printStackTrace();
    }catch (UnrecoverableKeyException e) {
        e.printStackTrace();
    }
    // Browser-compatible hostname checking, which lets a wildcard certificate match subdomains.
    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // Plain http goes to port 80 and https to port 443 through sf; no other schemes are
    // registered.
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", sf, 443));

	// A thread-safe manager lets one pool serve clients created on different threads.
	connectionManager  = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	}

	/**
	 * HTTP request with the given parameters.
	 * 
	 * @param url
	 *            Url of request
	 * @param method
	 *            HTTP method, currently support HTTP POST and HTTP GET
	 * @param params
	 *            parameters sent as query (GET) or form entity (POST)
	 * @return decoded result
	 * 
	 * @throws IOException
	 *             thrown on timeout, protocol or connection errors.
	 */
	public final String request(String url, ZME_RequestMethodEnum method,
			Map<String, String> params, boolean debugLog) throws HttpException,
			ClientProtocolException, IOException {

		// Overwrites the instance-wide flag, so log() in this and later calls follows the latest
		// caller's setting.
		this.debugLog = debugLog; 
		
		String result = "";
		InputStream is = null;
		GZIPInputStream gzipIs = null;
		// Start time for the elapsed milliseconds that are logged after execute returns.
		long start = System.currentTimeMillis();
		
		HttpPost httpPost = null;

		try {
			// client is null on the first call and again after every call because finally resets
			// it; the connection manager is reused, so pooled connections persist.
			if (client == null) {
				client = new DefaultHttpClient(connectionManager, httpParams);
			}

			HttpResponse response = null;
			if (method == ZME_RequestMethodEnum.GET) {
				// buildQuery URL-encodes each pair in map order; e.g. {a=1, b=x y} gives
				// url?a=1&b=x+y. A null map yields url? with nothing after it.
				String urlGet = url + "?" + buildQuery(params);
				log("url=" + urlGet);

				HttpGet request = new HttpGet(urlGet);
				request.setHeader("Accept-Encoding", "gzip");
				request.setHeader("User-Agent", "LorroTro");

				response = client.execute(request);
			} else {
				// A null params map still produces a POST, but one with no form body; an encoding
				// failure surfaces as HttpException.
				httpPost = createPost(url, params);
				if(httpPost == null) {
					if(debugLog) {
						Log.d(logTag, "httpPost null");
					}
					return "";
				}
				response = client.execute(httpPost);
			}
			
			// end is taken right after execute returns and before the body is read, so the logged
			// time excludes the download.
			long end = System.currentTimeMillis();

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			Header contentEncoding = entity.getContentEncoding();
			
			if(debugLog) {
				Log.d(logTag, "Do get url='" + url + "' take " + (end - start) + " msec");;
			}
			
			// Only a Content-Encoding value exactly equal to gzip, compared case-sensitively,
			// triggers decompression; other bodies are read as is.
			boolean isGzip = (contentEncoding != null) && contentEncoding.getValue().equals("gzip");
			
			if (isGzip) {
				gzipIs = new GZIPInputStream(is);
				// readStream appends a newline after every line, so a non-empty result always ends
				// with one.
				result = readStream(gzipIs);
			} else {
				result = readStream(is);
			}

			return result;

		}catch (SocketTimeoutException exception) {
			// Releases pooled connections whose keep-alive has expired, then rethrows to the
			// caller.
			client.getConnectionManager().closeExpiredConnections();
			Log.e(logTag, "\nexception_request" + exception.toString(),
					exception);
			throw exception;
		} catch (ClientProtocolException exception) {
			client.getConnectionManager().closeExpiredConnections();
			Log.e(logTag, "\nexception_request" + exception.toString(),
					exception);
			throw exception;
		} catch (HttpHostConnectException exception) {
			client.getConnectionManager().closeExpiredConnections();
			Log.e(logTag, "\nexception_request" + exception.toString(),
					exception);
			throw exception;
		} catch (ConnectException exception) {
			client.getConnectionManager().closeExpiredConnections();
			Log.e(logTag, "\nexception_request" + exception.toString(),
					exception);
			// Unlike the other branches this one does not rethrow, so control goes through finally
			// to the empty-string return.
			exception.printStackTrace();
		} catch (IOException exception) {
			// Remaining IOExceptions are rethrown without closing expired connections; these
			// include a ZipException from GZIPInputStream on a bad gzip header.
			Log.e(logTag, "\nexception_request" + exception.toString(),
					exception);
			throw exception;
		} finally {
			try{
				if (gzipIs != null)
					gzipIs.close();
	
				if (is != null)
					is.close();
				
				// Dropping the client makes the next request build a new DefaultHttpClient over
				// the same shared connection manager.
				client = null;
				System.gc();

			}catch (Exception e) {
			}
		}
	    // Reached only after a ConnectException, since every other path inside the try returns or
	    // throws.
	    return "";
	    
	}

	/**
	 * Debug output gated by the flag last set in request.
	 */
	private void log(String data) {
		if (debugLog) {
			Log.d(logTag, data);
		}
	}
	
	/**
	 * Form-encodes params with UrlEncodedFormEntity in its default content charset and asks for
	 * gzip responses. With null params the request has no body and neither header is set, and an
	 * UnsupportedEncodingException is rethrown as HttpException.
	 */
	private HttpPost createPost(String url, Map<String, String> params) throws HttpException {
		HttpPost httpPost = new HttpPost(url);

		if(params == null) {
			return httpPost;
		}
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(toNameValuePairs(params)));
		} catch (UnsupportedEncodingException e) {
			log("Got exception in getPostEntity(). Cannot initialize parameter for post request!");
			e.printStackTrace();
			throw new HttpException("Unable to initialize POST request");
		}

		httpPost.setHeader("Accept-Encoding", "gzip");
		httpPost.setHeader("User-Agent", "LorroTro");

		return httpPost;
	}

	/**
	 * Joins URL-encoded key=value pairs with & in map iteration order, so an empty map gives an
	 * empty string. The one-argument URLEncoder.encode uses the platform default encoding.
	 */
	private static String buildQuery(Map<String, String> params) {
		if (params == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String key : params.keySet()) {
			if (!first) {
				result.append("&");
			} else {
				first = false;
			}
			result.append(URLEncoder.encode(key) + "="
					+ URLEncoder.encode(params.get(key)));
		}

		return result.toString();
	}

	/**
	 * Copies each map entry into a BasicNameValuePair, in map iteration order.
	 */
	private static List<NameValuePair> toNameValuePairs(
			Map<String, String> params) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			result.add(new BasicNameValuePair(key, params.get(key)));
		}

		return result;
	}

	/**
	 * Reads the whole stream line by line using the platform default charset and closes the stream
	 * and reader in finally. It never throws: a read error keeps the lines read so far, and an
	 * earlier failure returns an empty string.
	 */
	private static String readStream(InputStream is) {
		String result = "";

		try {
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader buffer = new BufferedReader(reader);
			// convert stream to string.
			StringBuilder sb = new StringBuilder();
			try {
				String line = null;
				while ((line = buffer.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				System.gc();
			} finally {
				try {
					is.close();
					buffer.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.gc();
				}
			}

			result = sb.toString();

		} catch (Exception e) {
			System.gc();
		}

		return result;
	}
}
