/*
 * Escapes text for XML and wraps a command type, request attributes and an optional body in the
 * shared XML envelope, while carrying an arbitrary user-data object for callers.
 */
package com.cyvolio.fastpass.wb;

import com.cyvolio.fastpass.utils.UtilAndroid;

@SuppressWarnings("unused")
public class Protocol
{
    private static final String TAG = "Protocol";
    private Object  mUserData;

    /**
     * Replaces <, >, &, ' and " with their XML entities and copies other characters unchanged;
     * null yields an empty string. Example: a<b&c becomes a&lt;b&amp;c.
     */
    public static String getValidXmlString(String str)
    {
        if (str != null)
        {
            char[] toValid = str.toCharArray();
            int len = str.length();
            StringBuilder sb = new StringBuilder(len*2);

            for (int i=0; i<len; i++)
            {
                char tmp = toValid[i];
                if (tmp == '<')
                {
                    sb.append("&lt;");
                }
                else if (tmp == '>')
                {
                    sb.append("&gt;");
                }
                else if (tmp == '&')
                {
                    sb.append("&amp;");
                }
                else if (tmp == '\'')
                {
                    sb.append("&apos;");
                }
                else if (tmp == '\"')
                {
                    sb.append("&quot;");
                }
                else
                {
                    sb.append(tmp);
                }
            }
            return sb.toString();
        }

        return "";
    }
    /**
     * params and body are inserted verbatim, so escaping them is up to the caller; a null body
     * gives a self-closing Request element. The request ends with CRLF and is logged before
     * return.
     */
    protected String generateRequest(String type, String params, String body)
    {
        StringBuilder reqBuilder = new StringBuilder();
        reqBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><Walkbox version=\"1.0\" device=\"");
        reqBuilder.append(ProtocolInfo.mClientType);
        reqBuilder.append("\">");
        reqBuilder.append("<Command type=\"");
        reqBuilder.append(type);
        reqBuilder.append("\">");
        if(body == null){
            reqBuilder.append("<Request ");
            reqBuilder.append(params);
            reqBuilder.append("/>");
        }else{
            reqBuilder.append("<Request ");
            reqBuilder.append(params);
            reqBuilder.append(">");
            reqBuilder.append(body);
            reqBuilder.append("</Request>");
        }

        reqBuilder.append("</Command></Walkbox>\r\n");

        String req = reqBuilder.toString();
        UtilAndroid.log(TAG, req);
        return req;
    }
    /**
     * This default has nothing to cancel and reports false.
     */
    public boolean cancel()
    {
        return false;
    }
    /**
     * Opaque object kept for the caller; both accessors log its string form.
     */
    public Object getUserData(){
        UtilAndroid.log(TAG,"getUserData:"+mUserData);
        return mUserData;
    }
    public void setUserData(Object userData){
        UtilAndroid.log(TAG,"setUserData:"+userData);
        mUserData = userData;
    }
}
