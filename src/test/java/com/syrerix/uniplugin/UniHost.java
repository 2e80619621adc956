/*
 * Plays the uni-app host for tests on one Activity. The constructor reads dcloud_uniplugins.json
 * from the assets, runs the hook proxies, and creates each listed module or component whose class
 * loads, storing it by name in plugins. call parses "Name.method json" and invokes the matching
 * @UniJSMethod, either directly or on a single JS thread while the main looper is idled. Every
 * callback, global event, component event and non-void return goes through print into lines, which
 * waitFor and value search. destroy ends the page and shuts down the JS thread.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app host's part on one Activity: reads the plug-in's registration file, calls the hook
 * proxies, creates the modules and components, passes calls "Name.method json" to the @UniJSMethod of that
 * name (uiThread=false ones on a JS thread), and prints every callback, global event and component event.
 */
public class UniHost {
    /**
     * Synchronized because the JS thread and other threads print while tests read. Iterating must
     * hold the list's lock, as value and waitFor do.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Insertion order follows the registration file, so destroy and the result forwarding visit
     * plug-ins in that order.
     */
    public final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * A single thread runs uiThread=false calls one at a time, in the order they were made.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    private final UniSDKInstance instance;
    private final Activity activity;
    private final JSONObject attrs;

    /** attrs: component name to its tag's attributes; an "@name" attribute binds event name. */
    public UniHost(Activity activity, JSONObject attrs) throws Exception {
        this.activity = activity;
        this.attrs = attrs;
        // Routes the instance's global and component events into the printed lines.
        instance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("global " + eventName + " " + JSON.toJSONString(params));
            }

            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                print("event " + ref + "." + type + " " + JSON.toJSONString(params));
            }
        };
        Application app = activity.getApplication();
        JSONObject registration;
        // try-with-resources closes the asset stream once it has been read.
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object entry : registration.getJSONArray("nativePlugins")) {
            JSONObject group = (JSONObject) entry;
            String hooks = group.getString("hooksClass");
            // The hook proxy is created and its onCreate called only when its class loads;
            // otherwise it is reported as left out.
            if (!hooks.isEmpty() && built(hooks)) {
                ((UniAppHookProxy) Class.forName(hooks).getConstructor().newInstance()).onCreate(app);
                print("hook " + hooks + " onCreate");
            } else if (!hooks.isEmpty()) {
                print("left out " + hooks);
            }
            for (Object p : group.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) p;
                String name = plugin.getString("name");
                // A plug-in whose class does not load is reported and skipped, so a later call to
                // it throws "no plug-in".
                if (!built(plugin.getString("class"))) {
                    print("left out " + name);
                    continue;
                }
                Class<?> cls = Class.forName(plugin.getString("class"));
                try {
                    if ("module".equals(plugin.getString("type"))) {
                        UniModule module = (UniModule) cls.getConstructor().newInstance();
                        // The module's SDK instance is set directly, because it is built with a
                        // no-argument constructor.
                        module.mUniSDKInstance = instance;
                        plugins.put(name, module);
                    } else {
                        // Any type other than "module" is treated as a component, with the tag
                        // attributes stored under its name.
                        plugins.put(name, component(name, cls, attrs == null ? null : attrs.getJSONObject(name)));
                    }
                } catch (Exception | LinkageError e) {
                    print("error creating " + name + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }

    /**
     * Class.forName also initialises the class, so a failing static initialiser or a missing
     * dependency (both LinkageErrors) counts as not built.
     */
    private static boolean built(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private UniComponent<?> component(String name, Class<?> cls, JSONObject tag) throws Exception {
        AbsAttr attr = new AbsAttr();
        if (tag != null) {
            for (String key : tag.keySet()) {
                if (!key.startsWith("@")) {
                    // Values are stored as strings; argument converts them back to each prop
                    // setter's parameter type.
                    attr.put(key, tag.getString(key));
                }
            }
        }
        UniComponent<?> component = (UniComponent<?>) cls
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, new AbsVContainer(), new AbsComponentData(name, attr));
        // The host view exists before any prop setter runs.
        component.getHostView();
        for (Method m : cls.getMethods()) {
            UniComponentProp prop = m.getAnnotation(UniComponentProp.class);
            if (prop != null && attr.containsKey(prop.name())) {
                // Only the setter's first parameter type is used for the conversion.
                m.invoke(component, argument(m.getParameterTypes()[0], (String) attr.get(prop.name())));
            }
        }
        if (tag != null) {
            for (String key : tag.keySet()) {
                if (key.startsWith("@")) {
                    component.addEvent(key.substring(1));
                }
            }
        }
        return component;
    }

    /** The page renders a component's tag (again), as once the data it shows is there: a new component on the page. */
    public void show(String name) throws Exception {
        // The name must already hold a component. The old one is destroyed before the new one
        // replaces it with the same tag attributes.
        UniComponent<?> old = (UniComponent<?>) plugins.get(name);
        old.destroy();
        UniComponent<?> component = component(name, old.getClass(), attrs == null ? null : attrs.getJSONObject(name));
        plugins.put(name, component);
        activity.setContentView(component.getHostView());
    }

    /** The page closes: every module hears that its Activity is destroyed, then destroyable modules and components are destroyed. */
    public void destroy() {
        // In one pass, each module hears onActivityDestroy, then destroyable modules and
        // components are destroyed.
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onActivityDestroy();
            }
            if (plugin instanceof UniDestroyableModule) {
                ((UniDestroyableModule) plugin).destroy();
            } else if (plugin instanceof UniComponent) {
                ((UniComponent<?>) plugin).destroy();
            }
        }
        // Tasks already queued still finish, but later uiThread=false calls are rejected.
        jsThread.shutdown();
    }

    /** The Activity's result goes to every module, as the host forwards it. */
    public void activityResult(int requestCode, int resultCode, android.content.Intent data) {
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** The user's answer to a permission request goes to every module, as the host forwards it. */
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /** The value of key in the newest printed callback or event that holds text and key, as JSON (null: none). */
    public String value(String key, String text) {
        // Searches lines newest first. '[' is swapped for '{' only to find where the first bracket
        // of either kind starts; the original text is parsed from there. For example, "callback
        // X#0 {\"a\":{\"b\":1}}" with value("b", "X#0") gives "1". Lines that are not callback,
        // global, event or return lines, such as hook lines, are ignored.
        synchronized (lines) {
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                int start = line.replace('[', '{').indexOf('{');
                Object found = start < 0 || !line.matches("(callback|global|event|return) .*") || !line.contains(text) ? null : find(JSON.parse(line.substring(start)), key);
                if (found != null) {
                    return JSON.toJSONString(found);
                }
            }
        }
        return null;
    }

    private static Object find(Object json, String key) {
        // A key on the object itself wins over nested ones.
        if (json instanceof JSONObject && ((JSONObject) json).containsKey(key)) {
            return ((JSONObject) json).get(key);
        }
        // Objects are searched through their values and arrays through their elements, depth
        // first; anything else has no children.
        Iterable<?> children = json instanceof JSONObject ? ((JSONObject) json).values() : json instanceof JSONArray ? (JSONArray) json : List.of();
        for (Object child : children) {
            Object found = find(child, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void print(String line) {
        lines.add(line);
        // Lines also go to standard output so they show in the test log.
        System.out.println(line);
    }

    /** Passes one call "Name.method json" and returns what the method returns. */
    public Object call(String line) throws Exception {
        // Splits at the first run of whitespace only, so the JSON may contain spaces. The method
        // name is what follows the last dot: "SyrerixSdkModule.getDeviceBattery {…}" gives name
        // SyrerixSdkModule, method getDeviceBattery, and the JSON text.
        String[] parts = line.trim().split("\\s+", 2);
        int dot = parts[0].lastIndexOf('.');
        String name = parts[0].substring(0, dot);
        String methodName = parts[0].substring(dot + 1);
        String text = parts.length > 1 ? parts[1] : null;
        Object target = plugins.get(name);
        if (target == null) {
            throw new IllegalArgumentException("no plug-in " + name);
        }
        // The first public @UniJSMethod with that name is taken; overloads are not told apart.
        for (Method m : target.getClass().getMethods()) {
            UniJSMethod js = m.getAnnotation(UniJSMethod.class);
            if (js == null || !m.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            int callbacks = 0;
            for (int i = 0; i < types.length; i++) {
                // Each callback parameter gets its own name, numbered from 0 in order, such as
                // SyrerixSdkModule.setDeviceApPwd#0. Every other parameter gets the whole text,
                // converted to its type.
                args[i] = types[i] == UniJSCallback.class ? callback(parts[0] + "#" + callbacks++) : argument(types[i], text);
            }
            // uiThread methods run on the caller's thread. Others are submitted to jsThread and
            // awaited while the main looper is idled, so any main-thread work they post can still
            // run.
            Object result = js.uiThread() ? invoke(m, target, args) : await(jsThread.submit(() -> invoke(m, target, args)));
            if (m.getReturnType() != void.class) {
                // Return values are printed like callbacks, so value() can also find them.
                print("return " + parts[0] + " " + JSON.toJSONString(result));
            }
            return result;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + parts[0]);
    }

    private static Object invoke(Method m, Object target, Object[] args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The method's own Exception is rethrown unwrapped; an Error stays wrapped in
            // InvocationTargetException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Converts the call's text by parameter type; missing text gives null.
     */
    private static Object argument(Class<?> type, String text) {
        if (text == null) {
            return null;
        }
        if (type == JSONObject.class) {
            return JSON.parseObject(text);
        } else if (type == JSONArray.class) {
            return JSON.parseArray(text);
        } else if (type == String.class) {
            // Quoted text is parsed as a JSON string ("\"cam01\"" gives cam01); unquoted text is
            // passed as it stands.
            return text.startsWith("\"") ? JSON.parse(text) : text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return JSON.parse(text);
    }

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print("callback " + name + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Keep-alive replies are marked so repeated answers on one callback can be told
                // apart.
                print("callback " + name + " keepAlive " + JSON.toJSONString(data));
            }
        };
    }

    private <T> T await(Future<T> future) throws Exception {
        while (!future.isDone()) {
            // Idling the main looper every 5 ms lets the JS-thread call finish when it depends on
            // main-thread work; future.get rethrows any failure wrapped in ExecutionException.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return future.get();
    }

    /**
     * Runs the main thread for up to ms, until a printed line holds part (null: the whole time). Its clock
     * moves in step with real time, so delayed tasks run when they are due.
     */
    public String waitFor(String part, long ms) throws InterruptedException {
        // Returns the earliest printed line containing part, not the newest. A null part never
        // matches, so the loop runs the whole time and returns null.
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            long now = System.currentTimeMillis();
            // Advances Robolectric's clock by the real time elapsed since the last turn (0 on the
            // first). Because the loop is a do-while, a wait of 0 ms still idles and checks once.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            synchronized (lines) {
                for (String line : lines) {
                    if (part != null && line.contains(part)) {
                        return line;
                    }
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
