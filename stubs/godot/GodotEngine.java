/*
 * Stands in for the Godot engine's native side (libgodot_android.so with the exported office
 * scene), which can't run on this JVM. Robolectric shadows of the two library classes that call
 * native code, GodotLib (engine start, settings, Back) and GodotPlugin (plugin registration and
 * signals); the library's own Java code around them (GodotFragment, Godot, its render thread, the
 * plugin registry) runs as on a device. The test plays the scene: call() runs a registered plugin
 * method on the render thread, as a scene script's call does, and the signals the plugins emit
 * to the scene collect in signals.
 *
 * Compiled by the pom into target/test-classes; a test applies it with
 * @Config(shadows = {GodotEngine.Lib.class, GodotEngine.Plugin.class}).
 */
package godot;

import android.app.Activity;
import android.content.res.AssetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotIO;
import org.godotengine.godot.GodotLib;
import org.godotengine.godot.io.directory.DirectoryAccessHandler;
import org.godotengine.godot.io.file.FileAccessHandler;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.tts.GodotTTS;
import org.godotengine.godot.utils.GodotNetUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class GodotEngine {
    private GodotEngine() {}

    /** Project settings of the scene; any other setting reads as the engine's empty value. */
    static final Map<String, String> SETTINGS = Map.of(
            "display/window/energy_saving/keep_screen_on", "true",
            "application/config/quit_on_go_back", "true");

    /** The Godot instance the engine was started for. */
    static volatile Godot godot;
    /** Engine singletons by name: the plugin object and the methods and signals it registered. */
    static final Map<String, Object> singletons = new ConcurrentHashMap<>();
    static final Map<String, List<String>> methods = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Integer>> declared = new ConcurrentHashMap<>();
    /** Signals emitted to the scene: "plugin.signal" followed by the arguments. */
    public static final BlockingQueue<List<Object>> signals = new LinkedBlockingQueue<>();

    /**
     * The office's own process starts: no engine state is left, nor the library's process-wide
     * plugin registry from an earlier run in this JVM.
     */
    public static void newProcess() throws Exception {
        godot = null;
        singletons.clear();
        methods.clear();
        declared.clear();
        signals.clear();
        Field registry = GodotPluginRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        registry.set(null, null);
    }

    /** Whether the plugin registered the method under this singleton name. */
    static boolean registered(String singleton, String method) {
        return methods.getOrDefault(singleton, List.of()).contains(method);
    }

    /** A scene call Engine.get_singleton(singleton).method(args), run on the render thread. */
    public static Object call(String singleton, String method, Object... args) throws Exception {
        FutureTask<Object> task = new FutureTask<>(() -> {
            // Plugins register on the render thread too, so a call queued after the start sees them.
            if (!registered(singleton, method)) throw new NoSuchMethodException(singleton + "." + method);
            Object plugin = singletons.get(singleton);
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true); // as JNI, which ignores the class's access
                    return m.invoke(plugin, args);
                }
            }
            throw new NoSuchMethodException(method);
        });
        godot.runOnRenderThread(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Runs one of Godot's own methods that the engine calls through JNI. */
    static Object engineCall(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Godot.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(godot, args);
    }

    @Implements(GodotLib.class)
    public static class Lib {
        /** The real class loads libgodot_android.so here. */
        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected static boolean initialize(Activity activity, Godot instance, AssetManager assets,
                GodotIO io, GodotNetUtils netUtils, DirectoryAccessHandler directories,
                FileAccessHandler files, boolean useApkExpansion) {
            godot = instance;
            return true;
        }

        @Implementation
        protected static boolean setup(String[] commandLine, GodotTTS tts) {
            return godot != null;
        }

        @Implementation
        protected static String getGlobal(String setting) {
            return SETTINGS.getOrDefault(setting, "");
        }

        /**
         * Back reaches the scene as a go-back request; with quit_on_go_back the main loop ends and
         * the engine terminates, telling Godot it is terminating and then asking it to quit.
         */
        @Implementation
        protected static void back() throws Exception {
            if (!Boolean.parseBoolean(getGlobal("application/config/quit_on_go_back"))) return;
            engineCall("onGodotTerminating", new Class<?>[0]);
            engineCall("forceQuit", new Class<?>[] {int.class}, 0);
        }
    }

    @Implements(GodotPlugin.class)
    public static class Plugin {
        @Implementation
        protected static boolean nativeRegisterSingleton(String name, Object object) {
            singletons.put(name, object);
            methods.put(name, new ArrayList<>());
            declared.put(name, new ConcurrentHashMap<>());
            return true;
        }

        @Implementation
        protected static void nativeRegisterMethod(String singleton, String name, String returnType,
                String[] paramTypes) {
            methods.get(singleton).add(name);
        }

        @Implementation
        protected static void nativeRegisterSignal(String plugin, String signal, String[] paramTypes) {
            declared.get(plugin).put(signal, paramTypes.length);
        }

        /** The engine drops a signal the plugin never registered, or one with the wrong arity. */
        @Implementation
        protected static void nativeEmitSignal(String plugin, String signal, Object[] args) {
            Integer arity = declared.getOrDefault(plugin, Map.of()).get(signal);
            if (arity == null || arity != args.length) return;
            List<Object> seen = new ArrayList<>(List.of(plugin + "." + signal));
            seen.addAll(Arrays.asList(args));
            signals.add(seen);
        }
    }
}
