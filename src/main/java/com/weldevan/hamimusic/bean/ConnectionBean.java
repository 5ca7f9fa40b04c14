/*
 * Holds one server connection's result: response headers, body, a path, a key, a note and a result
 * code. setBody parses the body as JSON, taking ERRNO as the result code and ERRMSG as the note.
 * setPath sets the code to RESULT_SUCCESS instead. Whichever of the two runs last decides the
 * code; before either runs, the code stays RESULT_NONETWORK.
 */
package com.weldevan.hamimusic.bean;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionBean {
    private final String RESPONSE_JSON_ERRNO = "ERRNO";
    private final String RESPONSE_JSON_ERRMSG = "ERRMSG";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_SDCARDFULL = 1;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NONETWORK = -2;
    public static final int RESULT_NOSUCHDATA = -3;

    public static final int RESULT_INVALID_IP = 1001;
    public static final int RESULT_INSUFFICIENT_PARAMETER = 1002;
    public static final int RESULT_PARAMETER_ERROR = 1003;
    public static final int RESULT_FUNCTION_NOTEXIST = 1004;
    public static final int RESULT_CHECKCODE_ERROR = 1005;
    public static final int RESULT_COOKIE_ERROR = 1006;
    public static final int RESULT_DATA_NOTEXIST = 1007;
    public static final int RESULT_LOGIN_ERROR = 1008;
    public static final int RESULT_NOT_LOGIN = 1009;
    public static final int RESULT_IPAUTH_ERROR = 1010;
    public static final int RESULT_CHTAUTH_ERROR = 1011;
    public static final int RESULT_OVERLOADING = 1099;

    /**
     * Any failure, including text that isn't JSON, a missing ERRNO or a null body, leaves -1,
     * which equals RESULT_FAILED.
     */
    private int getErrNo(String jsonString) {
        int errno = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            errno = jsonObject.getInt(RESPONSE_JSON_ERRNO);
        } catch (Exception e) {

        }
        return errno;
    }

    /**
     * A JSON parse failure or a missing ERRMSG falls back to "n/a".
     */
    private String getErrMsg(String jsonString) {
        String message = "n/a";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            message = jsonObject.getString(RESPONSE_JSON_ERRMSG);
        } catch (JSONException e) {

        }
        return message;
    }

    Map<String, List<String>> mHeader;

    public Map<String, List<String>> getHeader() {
        return mHeader;
    }

    public void setHeader(Map<String, List<String>> header) {
        mHeader = header;
    }

    String mBody;

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
        // For example, {"ERRNO":1008,"ERRMSG":"bad"} gives result code 1008 (RESULT_LOGIN_ERROR)
        // and note "bad".
        setResultCode(getErrNo(body));
        setNote(getErrMsg(body));
    }

    String mPath;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
        // Setting a path counts as success and leaves the note unchanged.
        setResultCode(0);
    }

    byte[] mKey;

    public byte[] getKey() {
        return mKey;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    String mNote;

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    int mResultCode = RESULT_NONETWORK;

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

}
