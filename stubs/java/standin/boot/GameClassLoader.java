// Stand-in host: the child-first class loader that defines the game and mod classes from their
// bytes, passed through the Mixin transformer. The Mixin library, ASM, the JDK and the launcher's
// own boot classes come from the parent; the mixin classes themselves are never defined, nor, on a
// dedicated server, the client's classes, which the real server does not ship.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

class GameClassLoader extends URLClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "org.apache.logging.", "org.slf4j.", "standin.boot.");

    static {
        registerAsParallelCapable();
    }

    private final List<String> mixinPackages;
    private final List<String> absent;
    IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent, List<String> mixinPackages, List<String> absent) {
        super(urls, parent);
        this.mixinPackages = mixinPackages;
        this.absent = absent;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        for (String mixinPackage : mixinPackages) {
            if (name.startsWith(mixinPackage)) {
                throw new ClassNotFoundException(name + " is a mixin class");
            }
        }
        for (String prefix : absent) {
            if (name.startsWith(prefix)) {
                throw new ClassNotFoundException(name + " does not exist on this side");
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = define(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) {
            return getParent().loadClass(name);
        }
        try (InputStream in = resource.openStream()) {
            byte[] bytes = in.readAllBytes();
            if (transformer != null) {
                bytes = transformer.transformClassBytes(name, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
