package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnOffProtocolByteReceivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnOffProtocolByteReceivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The B in the signature is a Java byte, so values range from -128 to 127 as they cross
		// into the managed handler.
		__md_methods = 
			"n_onOffProtocolByteReceived:(Lcom/solvilio/cmbsdk/DataManSystem;B)V:GetOnOffProtocolByteReceived_Lcom_solvilio_cmbsdk_DataManSystem_BHandler:Com.Solvilio.Cmbsdk.DataManSystem/IOnOffProtocolByteReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Class initialization performs this registration first, which guarantees the native
		// method is bound before the first callback.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnOffProtocolByteReceivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnOffProtocolByteReceivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnOffProtocolByteReceivedListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed type; subclasses handle
		// their own activation.
		if (getClass () == DataManSystem_OnOffProtocolByteReceivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnOffProtocolByteReceivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onOffProtocolByteReceived (com.solvilio.cmbsdk.DataManSystem system, byte value)
	{
		// The signed byte is passed unchanged; for example, a received 0xFF arrives as -1.
		n_onOffProtocolByteReceived (system, value);
	}

	private native void n_onOffProtocolByteReceived (com.solvilio.cmbsdk.DataManSystem system, byte value);

	/**
	 * Lazily allocated; it stays null until the runtime first adds a reference.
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
