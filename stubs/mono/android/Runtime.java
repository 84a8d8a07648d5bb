// Stand-in for the managed runtime's registration entry point: records each peer class by managed
// type name, and binds each of the native methods ("n_name:signature:handler:invoker" lines) it
// hands over (runtime.c, built into libmonoruntime.so) so that a call arrives at
// the plain Java managed side below, which records the managed type, the handler and the arguments.
package mono.android;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Runtime {
	/** Managed type name to the Java peer class registered for it. */
	public static final Map<String, Class<?>> registered = new LinkedHashMap<> ();

	/** One call that reached the managed side. */
	public static final class Arrival {
		public final String managedType, method, handler;
		public final Object peer;
		public final Object[] arguments;

		Arrival (String managedType, String method, String handler, Object peer, Object[] arguments)
		{
			this.managedType = managedType;
			this.method = method;
			this.handler = handler;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	/** The managed side: every call that arrived, in order, and who else is told of each. */
	public static final List<Arrival> arrivals = new ArrayList<> ();
	public static volatile Consumer<Arrival> managedSide;

	/** Per binding: managed type, method name, handler, argument kinds. */
	private static final List<String[]> bindings = new ArrayList<> ();

	static {
		// A copy per class loader: each Robolectric sandbox links its own classes to the library.
		try (InputStream in = Runtime.class.getResourceAsStream ("libmonoruntime.so")) {
			File copy = File.createTempFile ("monoruntime", ".so");
			copy.deleteOnExit ();
			Files.copy (in, copy.toPath (), StandardCopyOption.REPLACE_EXISTING);
			System.load (copy.getAbsolutePath ());
		} catch (Exception e) {
			throw new ExceptionInInitializerError (e);
		}
	}

	private static native void bind (Class<?> peer, String name, String signature, String kinds, int id);

	public static synchronized void register (String managedType, Class<?> javaClass, String methodList)
	{
		registered.put (managedType, javaClass);
		for (String line : methodList.split ("\n")) {
			if (line.isEmpty ())
				continue;
			String[] fields = line.split (":", 4);
			StringBuilder kinds = new StringBuilder ();
			for (int i = 1, start; fields[1].charAt (i) != ')'; i++) {
				for (start = i; fields[1].charAt (i) == '['; i++)
					;
				if (fields[1].charAt (i) == 'L')
					i = fields[1].indexOf (';', i);
				kinds.append (i > start ? 'L' : fields[1].charAt (i));
			}
			bindings.add (new String[] { managedType, fields[0], fields[2], kinds.toString () });
			bind (javaClass, fields[0], fields[1], kinds.toString (), bindings.size () - 1);
		}
	}

	/** Called by every bound n_* method; primitives come as raw values. */
	static void arrive (int id, Object peer, Object[] references, long[] values)
	{
		Arrival arrival;
		synchronized (Runtime.class) {
			String[] binding = bindings.get (id);
			for (int i = 0; i < values.length; i++) {
				long v = values[i];
				switch (binding[3].charAt (i)) {
				case 'Z': references[i] = v != 0; break;
				case 'B': references[i] = (byte) v; break;
				case 'C': references[i] = (char) v; break;
				case 'S': references[i] = (short) v; break;
				case 'I': references[i] = (int) v; break;
				case 'J': references[i] = v; break;
				case 'F': references[i] = (float) Double.longBitsToDouble (v); break;
				case 'D': references[i] = Double.longBitsToDouble (v); break;
				}
			}
			arrival = new Arrival (binding[0], binding[1], binding[2], peer, references);
			arrivals.add (arrival);
		}
		Consumer<Arrival> side = managedSide;
		if (side != null)
			side.accept (arrival);
	}
}
