/*
 * Handles Evernote requests by dispatching on the request action after checking that the host is
 * reachable. connect asks for a temporary OAuth token and opens the authorization page in the
 * browser. token fetches the saved token and store URL from the backend, keyed by the user's
 * email, and returns them with the notebook list and user name. get-notebooks returns the notebook
 * list, and any other action uploads a note with chat text, tags, snapshots and media to a
 * notebook. Each request yields one response that echoes the process id, action and call ids, and
 * Evernote errors are mapped to message keys.
 */
package com.ralrino.terminal.commands;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.ralrino.Constant;
import com.ralrino.evernote.EvernoteProcessor;
import com.ralrino.evernote.exceptions.EvernoteAuthException;
import com.ralrino.terminal.Context;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class EvernoteCommand extends Command {
	private static final Logger LOGGER = Logger.getLogger(EvernoteCommand.class);
	/**
	 * A bare host handed to isReachable, which adds the http scheme.
	 */
	public static final String HOST = "evernote.com";
	public static final String NOTEBOOKS_ACTION = "get-notebooks";
	public static final String CONNECT_ACTION = "connect";
	public static final String TOKEN_ACTION = "token";
	
	public EvernoteCommand(Context context) {
		super(context);
	}
	
	public void execute() {
	}
	
	protected void process(Request request) {
		Response response = null;
		EvernoteProcessor evernoteProcessor = null;
		// One client per request; the finally block shuts it down whatever happens.
		HttpClient client = new DefaultHttpClient();
		
		try {
			// Copies the process id, action and call ids from the request, so every reply, whether
			// success or error, carries them.
			response = say(EVERNOTE_ANSWER).addFrom(request, Context.PROCESS_ID, Context.ACTION, Context.CALL_IDS);
			String action = request.getAction();
			
			// Checked before any action, so an unreachable host fails every action with
			// #error.evernote.connect.
			if (!isReachable(HOST)) {
				throw new Exception("#error.evernote.connect");
			}
				
			if (CONNECT_ACTION.equals(action)) {
				connect(request, client);
			} else if (TOKEN_ACTION.equals(action)) {
				saveToken(request, response, client);
			} else if (NOTEBOOKS_ACTION.equals(action)) {
				addNotebooks(response, EvernoteProcessor.getInstance(request.getToken(), request.getStoreUrl()));
			} else {
				// The chat text is cleaned and wrapped in a div before the empty-upload check
				// runs.
				String uploadText = "<div>" + HtmlCleaner.fixHtml(request.getUploadChat()) + "</div>";
				File uploadFile = request.getUploadMedia();
				
				// Throws with a message key; the Throwable catch below adds that exception to the
				// response as the error.
				if (request.isEmptyUpload()) {
					throw new Exception("#error.evernote.empty");
				}

				// create a processor and upload
				evernoteProcessor = EvernoteProcessor.getInstance(request.getToken(), request.getStoreUrl());
				evernoteProcessor.upload(request.getTitle(), 
										 uploadText, 
										 request.getTags(), 
										 request.getUploadSnapshots(), 
										 uploadFile, 
										 request.getNotebook(), 
										 request.getType());
			}
		} catch (EvernoteAuthException ae) {
			// handle auth exception
			LOGGER.error(ae);
			response.addError("#error.evernote.authorization");
		} catch (EDAMNotFoundException nfe) {
			LOGGER.error(nfe);
			// Only a missing note notebook GUID gets the notebook key; any other missing item is
			// reported as the exception itself.
			if (nfe.getIdentifier().equals("Note.notebookGuid")) {
				response.addError("#error.evernote.notebook");
			} else {
				response.addError(nfe);
			}
		} catch (FileNotFoundException fne) {
			LOGGER.error(fne);
			response.addError("#error.post.file.not.exist");
		} catch (EDAMUserException e) {
			LOGGER.error(e);
			EDAMErrorCode errorCode = e.getErrorCode();
			String message = e.getMessage();
			
			// The quota is shown in megabytes by dividing by 1024 twice: 62914560 gives 60, so the
			// text ends "#error.evernote.quota: 60 #mb". Without a processor or a quota, the error
			// code name is appended instead.
			if (errorCode.equals(EDAMErrorCode.QUOTA_REACHED) && evernoteProcessor != null && evernoteProcessor.getQuota() != null) {
				message += " #error.evernote.quota: " + (evernoteProcessor.getQuota() / 1024 / 1024) + " #mb";
			} else {
				message += " #error.evernote.user: " + errorCode.name();
			}
			
			response.addError(message);
		} catch (Throwable e) {
			LOGGER.error(e);
			response.addError(e);
		} finally {
			// release the client's connections before answering
			client.getConnectionManager().shutdown();
			response.send();
		}
	}
	
	/**
	 * The email in the callback is the same key saveToken later looks up. The PLAINTEXT signature
	 * is the consumer secret followed by an encoded '&' and an empty token secret, and the
	 * timestamp is the current time in milliseconds.
	 */
	private void connect(Request request, HttpClient client) throws URISyntaxException, IOException  {
		// request temporary token
		// the callback lets the server save the Evernote token once the user finishes authorization
		String addUrl = "http://www.app-backend.example/app/evernote/token/add/" + request.getEmail();
		URI url = new URI("https://www.evernote.com/oauth?" + "oauth_consumer_key=" + "YOUR_EVERNOTE_CONSUMER_KEY"
																+ "&oauth_signature=" + "YOUR_EVERNOTE_CONSUMER_SECRET"
																+ "%26&oauth_signature_method=PLAINTEXT" 
																+ "&oauth_timestamp=" + System.currentTimeMillis() 
																+ "&oauth_callback=" + addUrl);
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = client.execute(httpGet);
		String responseText = EntityUtils.toString(httpResponse.getEntity());
		// The reply is form-encoded, so the temporary token is pulled out with getValue.
		String token = getValue(responseText, "oauth_token");
		// open token in browser
		url = new URI("https", Constant.EVERNOTE_HOST, "/OAuth.action", "oauth_token=" + token, null);
		Desktop.getDesktop().browse(url);
	}
	
	/**
	 * A reply that lacks either field gives only the disconnected error. A reply that is not JSON
	 * throws JSONException up to process.
	 */
	private void saveToken(Request request, Response response, HttpClient client) throws JSONException, URISyntaxException, TException, EDAMUserException, EDAMSystemException, IOException {
		URI url = new URI("http", "www.app-backend.example", "/app/" + "evernote/token/get/" + request.getEmail(), null, null);
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = client.execute(httpGet);
		String responseText = EntityUtils.toString(httpResponse.getEntity());				
		JSONObject responseBody = new JSONObject(responseText);
		
		if (!responseBody.has(Context.TOKEN) || !responseBody.has(Context.STORE_URL)) {
			response.addError("#error.evernote.disconnected");
		} else {
			String token = responseBody.getString(Context.TOKEN);
			String storeUrl = responseBody.getString(Context.STORE_URL);
			response.add(Context.TOKEN, token)
			   		.add(Context.STORE_URL, storeUrl);
		
			EvernoteProcessor evernoteProcessor = EvernoteProcessor.getInstance(token, storeUrl);
			addNotebooks(response, evernoteProcessor);
			// Read after addNotebooks, which adds its own failures as errors without stopping this
			// step.
			response.add(Context.USERNAME, evernoteProcessor.getUser().getUsername());
		}
		
		client.getConnectionManager().shutdown();
	}
	
	/**
	 * Splits on both '=' and '&' and returns the token after the first one equal to name, or null
	 * if none matches. For example, "oauth_token=abc&oauth_callback_confirmed=true" with name
	 * oauth_token gives "abc". Empty tokens are skipped, so in "a=&b=2" the value found for a is
	 * "b".
	 */
	private String getValue(String parameters, String name) {
		StringTokenizer tokenizer = new StringTokenizer(parameters, "=&");

		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken();
			
			if (name.equals(key) && tokenizer.hasMoreTokens()) {
				return tokenizer.nextToken();
			}
		}
		
		return null;
	}
	
	/**
	 * Maps each notebook name to its GUID, so notebooks that share a name keep only the last GUID.
	 * Failures are added to the response instead of thrown, so callers carry on.
	 */
	private void addNotebooks(Response response, EvernoteProcessor evernoteProcessor) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> notebooks = new HashMap();
			
			for (Notebook notebook: evernoteProcessor.getNotebooks()) {
				notebooks.put(notebook.getName(), notebook.getGuid());
			}
			
			response.addMap(Context.NOTEBOOKS, notebooks);
		} catch (Exception e) {
			LOGGER.error("Can't add Evernote notebooks in response!", e);
			response.addError(e);
		}
	}
}
