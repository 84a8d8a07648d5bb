// Stand-in for the managed runtime's registration entry point: records each peer class and the
// native methods ("n_name:signature:handler:invoker" lines) it hands over, by managed type name.
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {
	/** Managed type name to the Java peer class registered for it. */
	public static final Map<String, Class<?>> registered = new LinkedHashMap<> ();
	/** Managed type name to the method list its peer registered. */
	public static final Map<String, String> methods = new LinkedHashMap<> ();

	public static synchronized void register (String managedType, Class<?> javaClass, String methodList)
	{
		registered.put (managedType, javaClass);
		methods.put (managedType, methodList);
	}
}
