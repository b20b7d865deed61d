/*
 * Stand-in for Chaquopy's Python (com.chaquo.python). The real interpreter is native Android code,
 * so this one runs the machine's python3 as a child process over src/main/python. Both sides
 * talk in JSON lines on the child's stdin and stdout: Java calls module functions, and the
 * child's `java` module (stubs/python/java.py) creates Java objects and calls their methods back
 * here. byte[] travels as base64, other objects as numbered references.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    private static Python instance;
    private final Writer input;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final Map<Integer, Object> objects = new ConcurrentHashMap<>();

    private Python() throws IOException {
        var builder = new ProcessBuilder("python3", "-c", "import java; java.serve()")
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PYTHONPATH",
            new File("src/main/python").getAbsolutePath() + File.pathSeparator + new File("stubs/python").getAbsolutePath());
        var process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        var output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        var reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null;) {
                    var message = new JSONObject(line);
                    if (message.has("reply")) waiting.remove(message.getInt("reply")).complete(message);
                    else new Thread(() -> answer(message), "python3 call").start();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            waiting.values().forEach(call -> call.completeExceptionally(new IllegalStateException("python3 ended")));
        }, "python3 output");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored and the machine's python3 is launched, whereas Chaquopy
     * starts its embedded interpreter from that platform.
     */
    public static synchronized void start(AndroidPlatform platform) {
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not start", e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /**
     * Only the name is recorded here. Chaquopy's getModule imports the module at once and throws
     * if it is missing; in this stub a wrong name fails only at the first callAttr.
     */
    public PyObject getModule(String name) {
        return new PyObject(this, name, null);
    }

    Object call(String module, String name, Object[] args) {
        int id = ids.incrementAndGet();
        var reply = new CompletableFuture<JSONObject>();
        waiting.put(id, reply);
        try {
            send(new JSONObject().put("id", id).put("module", module).put("name", name).put("args", wrap(Arrays.asList(args))));
            var message = reply.get();
            // A Python error surfaces as IllegalStateException holding the child's message, not as
            // Chaquopy's PyException.
            if (message.has("error")) throw new IllegalStateException(message.getString("error"));
            return message.opt("result");
        } catch (Exception e) {
            waiting.remove(id);
            throw e instanceof RuntimeException runtime ? runtime : new IllegalStateException(e);
        }
    }

    private synchronized void send(JSONObject message) throws IOException {
        input.write(message + "\n");
        input.flush();
    }

    /** Runs one request of the child: op "new", "static", "call" or "free". */
    private void answer(JSONObject message) {
        Object result = null;
        String error = null;
        try {
            String op = message.getString("op");
            if (op.equals("free")) {
                objects.remove(message.getInt("ref"));
                return;
            }
            var args = message.getJSONArray("args");
            Object target = op.equals("call") ? objects.get(message.getInt("ref")) : null;
            Class<?> type = target != null ? target.getClass() : Class.forName(message.getString("cls"));
            Executable chosen = null;
            for (var candidate : op.equals("new") ? type.getConstructors() : type.getMethods()) {
                if (candidate.getParameterCount() == args.length() && (!(candidate instanceof Method method)
                        || method.getName().equals(message.getString("name"))
                        && Modifier.isStatic(method.getModifiers()) == (target == null))) chosen = candidate;
            }
            if (chosen == null) throw new NoSuchMethodException(message.optString("name", type.getName()));
            var values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) values[i] = unwrap(args.opt(i), chosen.getParameterTypes()[i]);
            result = wrap(chosen instanceof Method method ? method.invoke(target, values)
                : ((Constructor<?>) chosen).newInstance(values));
        } catch (InvocationTargetException e) {
            error = String.valueOf(e.getCause());
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        try {
            send(new JSONObject().put("reply", message.getInt("id")).put(error == null ? "result" : "error",
                error == null ? result : error));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private Object wrap(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof byte[] bytes) return new JSONObject().put("bytes", Base64.getEncoder().encodeToString(bytes));
        if (value instanceof List<?> list) {
            var array = new JSONArray();
            for (var item : list) array.put(wrap(item));
            return array;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        int ref = ids.incrementAndGet();
        objects.put(ref, value);
        return new JSONObject().put("ref", ref);
    }

    private Object unwrap(Object value, Class<?> type) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject object) {
            return object.has("bytes") ? Base64.getDecoder().decode(object.getString("bytes")) : objects.get(object.getInt("ref"));
        }
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        }
        return value;
    }
}
