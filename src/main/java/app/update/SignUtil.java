/*
 * Signs outgoing JSON and checks signed responses, both with the MD5 of the serialized text
 * followed by AppKeys.appKey.
 */
package app.update;

import android.util.Log;

import com.torraren.bicyclexa.model.AppKeys;

import org.json.JSONException;
import org.json.JSONObject;


public class SignUtil
{
    public static JSONObject addSign(JSONObject json)
    {
        // The hash covers the exact toString text, so the receiver must hash the same key order.
        // The sign field is added after hashing, and a failed put is ignored.
        String sign = Md5Util.md5(json.toString() + AppKeys.appKey);

        try {
            json.put("sign", sign);
        } catch (JSONException e) {
        }

        return json;
    }

    public static boolean checkSign(String response, String sign)
    {
        boolean result = true;
        int index = response.lastIndexOf("\"sign\":");

        if (StringUtil.isEmpty(sign)) {
            return false;
        }

        if (index == -1)
        {
            return false;
        }

        // Cuts off the sign field and the one character before it, then closes the object. For
        // {"a":1,"sign":"x"} the index is 7 and the hashed text is {"a":1}.
        response = response.substring(0, index - 1) + "}";
        Log.i("", "checkSign " + response);
        return sign.compareToIgnoreCase(Md5Util.md5(response + AppKeys.appKey)) != 0 ? false : result;
    }
}
