// Part of the stand-in loader: finds the mods on the class path and starts them as NeoForge's FML would.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import standin.hosts.EmiHost;
import standin.hosts.JeiHost;
import standin.hosts.RecipeViewer;
import standin.hosts.ReiHost;
import top.theillusivec4.curios.api.CuriosApi;

public final class StandinLoader {
    /** Class name to its annotations (descriptor to the annotation's values), for every class of every mod. */
    private static final Map<String, Map<String, Map<String, Object>>> ANNOTATED = new HashMap<>();
    private static IEventBus modBus;

    private StandinLoader() {}

    public static IEventBus modBus() {
        return modBus;
    }

    /** The mod classes that carry the annotation, by its descriptor, e.g. "Lnet/neoforged/fml/common/Mod;". */
    public static List<String> classesAnnotatedWith(String descriptor) {
        List<String> names = new ArrayList<>();
        ANNOTATED.forEach((name, annotations) -> {
            if (annotations.containsKey(descriptor)) names.add(name);
        });
        names.sort(null);
        return names;
    }

    /**
     * Constructs each @Mod class with the mod event bus, registers the client's mod-bus
     * subscribers, posts the key mapping, player render layer and client setup events (running their queued work),
     * then hands the partner mods their IMC messages and starts those the mods setting names.
     */
    public static void load(Minecraft minecraft) throws ReflectiveOperationException {
        scanMods();
        modBus = BusBuilder.builder().build();
        for (String name : classesAnnotatedWith("Lnet/neoforged/fml/common/Mod;")) {
            // All mods share this one bus and need a constructor that takes only an IEventBus.
            // NeoForge instead gives each mod its own bus and also accepts other constructor
            // parameters.
            Class.forName(name).getConstructor(IEventBus.class).newInstance(modBus);
        }
        for (String name : classesAnnotatedWith("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
            Map<String, Object> values = ANNOTATED.get(name).get("Lnet/neoforged/fml/common/EventBusSubscriber;");
            boolean modBusSubscriber = String.valueOf(values.get("bus")).equals("MOD");
            boolean client = !values.containsKey("value") || String.valueOf(values.get("value")).contains("CLIENT");
            // Game-bus subscribers, including those with no bus value, are never registered here,
            // whereas NeoForge registers them on its game event bus.
            if (modBusSubscriber && client) modBus.register(Class.forName(name));
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher().getSkinMap()));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.work().forEach(Runnable::run);
        if (ModList.get().isLoaded("curios")) {
            for (InterModComms.IMCMessage message : InterModComms.takeMessages("curios")) {
                CuriosApi.receiveImc(message.method(), message.messageSupplier().get());
            }
        }
        // The partner mods the mods setting names, started after the mod as their loaders do.
        if (ModList.get().isLoaded("jei")) RecipeViewer.LOADED.add(new JeiHost());
        if (ModList.get().isLoaded("roughlyenoughitems")) RecipeViewer.LOADED.add(new ReiHost());
        if (ModList.get().isLoaded("emi")) RecipeViewer.LOADED.add(new EmiHost());
        if (ModList.get().isLoaded("ftblibrary")) SidebarGroupGuiButton.install();
    }

    /** Reads each mods.toml's mod ids and the annotations of the classes beside it, without loading them. */
    private static void scanMods() {
        try {
            Enumeration<URL> tomls = StandinLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
                String table = "";
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("[")) table = line;
                    // Only the mods' own ids: the dependency tables name mods that may be absent.
                    if (line.startsWith("modId") && table.equals("[[mods]]")) ModList.get().add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
                scanRoot(toml);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void scanRoot(URL toml) throws IOException {
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length());
        if (rootUrl.startsWith("jar:")) {
            try (FileSystem jar = FileSystems.newFileSystem(URI.create(rootUrl.substring(0, rootUrl.length() - 2)), Map.of())) {
                scanTree(jar.getPath("/"));
            }
        } else {
            scanTree(Path.of(URI.create(rootUrl)));
        }
    }

    private static void scanTree(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    readAnnotations(new ClassReader(in));
                }
            }
        }
    }

    private static void readAnnotations(ClassReader reader) {
        Map<String, Map<String, Object>> annotations = new HashMap<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                Map<String, Object> values = new HashMap<>();
                annotations.put(descriptor, values);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String name, Object value) { values.put(name, value); }
                    @Override public void visitEnum(String name, String desc, String value) { values.put(name, value); }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        List<Object> items = new ArrayList<>();
                        values.put(name, items);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String n, Object value) { items.add(value); }
                            @Override public void visitEnum(String n, String desc, String value) { items.add(value); }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!annotations.isEmpty()) ANNOTATED.put(reader.getClassName().replace('/', '.'), annotations);
    }
}
