// Stand-in for the managed runtime's TypeManager: records each activation of a Java peer, that is
// the managed type, the constructor signature, the peer and the constructor arguments.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
	public static final class Activation {
		public final String managedType, signature;
		public final Object peer;
		public final Object[] arguments;

		Activation (String managedType, String signature, Object peer, Object[] arguments)
		{
			this.managedType = managedType;
			this.signature = signature;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	public static final List<Activation> activations = new ArrayList<> ();

	public static synchronized void Activate (String managedType, String signature, Object peer, Object[] arguments)
	{
		// Records only; the real one creates managed peers.
		activations.add (new Activation (managedType, signature, peer, arguments));
	}
}
