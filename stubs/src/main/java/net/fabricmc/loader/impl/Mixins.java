// Stand-in for Mixin's weaving, with no bytecode changes: the stand-in game announces its
// injection points (method name and HEAD/TAIL/RETURN), and each mixin handler whose @Inject names
// that method and point is called there with a fresh CallbackInfo. Instance handlers run on a
// mixin instance kept per target object, whose @Shadow fields are copied from the target first.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Handler(Method method, boolean cancellable) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();
    /** Mixin instances per target object (the class itself for static targets). */
    private static final Map<Object, Map<Class<?>, Object>> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private Mixins() {
    }

    /** Reads one mixin config and registers the @Inject handlers of its client mixins. */
    public static void load(String config, ClassLoader loader) throws IOException {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) {
                throw new IOException("mixin config not found: " + config);
            }
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        List<String> names = new ArrayList<>();
        for (String section : new String[] {"mixins", "client"}) {
            if (json.has(section)) {
                json.getAsJsonArray(section).forEach((JsonElement e) -> names.add(e.getAsString()));
            }
        }
        for (String name : names) {
            Class<?> cls;
            try {
                cls = Class.forName(pkg + "." + name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException("mixin class not found: " + pkg + "." + name, e);
            }
            for (Method m : cls.getDeclaredMethods()) {
                Inject inject = m.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                m.setAccessible(true);
                for (String target : inject.method()) {
                    // The descriptor after "(" is dropped, so every overload of that name matches,
                    // unlike Mixin, which resolves the target by its descriptor.
                    String method = target.split("\\(")[0];
                    for (At at : inject.at()) {
                        HANDLERS.computeIfAbsent(method + "@" + at.value(), k -> new CopyOnWriteArrayList<>())
                                .add(new Handler(m, inject.cancellable()));
                    }
                }
            }
        }
    }

    /**
     * Called by the stand-in game at an injection point.
     *
     * @return whether a handler cancelled the method
     */
    public static boolean fire(Object target, String method, String at, Object... args) {
        List<Handler> handlers = HANDLERS.get(method + "@" + at);
        if (handlers == null) {
            return false;
        }
        boolean cancelled = false;
        for (Handler h : handlers) {
            // Handlers whose parameter count does not match are skipped without notice, whereas
            // Mixin fails when it applies a handler with a wrong signature.
            if (h.method().getParameterCount() != args.length + 1) {
                continue;
            }
            CallbackInfo ci = new CallbackInfo(method, h.cancellable());
            Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            try {
                Object self = Modifier.isStatic(h.method().getModifiers()) ? null
                        : instance(target, h.method().getDeclaringClass());
                h.method().invoke(self, full);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            cancelled |= ci.isCancelled();
        }
        // Mixin itself returns from the target method on cancel; here the game's caller must act
        // on this flag.
        return cancelled;
    }

    private static Object instance(Object target, Class<?> mixin) throws ReflectiveOperationException {
        Object key = target != null ? target : mixin;
        Map<Class<?>, Object> perTarget = INSTANCES.computeIfAbsent(key, k -> new HashMap<>());
        Object self = perTarget.get(mixin);
        if (self == null) {
            var ctor = mixin.getDeclaredConstructor();
            ctor.setAccessible(true);
            // Mixin merges a mixin's fields into the target class; here they live on a separate
            // object per target and mixin class.
            self = ctor.newInstance();
            perTarget.put(mixin, self);
        }
        if (target != null) {
            for (Field f : mixin.getDeclaredFields()) {
                if (f.isAnnotationPresent(Shadow.class)) {
                    // Shadow values are copied in before each call and writes are never copied
                    // back, unlike Mixin, where a shadow is the target's own field; only public
                    // fields of the target are found here.
                    Field source = target.getClass().getField(f.getName());
                    f.setAccessible(true);
                    f.set(self, source.get(target));
                }
            }
        }
        return self;
    }
}
