// Part of the stand-in loader: stands in for the mixin bootstrap NeoForge/FML does (find the mods' mixin configs, apply them to classes as they load).
package standin.loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Java agent ({@code -javaagent:stubs.jar}): boots Mixin before any target class loads and weaves each app class as it loads. */
public final class MixinAgent {
    private static final Pattern CONFIG_LINE = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** Packages that are never mixin targets: the loader itself and the libraries. */
    private static final String[] SKIPPED = {
        "standin/loader/", "org/spongepowered/", "org/objectweb/asm/", "com/google/", "org/slf4j/", "io/netty/",
        "org/lwjgl/", "net/neoforged/bus/", "net/jodah/", "org/apache/", "org/junit/", "org/opentest4j/", "org/apiguardian/"
    };
    private static volatile boolean active;

    private MixinAgent() {}

    /** Whether the agent ran, i.e. the mods' mixins are applied to the classes that load from now on. */
    public static boolean isActive() {
        return active;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // The stand-in game is singleplayer with the client present: both "mixins" and "client" lists apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).transformer();
        ClassLoader app = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != app || name == null || redefined != null || skipped(name)) {
                    return null;
                }
                String className = name.replace('/', '.');
                try {
                    byte[] result = transformer.transformClassBytes(className, className, bytes);
                    return result == bytes ? null : result;
                } catch (Throwable t) {
                    // The JVM ignores exceptions thrown here; a real loader fails the class load, so do that (and say why).
                    System.err.println("[stand-in loader] mixin failed on " + className + ":");
                    t.printStackTrace();
                    return new byte[] {0, 0, 0, 0}; // not a class file: the load throws ClassFormatError
                }
            }
        });
        active = true;
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Every {@code config = "..."} under a {@code [[mixins]]} table of each META-INF/neoforge.mods.toml, as NeoForge reads them. */
    static Set<String> mixinConfigs() throws Exception {
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String table = "";
                for (String line; (line = reader.readLine()) != null; ) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) {
                        table = trimmed;
                        continue;
                    }
                    Matcher m = CONFIG_LINE.matcher(line);
                    if (table.equals("[[mixins]]") && m.find()) {
                        configs.add(m.group(1));
                    }
                }
            }
        }
        return configs;
    }
}
