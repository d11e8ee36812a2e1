/*
 * Opens HttpURLConnection requests and sends form-encoded POST bodies. It returns the status code
 * together with the response text, reading the error stream when the normal stream cannot be
 * opened. Failures are reported through the returned pair instead of thrown exceptions.
 */
package com.fennenia.framework;

import android.util.Pair;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class HttpClient {

	static final String TAG="HttpClient";

	/**
	 * timeout2Use is in seconds. For example, 60 gives a 60000 ms read timeout, while the connect
	 * timeout is capped at DEFAULT_HTTP_CONNECT_TIMEOUT, giving 20000 ms.
	 */
	protected static HttpURLConnection CreateConnection(String url, int timeout2Use) throws IOException
	{
		int timeout = timeout2Use * 1000;
		URL request_url = new URL(url);
        HttpURLConnection connection =(HttpURLConnection) request_url.openConnection();
        connection.setUseCaches(false);

		//add connectTimeout
		connection.setConnectTimeout(timeout > DEFAULT_HTTP_CONNECT_TIMEOUT ? DEFAULT_HTTP_CONNECT_TIMEOUT : timeout);

		//add readTimeout
		connection.setReadTimeout(timeout);

		return connection;
	}
	
	private static String GetResponse(HttpURLConnection connection) throws Exception
	{
		InputStream in = null;
		// For error statuses HttpURLConnection throws from getInputStream, so the body is taken
		// from the error stream instead.
		try {
			in = connection.getInputStream();
		} catch (Exception ex) {

			in = connection.getErrorStream();
		}

		if (in == null)
			return "";

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buff = new byte[1024];
		int len = -1;
		try {
			while ((len = in.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
		} finally {
			in.close();
		}
		// The bytes are decoded with the platform default charset.
		final String result = baos.toString();

		baos.close();

		return result;
	}

	public static final int DEFAULT_REQUEST_TIMEOUT = 60; //second

	/**
	 * In milliseconds, while DEFAULT_REQUEST_TIMEOUT is in seconds.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 20000;

	public static Pair<Integer, String> Post(String url, String body)
	{
		int httpCode=0;
		HttpURLConnection connection = null;
		try
		{
			connection = CreateConnection(url, DEFAULT_REQUEST_TIMEOUT);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// An empty body skips the output stream entirely. A non-empty body is written as
			// UTF-8.
			if (!body.isEmpty()) {
				connection.setDoOutput(true);
			    
				try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
					bw.write(body);
				}
			}
            
			httpCode = connection.getResponseCode();
			
			Pair<Integer, String> result =(new Pair<Integer, String>(httpCode, GetResponse(connection)));
		
            connection.disconnect();
				
			return result;
		}catch (Exception e)
		{
			if (connection != null)
				connection.disconnect();
			if (e instanceof SSLHandshakeException)
				httpCode = -2;
			
			// httpCode stays 0 when the failure came before a response and is -2 for an SSL
			// handshake failure. The exception message is returned only for those codes; otherwise
			// the text is empty.
			return new Pair<Integer, String>(httpCode, httpCode<=0?e.getMessage():"");
		}
		
	}
	

	public HttpClient() {

	}

}
