/*
 * Rewrites compiled client classes so that a welcome string constant is replaced, and yellow
 * colour constants become white in methods that load the string "sl_button". As an agent, premain
 * registers a transformer that passes every loaded class through rewrite. As a tool, main does the
 * same to each class entry of a jar and writes the changed ones under an output directory. rewrite
 * edits the constant pool by hand and then hands the result to recolourLogin, which uses the ASM
 * tree API. A null result means the class is left as it was.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;

public final class CaligoClientBranding {
	private static final String ORIGINAL = "Welcome to RuneScape";
	private static final String REPLACEMENT = "Welcome to Caligo";

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(
				ClassLoader loader,
				String className,
				Class<?> classBeingRedefined,
				ProtectionDomain domain,
				byte[] classfileBuffer
			) {
				try {
					// A transformer that returns null tells the JVM to keep the loaded bytes, and
					// rewrite returns null for classes it does not change.
					return rewrite(classfileBuffer);
				} catch (IOException e) {
					System.err.println("Caligo welcome branding could not be applied to " + className);
					// A constant pool it cannot parse leaves that class unmodified instead of
					// failing class loading.
					return null;
				}
			}
		});
	}

	// Returns the patched class bytes, or null when nothing was changed.
	static byte[] rewrite(byte[] classBytes) throws IOException {
		var recolouredLogin = recolourLogin(classBytes);
		// The raw byte search is only a prefilter: it also matches when ORIGINAL is part of a
		// longer constant, and then welcomed stays 0.
		if (!contains(classBytes, ORIGINAL.getBytes(StandardCharsets.UTF_8))) return recolouredLogin;
		var input = new DataInputStream(new ByteArrayInputStream(classBytes));
		var outputBuffer = new ByteArrayOutputStream(classBytes.length);
		var output = new DataOutputStream(outputBuffer);

		if (input.readInt() != 0xcafebabe) return null;
		output.writeInt(0xcafebabe);
		// Minor and major version are copied unchanged.
		output.writeShort(input.readUnsignedShort());
		output.writeShort(input.readUnsignedShort());

		// Copy the constant pool entry by entry, swapping the matching UTF-8 entry.
		int poolCount = input.readUnsignedShort();
		output.writeShort(poolCount);
		int welcomed = 0;

		// Slot 0 is unused, so entries run from 1 to poolCount - 1.
		for (int index = 1; index < poolCount; index++) {
			int tag = input.readUnsignedByte();
			output.writeByte(tag);
			switch (tag) {
				case 1 -> {
					// readUTF and writeUTF use the same length-prefixed modified UTF-8 as
					// CONSTANT_Utf8 entries, so untouched text round-trips byte for byte.
					var text = input.readUTF();
					if (text.equals(ORIGINAL)) {
						text = REPLACEMENT;
						welcomed++;
					}
					output.writeUTF(text);
				}
				// Class, String, MethodType, Module and Package entries hold one two-byte index.
				case 7, 8, 16, 19, 20 -> output.writeShort(input.readUnsignedShort());
				case 3, 4, 9, 10, 11, 12, 17, 18 -> output.writeInt(input.readInt());
				case 5, 6 -> {
					// Long and double entries occupy two pool slots.
					output.writeLong(input.readLong());
					index++;
				}
				// A method handle is a one-byte reference kind plus a two-byte index.
				case 15 -> {
					output.writeByte(input.readUnsignedByte());
					output.writeShort(input.readUnsignedShort());
				}
				default -> throw new IOException("Unknown constant-pool tag " + tag);
			}
		}

		// Pool indices are unchanged, so the rest of the class can be copied verbatim.
		input.transferTo(output);
		var welcomedBytes = welcomed == 0 ? classBytes : outputBuffer.toByteArray();
		var recolouredWelcomed = recolourLogin(welcomedBytes);
		// Prefers bytes carrying both edits. For example, if the welcome text is replaced but
		// there is no "sl_button", recolouring returns null and welcomedBytes is used.
		return recolouredWelcomed != null
			? recolouredWelcomed
			: welcomed == 0 ? recolouredLogin : welcomedBytes;
	}

	// Turns yellow (0xffff00) constants white in methods that reference the login button.
	private static byte[] recolourLogin(byte[] classBytes) {
		if (!contains(classBytes, "sl_button".getBytes(StandardCharsets.UTF_8))) return null;

		var reader = new ClassReader(classBytes);
		var node = new ClassNode();
		reader.accept(node, 0);
		int patched = 0;

		for (var method : node.methods) {
			boolean hasLoginButton = false;
			for (var instruction : method.instructions) {
				// The whole method is scanned first because the colour constant may come before
				// the "sl_button" load.
				if (instruction instanceof LdcInsnNode ldc && "sl_button".equals(ldc.cst)) {
					hasLoginButton = true;
				}
			}
			if (!hasLoginButton) continue;

			for (var instruction : method.instructions) {
				if (
					instruction instanceof LdcInsnNode ldc &&
					Integer.valueOf(0x00ffff00).equals(ldc.cst)
				) {
					ldc.cst = 0x00ffffff;
					patched++;
				}
			}
		}

		if (patched == 0) return null;
		// Flags 0 recompute neither maxs nor frames, which holds because swapping one int constant
		// for another leaves the stack shape unchanged.
		var writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}

	private static boolean contains(byte[] haystack, byte[] needle) {
		search:
		for (int start = 0; start <= haystack.length - needle.length; start++) {
			for (int i = 0; i < needle.length; i++) {
				if (haystack[start + i] != needle[i]) continue search;
			}
			return true;
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		int welcomed = 0;
		int patchedClasses = 0;
		// args[0] is the source jar; args[1] is the output root.
		try (var source = new ZipFile(args[0])) {
			var entries = source.entries();
			while (entries.hasMoreElements()) {
				var entry = entries.nextElement();
				if (!entry.getName().endsWith(".class")) continue;
				byte[] original;
				try (var in = source.getInputStream(entry)) {
					original = in.readAllBytes();
				}
				var patched = rewrite(original);
				if (patched == null) continue;
				if (contains(original, ORIGINAL.getBytes(StandardCharsets.UTF_8))) {
					if (
						contains(patched, ORIGINAL.getBytes(StandardCharsets.UTF_8)) ||
						!contains(patched, REPLACEMENT.getBytes(StandardCharsets.UTF_8))
					) throw new IllegalStateException("Welcome replacement failed");
					welcomed++;
				}
				// A second pass must find nothing left to change, so no ORIGINAL remains and no
				// yellow remains in login methods.
				if (rewrite(patched) != null)
					throw new IllegalStateException("Branding was not idempotent");

				var target = Path.of(args[1], entry.getName());
				Files.createDirectories(target.getParent());
				Files.write(target, patched);
				patchedClasses++;
				System.out.println("Verified login branding in " + entry.getName());
			}
		}
		// Exactly one class must contain the welcome text, and at least two classes must be
		// patched overall.
		if (welcomed != 1 || patchedClasses < 2)
			throw new IllegalStateException("Missing welcome or login-colour patch");
	}
}
