import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;

// The stand-in client in stubs/ is compiled with the tests; its classes are the input here.
class CaligoClientBrandingTest {
	// The ldc constants of the branded stand-in classes.
	private static final List<Object> WELCOME = List.of("Welcome to Caligo");
	private static final List<Object> LOGIN = List.of("sl_button", 0xffffff, "%s %06x%n");

	@TempDir
	Path dir;

	@Test
	void commandWritesEachBrandedClassToTheFolder() throws Exception {
		var out = dir.resolve("out");
		// The arguments are the jar, then the output folder; out does not exist yet, so the
		// command has to create it.
		CaligoClientBranding.main(new String[] {jar("Client", "LoginScreen").toString(), out.toString()});

		assertEquals(WELCOME, constants(Files.readAllBytes(out.resolve("client/Client.class"))));
		assertEquals(LOGIN, constants(Files.readAllBytes(out.resolve("client/LoginScreen.class"))));
	}

	@Test
	void commandFailsWithoutTheWelcomeClass() throws Exception {
		// Only LoginScreen is packed, so the welcome patch has nothing to match and the command
		// must throw.
		var args = new String[] {jar("LoginScreen").toString(), dir.resolve("out").toString()};
		var failure = assertThrows(IllegalStateException.class, () -> CaligoClientBranding.main(args));
		assertEquals("Missing welcome or login-colour patch", failure.getMessage());
	}

	@Test
	void agentBrandsTheClientAsItLoads() throws Exception {
		var transformer = agent();
		assertEquals(WELCOME, constants(transformer.transform(null, "client/Client", null, null, standIn("Client"))));
		assertEquals(LOGIN, constants(transformer.transform(null, "client/LoginScreen", null, null, standIn("LoginScreen"))));

		try (var object = Object.class.getResourceAsStream("Object.class")) {
			// Object holds neither patch, and a transformer returns null to leave a class as it
			// is.
			assertNull(transformer.transform(null, "java/lang/Object", null, null, object.readAllBytes()));
		}
	}

	@Test
	void unreadableClassesLoadUnmodified() throws Exception {
		var unknownTag = standIn("Client");
		// The first constant-pool tag follows the magic, the two version numbers and the pool count.
		unknownTag[10] = 2;
		// A tag the reader does not know makes rewrite throw, but the agent must absorb that and
		// let the class load untouched.
		assertThrows(IOException.class, () -> CaligoClientBranding.rewrite(unknownTag));
		assertNull(agent().transform(null, "client/Client", null, null, unknownTag));

		var noMagic = standIn("Client");
		noMagic[0] = 0;
		// Without the class-file magic, the bytes are not treated as a class at all: rewrite gives
		// null instead of throwing.
		assertNull(CaligoClientBranding.rewrite(noMagic));
	}

	private static ClassFileTransformer agent() {
		var transformers = new ArrayList<ClassFileTransformer>();
		// The proxy treats every Instrumentation call as addTransformer and keeps its first
		// argument, so the size check holds premain to registering exactly one transformer.
		var instrumentation = (Instrumentation) Proxy.newProxyInstance(
			CaligoClientBrandingTest.class.getClassLoader(),
			new Class<?>[] {Instrumentation.class},
			(proxy, method, args) -> {
				transformers.add((ClassFileTransformer) args[0]);
				return null;
			}
		);
		CaligoClientBranding.premain(null, instrumentation);
		assertEquals(1, transformers.size());
		return transformers.get(0);
	}

	/**
	 * Each call reads a new array, so edits to one copy never reach another.
	 */
	private static byte[] standIn(String name) throws IOException {
		try (var in = CaligoClientBrandingTest.class.getResourceAsStream("/client/" + name + ".class")) {
			return in.readAllBytes();
		}
	}

	private Path jar(String... names) throws IOException {
		var jar = dir.resolve("client.jar");
		try (var out = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (var name : names) {
				out.putNextEntry(new ZipEntry("client/" + name + ".class"));
				out.write(standIn(name));
			}
		}
		return jar;
	}

	// The ldc constants of every method, in order.
	private static List<Object> constants(byte[] classBytes) {
		var node = new ClassNode();
		new ClassReader(classBytes).accept(node, 0);
		var constants = new ArrayList<Object>();
		for (var method : node.methods) {
			for (var instruction : method.instructions) {
				if (instruction instanceof LdcInsnNode ldc) constants.add(ldc.cst);
			}
		}
		return constants;
	}
}
