// Stand-in for the managed runtime's IGCUserPeer: the interface every generated Java peer implements
// so that the runtime's garbage collector can keep the objects it hands over reachable.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
