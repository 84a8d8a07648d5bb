/*
 * Bridges one DataManSystem listener callback from Java into a managed .NET implementation. The
 * static block registers the native method with the Mono runtime, the constructor creates the
 * managed peer, and onHeartbeatResponseMissed forwards each call to that peer.
 */
package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnHeartbeatResponseMissedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnHeartbeatResponseMissedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry names the native method, its JNI signature, the managed connector that binds
		// it, and the invoker type, ending with a newline.
		__md_methods = 
			"n_onHeartbeatResponseMissed:(Lcom/solvilio/cmbsdk/DataManSystem;)V:GetOnHeartbeatResponseMissed_Lcom_solvilio_cmbsdk_DataManSystem_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnHeartbeatResponseMissedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// This runs once at class initialization, before any instance exists, so the native method
		// is always bound before onHeartbeatResponseMissed can call it.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnHeartbeatResponseMissedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnHeartbeatResponseMissedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnHeartbeatResponseMissedListenerImplementor ()
	{
		super ();
		// Only an exact instance activates the managed peer here, so a Java subclass is left to
		// activate its own managed type.
		if (getClass () == DataManSystem_OnHeartbeatResponseMissedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnHeartbeatResponseMissedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onHeartbeatResponseMissed (com.solvilio.cmbsdk.DataManSystem system)
	{
		// The system argument is passed through unchanged, and any work happens in the managed
		// handler.
		n_onHeartbeatResponseMissed (system);
	}

	private native void n_onHeartbeatResponseMissed (com.solvilio.cmbsdk.DataManSystem system);

	/**
	 * Created lazily on the first added reference, so a peer that never receives one allocates no
	 * list.
	 */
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
