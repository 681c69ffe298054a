// Stand-in of the game for running Dynamo Core here: the loader's part of both starts. Finds the
// mods (META-INF/neoforge.mods.toml on the class path and in <gameDir>/mods/*.jar), constructs
// each @Mod class with a new mod bus and its ModContainer, and registers its @EventBusSubscriber
// classes for this dist.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Stands in for a TOML parser: a [[mods]] block ends at the next '[', and value() reads only
     * key = "double-quoted" lines, so single-quoted or multi-line values give null here.
     */
    private static final Pattern MOD_ENTRY = Pattern.compile(
            "\\[\\[mods]]([^\\[]*)", Pattern.DOTALL);

    private ModLoader() {
    }

    public static List<ModContainer> loadMods(Dist dist, Path gameDir) throws IOException, ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;

        List<URL> jars = new ArrayList<>();
        Path modsDirectory = gameDir.resolve("mods");
        if (Files.isDirectory(modsDirectory)) {
            try (Stream<Path> stream = Files.list(modsDirectory)) {
                for (Path jar : stream.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        ClassLoader classLoader = new URLClassLoader(jars.toArray(URL[]::new), ModLoader.class.getClassLoader());

        List<IModInfo> mods = new ArrayList<>(List.of(new ModInfo("minecraft", "Minecraft"), new ModInfo("neoforge", "NeoForge")));
        Map<URL, List<IModInfo>> modsByToml = new LinkedHashMap<>();
        for (URL toml : Collections.list(classLoader.getResources(MODS_TOML))) {
            List<IModInfo> declared = readModsToml(toml);
            modsByToml.put(toml, declared);
            mods.addAll(declared);
        }
        ModList.get().setMods(mods);

        List<ModContainer> containers = new ArrayList<>();
        // Mods are constructed in the order the class loader lists their tomls, with no sorting by
        // declared dependencies as the game's loader does.
        for (Map.Entry<URL, List<IModInfo>> entry : modsByToml.entrySet()) {
            List<Class<?>> classes = new ArrayList<>();
            for (String className : listClasses(entry.getKey())) {
                // Every class beside the toml is loaded here, so one that links to an absent class
                // can fail the start; the game's loader scans class files without loading them.
                classes.add(Class.forName(className, false, classLoader));
            }
            for (IModInfo modInfo : entry.getValue()) {
                for (Class<?> modClass : classes) {
                    Mod mod = modClass.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modInfo.getModId())) {
                        containers.add(construct(modClass, modInfo, dist, classes));
                    }
                }
            }
        }
        return containers;
    }

    private static ModContainer construct(Class<?> modClass, IModInfo modInfo, Dist dist, List<Class<?>> classes)
            throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modInfo, modBus);
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int index = 0; index < arguments.length; index++) {
            Class<?> type = constructor.getParameterTypes()[index];
            // Any other parameter type gets the Dist, unchecked, where the game's loader refuses
            // such a constructor argument.
            arguments[index] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : dist;
        }
        constructor.newInstance(arguments);

        for (Class<?> subscriber : classes) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (annotation != null && annotation.modid().equals(modInfo.getModId())
                    && Arrays.asList(annotation.value()).contains(dist)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        return container;
    }

    private static List<IModInfo> readModsToml(URL toml) throws IOException {
        String text;
        try (InputStream input = toml.openStream()) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<IModInfo> declared = new ArrayList<>();
        Matcher entries = MOD_ENTRY.matcher(text);
        while (entries.find()) {
            String modId = value(entries.group(1), "modId");
            String displayName = value(entries.group(1), "displayName");
            declared.add(new ModInfo(modId, displayName == null ? modId : displayName));
        }
        return declared;
    }

    private static String value(String block, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(block);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The classes beside the mods.toml: in its folder on the class path, or in its jar. */
    private static List<String> listClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class") && !name.contains("-"))
                        .forEach(name -> names.add(toClassName(name)));
            }
            return names;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(path -> path.toString().endsWith(".class") && !path.getFileName().toString().contains("-"))
                    .forEach(path -> names.add(toClassName(root.relativize(path).toString())));
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    private record ModInfo(String getModId, String getDisplayName) implements IModInfo {
    }
}
