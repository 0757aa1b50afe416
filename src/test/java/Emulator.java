/*
 * A JUnit runner that swaps each test class for a copy loaded inside the emulator. start() boots
 * the emulator only once per JVM and guards this with a lock. It keeps this runner's class and the
 * JUnit and Hamcrest classes out of the loader's preprocessing.
 */
import java.io.File;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: TS is started once in the headless emulator, and the
 * test classes are loaded by the MIDlet's own class loader, so they see the running game, which
 * reads its resources the way it does on the phone. JUnit itself stays with the test runner.
 */
public final class Emulator extends BlockJUnit4ClassRunner
{
  private static MIDletClassLoader loader;

  public Emulator(Class<?> test) throws Exception
  {
    // JUnit's class is replaced by one of the same name from the emulator's loader, so the test's
    // references to TS reach the running game.
    super(start().loadClass(test.getName()));
  }

  private static synchronized ClassLoader start() throws Exception
  {
    if (loader == null) {
      String classPath = "target/classes" + File.pathSeparator + "target/test-classes";

      Headless.main(new String[] { "--rms", "memory", "--appclasspath", classPath, "TS", "--propertiesjad", "src/test/resources/TS.jad" });

      // Headless leaves its loader in a static field, read once the emulator has started.
      loader = (MIDletClassLoader)MIDletResourceLoader.classLoader;
      loader.disableClassPreporcessing(Emulator.class.getName());

      for (Class<?> library : new Class<?>[] { org.junit.Test.class, org.hamcrest.Matcher.class }) {
        try (JarFile jar = new JarFile(new File(library.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
          for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
              // A jar entry "org/junit/Test.class" becomes "org.junit.Test": slashes turn into
              // dots, and the six characters of ".class" are cut off.
              loader.disableClassPreporcessing(entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6));
            }
          }
        }
      }
    }
    // Later runners get the same loader and so share one emulator.
    return loader;
  }
}
