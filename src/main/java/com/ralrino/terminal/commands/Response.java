/*
 * Builds a JSON reply for the terminal and writes it out on send. Values go in through chainable
 * methods that log and swallow JSON errors, so a failed add just leaves that property out. send
 * encodes the JSON text with Command.encode. It prints the result to standard output for the
 * ready-accept message, and otherwise writes it to the Terminal response writer between begin and
 * end markers.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Terminal;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON response to terminal
 */
public class Response {

    public static final String ERROR = "error";

    private JSONObject object = new JSONObject();

    /**
     * Set only in the constructor, and true only when the message equals READY_ACCEPT.
     */
    private boolean usesStdout = false;

    /**
     * These markers wrap each encoded reply on the response writer. Replies printed to standard
     * output carry no markers.
     */
    private static final String BEGIN_TOKEN = "BEGIN>>";
    private static final String END_TOKEN = "<<END";

    private static final Logger LOGGER = Logger.getLogger(Response.class);

    public Response(String message) {
        try {
            object.put("message", message);
            usesStdout = message.equals(Command.READY_ACCEPT);
        } catch (JSONException e) {
            LOGGER.error("JSON response error!", e);
        }
    }

    /**
     * Send response back to terminal
     */
    public void send() {
        // The debug log shows the raw JSON, not the encoded form that is actually written.
        final String result = object.toString();
        final String response = Command.encode(result);
        LOGGER.debug(MessageFormat.format("Send response: {0}", result));
        if (usesStdout) {
            System.out.println(response);
        } else {
            try {
                // Write or flush failures are logged and not rethrown, so the caller of send is
                // not told.
                Terminal.getResponseWriter().write(BEGIN_TOKEN + response + END_TOKEN);
                Terminal.getResponseWriter().flush();
            } catch (Exception e) {
                LOGGER.error("Can't send response", e);
            }
        }
    }

    /**
     * Add value
     */
    public Response add(String property, Object value) {
        try {
            object.put(property, value);
        } catch (JSONException e) {
            LOGGER.error("JSON response error!", e);
        }
        return this;
    }

    /**
     * Add values from request
     */
    public Response addFrom(JSONObject theRequest, String ... properties) {
        // Only properties present in the request are copied. Absent ones are skipped rather than
        // set to null.
        for (String property : properties) {
            if (theRequest.has(property)) {
                try {
                    object.put(property, theRequest.get(property));
                } catch (JSONException e) {
                    LOGGER.error("JSON response error!", e);
                }
            }
        }
        return this;
    }

    public Response addFrom(Request theRequest, String ... properties) {
        return addFrom(theRequest.getObject(), properties);
    }

    public Response addMap(String property, Map map) {
        try {
            object.put(property, map);
        } catch (JSONException e) {
            LOGGER.error("JSON response error!", e);
        }
        return this;
    }

    /**
     * Falls back to toString when the message is null. A NullPointerException without a message
     * gives "java.lang.NullPointerException".
     */
    public Response addError(Throwable e) {
        return addError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public Response addError(String error) {
        return add(ERROR, error);
    }

}
