// Stand-in for the host platform's class of this name: JSON text of an object.
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
