/*
 * Pulls one value of a chosen type (object, int or string) by key from a parsed JSON object,
 * reports it as the result, and derives the error from what was found.
 */
package com.cyvolio.fastpass.wb.tools;

import com.cyvolio.fastpass.utils.UtilAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommonParser extends JSONLoaderParser {

    private static final String TAG = "JSONCommonParser";

    public final static byte VALUE_TYPE_JSONOBJECT = 0;
    public final static byte VALUE_TYPE_INT = 1;
    public final static byte VALUE_TYPE_STRING = 2;
    public JSONCommonParser(byte valueType, String key) {
        mValueType = valueType;
        mKey = key;
    }
    
    private Object mObj;
    private byte mValueType;
    private String mKey;
    
    /**
     * A missing key, a wrong type, an unknown value type, or no parse yet leaves mObj null and
     * gives the fixed parse-failure code. For the int type the value itself is the error: with key
     * "ret", {"ret":3} gives error 3 and {"ret":0} gives 0.
     */
    @Override
    public int getError() {
        if (mObj == null) {
            return 200000005;//JSON_ERR_PARSE_FAILD;
        }
        // 如果接收到的是int值，一般情况下代表错误，故收到0就不当对待
        else if (mValueType == VALUE_TYPE_INT && (Integer)mObj!=0) {
            // 0 ok, other errors
            return (Integer)mObj;
        }
        return 0;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public Object getResult() {
        return mObj;
    }

    @Override
    public void parse(JSONObject jo) {
        try {
            switch (mValueType) {
                case VALUE_TYPE_JSONOBJECT:
                    mObj = jo.getJSONObject(mKey);
                    break;
                case VALUE_TYPE_INT:
                    mObj = jo.getInt(mKey);
                    break;
                case VALUE_TYPE_STRING:
                    mObj = jo.getString(mKey);
                    break;
                default:
                    mObj = null;
                    break;
            }
        } catch (JSONException e) {
        	UtilAndroid.log(TAG, "JSONException");
            mObj = null;
        }
    }

}
