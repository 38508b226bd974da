/*
 * Parses a 200 reply body as a JSON object and hands it to the JSONLoaderParser given at
 * construction, then takes that parser's result and error as the load's result and mError.
 */
package com.cyvolio.fastpass.wb.tools;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader extends DataLoader {

    private static final String TAG = "JSONLoader";

    public JSONLoader(JSONLoaderParser parser) {
        UtilAndroid.log(TAG, "New a JSONLoader Object");
        mParser = parser;
    }

    private JSONLoaderParser mParser;

    @Override
    public Object parse(byte[] bytes) {
        Object result = null;
        if (bytes != null) {
            // Decoded with the platform default charset; a null body skips parsing and returns
            // null.
            String json = new String(bytes);

            JSONObject jo = null;
            try {
                // A body that is not a JSON object leaves result null and mError as the 200 left it
                // (0).
                jo = new JSONObject(json);
                mParser.parse(jo);
                result = mParser.getResult();
                mError = mParser.getError();
            } catch (JSONException ex) {
            }

        }
        return result;
    }

}
