package com.garviren.huaweiobs;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the Weex host's part for one RYObs module, under Robolectric as the Android
 * host. Each line of the file named by the system property "calls" is a method name, a space and
 * the JSON options; it is called as JS would call it, and every answer is printed.
 * Run: mvn -q test -Dtest=RYObsExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RYObsExample {
    @Test
    public void run() throws Exception {
        RYObs module = new RYObs();
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] call = line.trim().split(" ", 2);
            call(module, call[0], JSON.parseObject(call.length > 1 ? call[1] : "{}"));
        }
    }

    private static void call(RYObs module, final String name, JSONObject options) throws Exception {
        Method method = RYObs.class.getMethod(name, JSONObject.class, JSCallback.class);
        if (method.getAnnotation(JSMethod.class) == null) {
            throw new NoSuchMethodException(name + " is not a @JSMethod");
        }
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + " keepAlive " + JSON.toJSONString(data));
            }
        };
        try {
            method.invoke(module, options, callback);
        } catch (InvocationTargetException e) {
            // As the Weex bridge does, the failure is logged and the next call goes on.
            System.out.println(name + " threw " + e.getCause());
        }
    }
}
