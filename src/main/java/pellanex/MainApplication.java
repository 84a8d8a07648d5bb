/*
 * Hands itself to mono.MonoPackageManager.setContext when constructed, and keeps objects added
 * through monodroidAddReference in a lazily created list that monodroidClearReferences empties.
 */
package pellanex;

public class MainApplication
	extends crc646ec69c69b36c10e4.CoreApplication_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
	}


	public MainApplication ()
	{
		super ();
		mono.MonoPackageManager.setContext (this);
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
